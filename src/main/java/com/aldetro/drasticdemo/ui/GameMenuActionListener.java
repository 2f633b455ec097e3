/*
 * Controller cancel callback that calls finishWithResult on the owning GameMenu.
 */
package com.aldetro.drasticdemo.ui;

class GameMenuActionListener implements ControllerCancelCallback 
{
	final GameMenu menu;
	
	GameMenuActionListener(GameMenu menu)
	{
		this.menu = menu;
	}
	
	@Override
	public void onCancel() {
		menu.finishWithResult();
	}
}
