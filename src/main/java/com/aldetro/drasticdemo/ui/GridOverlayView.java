/*
 * Transparent view that draws a translucent grid, spaced by Customizer's static gridWidth and
 * gridHeight.
 */
package com.aldetro.drasticdemo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

class GridOverlayView extends View {

	Paint gridPaint = new Paint();
	final Customizer owner;

	public GridOverlayView(Customizer owner, Context context) {
		super(context);
		this.owner = owner;
		this.setBackgroundColor(Color.TRANSPARENT);
		gridPaint.setColor(0xAA116611);
	}

	@Override
	public void onDraw(Canvas canvas) {

		int w = this.getWidth();
		int h = this.getHeight();

		// Lines start at 0 and advance by the grid size while inside the view, so a 100-pixel
		// height with gridHeight 30 gives rows at 0, 30, 60 and 90.
		for (int y = 0; y < h; y += Customizer.gridHeight)
			canvas.drawLine(0, y, w, y, gridPaint);
		for (int x = 0; x < w; x += Customizer.gridWidth)
			canvas.drawLine(x, 0, x, h, gridPaint);
	}
}
