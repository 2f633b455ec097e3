/*
 * Hands out one shared Typeface, created lazily as the system sans-serif. It can also apply a
 * typeface to every leaf view under a layout, walking nested ViewGroups recursively.
 */
package com.aldetro.drasticdemo.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontHelper {
	private static Typeface sharedTypeface = null;

	public static Typeface getTypeface(Context context) {
		if (sharedTypeface != null)
			return sharedTypeface;
		sharedTypeface = Typeface.SANS_SERIF;
		return sharedTypeface;
	}

	public static void applyTypeface(Typeface typeface, ViewGroup layout) {
		if (layout == null || typeface == null)
			return;

		// Recursive calls for all of the views in layout
		for (int i = 0; i < layout.getChildCount(); i++) {
			View view = layout.getChildAt(i);
			if (view instanceof ViewGroup)
				applyTypeface(typeface, (ViewGroup)view);
			else {
				// A leaf view that is not a TextView throws ClassCastException on the cast; the
				// exception is swallowed, so that view is skipped.
				try {
					((TextView)view).setTypeface(typeface);
				} catch (Exception e) {
				}
			}
		}
	}
}
