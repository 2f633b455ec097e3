package com.bda.controller;

/**
 * Stand-in for the gamepad vendor's controller SDK: only the name of the service interface is
 * used, as the action of the intent that finds the service.
 */
public interface IControllerService {
}
