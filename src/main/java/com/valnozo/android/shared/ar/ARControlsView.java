package com.valnozo.android.shared.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Transparent layer over the camera preview that draws every marker in ARData.
 */
public class ARControlsView extends View {

	public ARControlsView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Marker marker : ARData.getMarkers()) {
			marker.draw(canvas);
		}
	}
}
