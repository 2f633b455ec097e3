/*
 * Passes a controller-configuration cancel on to the Settings screen by calling
 * onControllerCancel, so code that knows only ControllerCancelCallback can reach Settings.
 */
package com.aldetro.drasticdemo.ui;

class SettingsActionListener implements ControllerCancelCallback
{
    /** Reference to the Settings UI */
    final Settings settings;

    SettingsActionListener(Settings settings)
    {
        this.settings = settings;
    }

    /* (non-Javadoc)
     * @see com.aldetro.drasticdemo.ui.ControllerCancelCallback#onCancel()
     */
    @Override
    public void onCancel()
    {
        settings.onControllerCancel();
    }
}
