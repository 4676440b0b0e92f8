/*
 * Holds an icon with a position, a turn in degrees and one scale for both axes, and paints it with
 * its top left corner at x,y, turned and scaled about that corner.
 */
package com.valnozo.android.shared.ar;

import android.graphics.Canvas;

/**
 * Paints an icon at x,y, turned by rotation degrees and scaled by scale.
 */
public class PaintablePosition {

	private PaintableIcon paintable;
	private float x, y, rotation, scale;

	public PaintablePosition(PaintableIcon paintable, float x, float y, float rotation, float scale) {
		set(paintable, x, y, rotation, scale);
	}

	public void set(PaintableIcon paintable, float x, float y, float rotation, float scale) {
		this.paintable = paintable;
		this.x = x;
		this.y = y;
		this.rotation = rotation;
		this.scale = scale;
	}

	public void paint(Canvas canvas) {
		// The restore at the end undoes the transform, so later draws on the canvas are not moved.
		canvas.save();
		canvas.translate(x, y);
		canvas.rotate(rotation);
		canvas.scale(scale, scale);
		paintable.paint(canvas);
		canvas.restore();
	}
}
