// Stand-in for the Maps v1 add-on's MapView: keeps centre, zoom and overlays, draws a
// plain background with the overlays' markers, and hands a tap to the item overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public void setSatellite(boolean on) {
	}

	public void setTraffic(boolean on) {
	}

	/**
	 * A flat projection: the world is 256 pixels wide at level 0 and doubles with each level.
	 */
	static double e6PerPixel(int level) {
		return 360e6 / (256L << level);
	}

	GeoPoint fromPixels(int x, int y) {
		double scale = e6PerPixel(zoom);
		return new GeoPoint((int) Math.round(center.getLatitudeE6() - (y - getHeight() / 2) * scale),
				(int) Math.round(center.getLongitudeE6() + (x - getWidth() / 2) * scale));
	}

	Point toPixels(GeoPoint p) {
		double scale = e6PerPixel(zoom);
		return new Point((int) Math.round(getWidth() / 2 + (p.getLongitudeE6() - center.getLongitudeE6()) / scale),
				(int) Math.round(getHeight() / 2 - (p.getLatitudeE6() - center.getLatitudeE6()) / scale));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFEDE9DF);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			if (overlay instanceof ItemizedOverlay) {
				((ItemizedOverlay<?>) overlay).draw(canvas, this);
			}
		}
	}

	/**
	 * A tap goes to the topmost item overlay with a marker under it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i) instanceof ItemizedOverlay && ((ItemizedOverlay<?>) overlays.get(i)).onTap(p, this)) {
					return true;
				}
			}
		}
		return true;
	}
}
