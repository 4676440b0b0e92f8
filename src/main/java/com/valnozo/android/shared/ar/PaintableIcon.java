package com.valnozo.android.shared.ar;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A bitmap painted with its top left corner at the canvas origin.
 */
public class PaintableIcon {

	private Bitmap bitmap;

	public PaintableIcon(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void paint(Canvas canvas) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
	}
}
