/*
 * Stores each reading from Android's OrientationEventListener in the GL view's cachedRotation
 * field, at the sensor rate given to the constructor.
 */
package com.aldetro.drasticdemo;

import android.content.Context;
import android.view.OrientationEventListener;

class OrientationListener extends OrientationEventListener
{
    final DraSticGlView glView;

    OrientationListener(DraSticGlView parent, Context context, int rate) {
        super(context, rate);
        glView = parent;
    }

	@Override
	public void onOrientationChanged(int orientation) 
	{		
		// Stored raw, so the listener's unknown value of -1 also lands here.
		glView.cachedRotation = orientation;
	}
}
