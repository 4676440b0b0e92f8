package com.valnozo.android.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws a translucent dark panel with rounded corners and a light border behind its
 * children, so text stays readable over the map.
 */
public class STTransparentPanel extends LinearLayout {
	private Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public STTransparentPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		innerPaint.setARGB(200, 60, 60, 60);
		borderPaint.setARGB(255, 255, 255, 255);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		RectF panel = new RectF(1, 1, getWidth() - 1, getHeight() - 1);
		canvas.drawRoundRect(panel, 5, 5, innerPaint);
		canvas.drawRoundRect(panel, 5, 5, borderPaint);
		super.dispatchDraw(canvas);
	}
}
