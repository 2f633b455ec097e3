/*
 * OK-button handler for the not-in-demo notice: it cancels the dialog, then resumes emulation on
 * the view held by the owning NotInDemoDialog.
 */
package com.aldetro.drasticdemo;

import android.content.DialogInterface;

class NotInDemoClickListener implements DialogInterface.OnClickListener
{
    final NotInDemoDialog owner;

    NotInDemoClickListener(NotInDemoDialog parent) {
        owner = parent;
    }

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
        dialog.cancel();
        owner.glView.resumeEmulation();
	}
}
