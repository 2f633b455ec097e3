/*
 * Controller cancel callback that calls goBack on the Help screen.
 */
package com.aldetro.drasticdemo.ui;

class HelpActionListener implements ControllerCancelCallback {
	final Help help;
	
	HelpActionListener(Help help)
	{
		this.help = help;
	}
	
	@Override
	public void onCancel() {
		help.goBack();
	}

}
