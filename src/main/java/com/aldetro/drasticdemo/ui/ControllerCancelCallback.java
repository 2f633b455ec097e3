/*
 * Callback that GamepadNavigator invokes when a cancel or back input arrives.
 */
package com.aldetro.drasticdemo.ui;

public interface ControllerCancelCallback {
    void onCancel();
}
