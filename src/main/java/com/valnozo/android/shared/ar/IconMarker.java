/*
 * Paints a marker's bitmap above and to the left of its circle position, scaled from the canvas
 * height, reusing one PaintablePosition after the first draw.
 */
package com.valnozo.android.shared.ar;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.valnozo.android.shared.POI;

public class IconMarker extends Marker {

	private PaintableIcon icon = null;
	private PaintablePosition iconContainter = null;

	public IconMarker(POI poi, int color, Bitmap b) {

		super(poi, color);
		
		icon = new PaintableIcon(b);
	}

	public void drawIcon(Canvas canvas) {
		
		// A canvas 800 px high gives round(80)+1 = 81, so the icon sits 54 px up and left.
		float maxHeight = Math.round(canvas.getHeight() / 10f) + 1;
		
		if(iconContainter == null){
			iconContainter = new PaintablePosition(icon, circleVector.x - maxHeight / 1.5f, circleVector.y - maxHeight / 1.5f, 0, 2);
		}else{
			iconContainter.set(icon, circleVector.x - maxHeight / 1.5f, circleVector.y - maxHeight / 1.5f, 0, 2);
		}
		
		iconContainter.paint(canvas);
	}

}
