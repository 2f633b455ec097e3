/*
 * Shows a cancelable alert with the str_notindemo text over the GL view's activity. Its single OK
 * button resumes emulation through NotInDemoClickListener, which reaches the view through this
 * object.
 */
package com.aldetro.drasticdemo;

import android.app.AlertDialog;

class NotInDemoDialog implements Runnable
{
    final DraSticGlView glView;

    NotInDemoDialog(DraSticGlView parent) {
        glView = parent;
    }

	@Override
	public void run()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(glView.activity);
		String message = glView.getResources().getString(R.string.str_notindemo);
		builder.setMessage(message)
		       .setCancelable(true)
		       .setPositiveButton("OK", new NotInDemoClickListener(this)); 
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
