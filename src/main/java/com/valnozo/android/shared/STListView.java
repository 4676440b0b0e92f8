/*
 * ListView variant that applies an STTheme's colors to itself and its rows and can grow its own
 * layout height to fit every row. setTheme stores the theme, sets background and divider, and may
 * replace the selector with a solid-color copy made by adjust. onDraw first recomputes the height
 * when resizing is on and the adapter's row count changed since the last pass, then recolors the
 * text views of the visible children before the normal draw.
 */
package com.valnozo.android.shared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

public class STListView extends ListView {
	private int old_count = 0;
	private int heightOfFooter;
	private int heightOfList;
	private boolean resizeToFullHeight;
	private ViewGroup.LayoutParams params;
	private STTheme theme;

	public STListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSelector(R.drawable.list_selector);
		this.heightOfFooter = 0;
		heightOfList = 0;
		resizeToFullHeight = true;
		setCacheColorHint(Color.TRANSPARENT);
	}

	public STListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSelector(R.drawable.list_selector);
		this.heightOfFooter = 0;
		heightOfList = 0;
		resizeToFullHeight = true;
		setCacheColorHint(Color.TRANSPARENT);
	}

	/**
	 * resizeToFullHeight keeps Java's default of false here, so this instance only resizes after
	 * setResizeToFullHeight(true).
	 */
	public STListView(Context context) {
		super(context);
		setSelector(R.drawable.list_selector);
		this.heightOfFooter = 0;
		setCacheColorHint(Color.TRANSPARENT);
	}

	public int getHeightOfFooter() {
		return heightOfFooter;
	}

	public void setHeightOfFooter(int heightOfFooter) {
		this.heightOfFooter = heightOfFooter;
	}

	public STTheme getTheme() {
		return theme;
	}

	public void setTheme(STTheme theme, boolean isSelectable) {
		this.theme = theme;

		this.setBackgroundColor(theme.getTableCellBackgroundColor());
		this.setDivider(new ColorDrawable(theme.getTableCellSeparatorColor()));
		setDividerHeight(1);

		// -1 means the theme has no highlight image, so the current selector is recolored to the
		// highlight color; a null result from adjust keeps the old selector.
		if (theme.getCellBackgroundHighlightImage() == -1) {
			Drawable d = adjust(STListView.this.getSelector(),
					theme.getTableCellHighlightBackgroundColor());
			if (d != null) {
				STListView.this.setSelector(d);
			}
		}
		STListView.this.setDrawSelectorOnTop(false);
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();

	}

	/**
	 * Replaces image pixels with a new color
	 * 
	 * @param d
	 *            The image to be re-colored
	 * @param to
	 *            The new color
	 * @return The new colored image
	 */
	private Drawable adjust(Drawable d, int to) {
		// Copies to a mutable ARGB_8888 bitmap and sets every pixel, giving a solid rectangle of
		// the original size; a drawable that is not a BitmapDrawable fails the cast and yields
		// null.
		try {
			Bitmap src = ((BitmapDrawable) d).getBitmap();
			Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
			for (int x = 0; x < bitmap.getWidth(); x++) {
				for (int y = 0; y < bitmap.getHeight(); y++) {
					bitmap.setPixel(x, y, to);
				}
			}

			return new BitmapDrawable(bitmap);
		} catch (Exception e) {
			return null;
		}
	}

	protected void onDraw(Canvas canvas) {
		// Recomputes only when no height has been computed yet or the adapter's count differs from
		// the last pass, e.g. after a row is added.
		if (resizeToFullHeight && getAdapter() != null
				&& (heightOfList == 0 || (getAdapter().getCount() != old_count))) {
			old_count = getAdapter().getCount();

			if (old_count > 0) {
				params = getLayoutParams();

				heightOfList = 0;

				int count = 0;
				View v;
				for (int i = 0; i < old_count; i++) {
					// Each row is built fresh from the adapter and measured with spec 0
					// (unspecified), so its natural height is used.
					v = getAdapter().getView(i, null, this);
					if (v != null) {
						count++;
						v.measure(0, 0);
						STUtils.error("STListView", "height of " + i + " = "
								+ v.getMeasuredHeight());

						heightOfList += (v.getMeasuredHeight());
					}
				}
				
				old_count = count;
				
				// Only rows that produced a view get a divider; e.g. three rows of 50px with
				// divider height 1 give 150 + 3 = 153, plus the footer height if any footer view
				// is attached.
				heightOfList += (getDividerHeight()*old_count);

				if (getFooterViewsCount() > 0) {
					heightOfList += getHeightOfFooter();
				}

				params.height = heightOfList;

				setLayoutParams(params);
			} else if (heightOfList != 0) {
				params = getLayoutParams();

				heightOfList = 0;

				// A fixed height of 0 would never be drawn again, so the list wraps its rows
				params.height = LayoutParams.WRAP_CONTENT;

				setLayoutParams(params);
			}
		}
		// Colors are applied to visible children on every draw, and empty titles are hidden so
		// their rows don't reserve space for them.
		if (theme != null) {
			for (int i = 0; i < getChildCount(); i++) {
				try {
					View v = getChildAt(i);
					if (v != null) {
						TextView tv1;
						tv1 = (TextView) v.findViewById(R.id.titleText);
						if (tv1 != null) {
							tv1.setTextColor(theme.getTableCellTitleColor());
							if (tv1.getText() == null
									|| tv1.getText().length() == 0) {
								tv1.setVisibility(View.GONE);
							} else {
								tv1.setVisibility(View.VISIBLE);
							}
						}
						tv1 = (TextView) v.findViewById(R.id.standoutText);
						if (tv1 != null) {
							tv1.setTextColor(theme
									.getTableCellStandoutColor());
						}
						tv1 = (TextView) v.findViewById(R.id.dayText);
						if (tv1 != null) {
							tv1.setTextColor(theme.getTableCellStandoutColor());
						}
						tv1 = (TextView) v.findViewById(R.id.detailText);
						if (tv1 != null) {
							tv1.setTextColor(theme.getTableCellDetailColor());
						}
						tv1 = (TextView) v.findViewById(R.id.detailText2);
						if (tv1 != null) {
							tv1.setTextColor(theme.getTableCellDetailColor());
						}
						tv1 = (TextView) v.findViewById(R.id.detailText3);
						if (tv1 != null) {
							tv1.setTextColor(theme.getTableCellDetailColor());
						}
					}
				} catch (Exception e) {
				}
			}
		}

		super.onDraw(canvas);
	}

	public boolean isResizeToFullHeight() {
		return resizeToFullHeight;
	}

	public void setResizeToFullHeight(boolean resizeToFullHeight) {
		this.resizeToFullHeight = resizeToFullHeight;
	}
}
