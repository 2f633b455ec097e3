package com.aldetro.drasticdemo.data;

/**
 * Pairs an exact model string with a message resource ID.
 */
class DeviceMessage
{	
	public DeviceMessage(String modelNumber, int resouceId)
	{
		model = modelNumber;
		messageRes = resouceId;
	}
	public String model;
	public int messageRes;
}
