/*
 * ListView variant for rows carrying a sectionHeader text, styling headers and cells from an
 * STTheme and optionally growing to fit every row. layoutChildren hides empty section headers and
 * colors the rest before the normal layout. onDraw repeats that header pass, sets the cell text
 * colors, then recomputes its layout height when the adapter's row count changed. Unlike
 * STListView, setTheme takes the selector directly from the theme.
 */
package com.valnozo.android.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

public class STListViewWithSections extends ListView {
	private int old_count = 0;
	private int heightOfFooter;
	private int heightOfList;
	private boolean resizeToFullHeight;
	private ViewGroup.LayoutParams params;
	private STTheme theme;

	public STListViewWithSections(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setSelector(R.drawable.list_selector);
		this.heightOfFooter = 0;
		heightOfList = 0;
		resizeToFullHeight = true;
		setCacheColorHint(Color.TRANSPARENT);
	}

	public STListViewWithSections(Context context, AttributeSet attrs) {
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
	public STListViewWithSections(Context context) {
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

		setSelector(theme.getSelectorDrawable());

		STListViewWithSections.this.setDrawSelectorOnTop(false);
	}

	@Override
	protected void layoutChildren() {
		// Runs before super.layoutChildren so header visibility is settled before rows are
		// positioned; a hidden header's row is invalidated so it redraws without it.
		if (theme != null) {
			for (int i = 0; i < getChildCount(); i++) {
				try {
					View v = getChildAt(i);
					if (v != null && v != null) {
						TextView tv1 = (TextView) v
								.findViewById(R.id.sectionHeader);
						if (tv1 != null) {
							if (tv1.getText() == null
									|| tv1.getText().length() == 0) {
								tv1.setVisibility(View.GONE);
								v.invalidate();
							} else {
								tv1.setTextColor(theme.getHeadingTextColor());
								tv1.setBackgroundColor(theme
										.getHeadingBackgroundColor());
								tv1.setVisibility(View.VISIBLE);
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}
		super.layoutChildren();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Each child is styled inside its own try, so a failure on one row leaves the other rows
		// styled.
		for (int i = 0; i < getChildCount(); i++) {
			try {
				View v = getChildAt(i);
				if (v != null) {
					TextView tv1;
					tv1 = (TextView) v.findViewById(R.id.sectionHeader);
					if (tv1 != null) {
						if (tv1.getText() == null || tv1.getText().length() == 0) {
							tv1.setVisibility(View.GONE);
						} else {
							tv1.setTextColor(theme.getHeadingTextColor());
							tv1.setBackgroundColor(theme
									.getHeadingBackgroundColor());
							tv1.setVisibility(View.VISIBLE);
						}
					}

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
						tv1.setTextColor(theme.getTableCellStandoutColor());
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
		// Recomputes when no height exists yet or the adapter's count changed; when the count
		// drops to 0 no branch runs, so the last computed height is kept.
		if (resizeToFullHeight
				&& (heightOfList == 0 || (getAdapter().getCount() != old_count))) {
			old_count = getAdapter().getCount();

			if (old_count > 0) {
				params = getLayoutParams();

				heightOfList = 0;

				int count = 0;
				View v; 
				for (int i = 0; i < old_count; i++) {
					// Each row is built fresh and measured with spec 0 (unspecified), so section
					// headers made visible or gone count toward its natural height.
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
				
				// Only rows that produced a view get a divider; e.g. four rows of 40px with
				// divider height 1 give 160 + 4 = 164, plus the footer height if any footer view
				// is attached.
				heightOfList += (getDividerHeight()*old_count);

				if (getFooterViewsCount() > 0) {
					heightOfList += getHeightOfFooter();
				}

				params.height = heightOfList;

				setLayoutParams(params);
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
