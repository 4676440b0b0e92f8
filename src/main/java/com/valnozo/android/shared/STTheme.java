/*
 * Holds a set of screen colors, each as a hex string and as a parsed ARGB int, and turns them into
 * styling output: an HTML head with inline CSS, and gradient or state-list drawables for bars,
 * list selectors, spinners and buttons. The Context-only constructor loads the hex strings from
 * string resources and parses each into its int, while the parametric constructor takes ints only
 * and leaves the hex strings unset. getCSS, isSameAs and the drawable getters read the hex
 * strings, the drawables through convertColorStringToInt, which swaps in a fixed backup color when
 * a string is null or lacks a leading '#'.
 */
package com.valnozo.android.shared;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

public class STTheme {
	/**
	 * Used for string resources in the default constructor and getCSS, and for the dark grey
	 * stroke color of the spinner and button drawables.
	 */
	private Context context;
	
	/**
	 * The hex strings are what getCSS, isSameAs and the drawable getters read; none of those
	 * methods consults the int fields below.
	 */
	private String hex_screenBackgroundColor;
	private String hex_formBackgroundColor;
	private String hex_screenTextColor;
	private String hex_formTextColor;
	private String hex_tableCellBackgroundColor;
	private String hex_tableCellHighlightBackgroundColor;
	private String hex_tableCellDetailColor;
	private String hex_tableCellTitleColor;
	private String hex_tableCellStandoutColor;
	/**
	 * These three highlight hex fields have no int counterpart and are set by neither constructor,
	 * so they stay null until their setters are called.
	 */
	private String hex_tableCellHighlightDetailColor;
	private String hex_tableCellHighlightTitleColor;
	private String hex_tableCellHighlightStandoutColor;
	private String hex_tableCellSeparatorColor;
	private String hex_hintBackgroundColor;
	private String hex_headingBackgroundColor;
	private String hex_headingTextColor;
	private String hex_navBarColor;
	private String hex_buttonBackgroundColor;
	private String hex_buttonTextColor;
	/**
	 * The default constructor derives these once from the hex strings; afterwards the setters
	 * change one form only, and the other keeps its old value.
	 */
	private int screenBackgroundColor;
	private int formBackgroundColor;
	private int screenTextColor;
	private int formTextColor;
	private int tableCellBackgroundColor;
	private int tableCellHighlightBackgroundColor;
	private int tableCellDetailColor;
	private int tableCellTitleColor;
	private int tableCellStandoutColor;
	private int tableCellSeparatorColor;
	private int hintBackgroundColor;
	private int headingBackgroundColor;
	private int headingTextColor;
	private int navBarColor;
	/**
	 * Holds a View visibility constant: VISIBLE from the resource-based constructor, INVISIBLE
	 * from the parametric one.
	 */
	private int stellaVisibility;
	/**
	 * A drawable resource id (list_selector) in the resource-based theme, -1 in the parametric
	 * one.
	 */
	private int cellBackgroundHighlightImage;
	private int buttonBackgroundColor;
	private int buttonTextColor;
	
	/**
	 * Neither constructor sets this, so it is null until setFadeImageName is called.
	 */
	private String fadeImageName;
	
	//ctor for DEFAULT THEME
	public STTheme(Context theContext) {
		// Each string resource must be in a format Color.parseColor accepts, or the parse calls
		// below throw IllegalArgumentException; the drawable getters further expect '#' followed
		// by exactly six hex digits.
		this.context = theContext;
		hex_screenBackgroundColor = context.getString(R.string.screenBackgroundColor);
		hex_formBackgroundColor = context.getString(R.string.formBackgroundColor);
		hex_screenTextColor = context.getString(R.string.screenTextColor);
		hex_formTextColor = context.getString(R.string.formTextColor);
		hex_tableCellBackgroundColor = context.getString(R.string.tableCellBackgroundColor);
		hex_tableCellHighlightBackgroundColor = context.getString(R.string.tableCellHighlightBackgroundColor);
		hex_tableCellDetailColor = context.getString(R.string.tableCellDetailColor);
		hex_tableCellTitleColor = context.getString(R.string.tableCellTitleColor);
		hex_tableCellStandoutColor = context.getString(R.string.tableCellStandoutColor);
		hex_tableCellSeparatorColor = context.getString(R.string.tableCellSeparatorColor);
		hex_hintBackgroundColor = context.getString(R.string.hintBackgroundColor);
		hex_headingBackgroundColor = context.getString(R.string.headingBackgroundColor);
		hex_headingTextColor = context.getString(R.string.headingTextColor);
		hex_navBarColor = context.getString(R.string.navBarColor);
		hex_buttonBackgroundColor = context.getString(R.string.buttonBackgroundColor);
		hex_buttonTextColor = context.getString(R.string.buttonTextColor);
		
		// Parsing runs after all strings are loaded, and each int mirrors the hex string of the
		// same name, for example "#0086b6" becomes 0xFF0086B6.
		screenBackgroundColor = Color.parseColor(hex_screenBackgroundColor);
		formBackgroundColor = Color.parseColor(hex_formBackgroundColor);
		screenTextColor = Color.parseColor(hex_screenTextColor);
		formTextColor = Color.parseColor(hex_formTextColor);
		tableCellBackgroundColor = Color.parseColor(hex_tableCellBackgroundColor);
		tableCellHighlightBackgroundColor = Color.parseColor(hex_tableCellHighlightBackgroundColor);
		tableCellDetailColor = Color.parseColor(hex_tableCellDetailColor);
		tableCellTitleColor = Color.parseColor(hex_tableCellTitleColor);
		tableCellStandoutColor = Color.parseColor(hex_tableCellStandoutColor);
		tableCellSeparatorColor = Color.parseColor(hex_tableCellSeparatorColor);
		hintBackgroundColor = Color.parseColor(hex_hintBackgroundColor);
		headingBackgroundColor = Color.parseColor(hex_headingBackgroundColor);
		headingTextColor = Color.parseColor(hex_headingTextColor);
		navBarColor = Color.parseColor(hex_navBarColor);
		// These two are fixed values rather than resources.
		stellaVisibility = View.VISIBLE;
		cellBackgroundHighlightImage = R.drawable.list_selector;
		buttonBackgroundColor = Color.parseColor(hex_buttonBackgroundColor);;
		buttonTextColor = Color.parseColor(hex_buttonTextColor);;
	}

	//ctor for parametric THEME
	public STTheme(Context theContext, int screenBackgroundColor, int formBackgroundColor, int screenTextColor, int formTextColor, 
			int tableCellBackgroundColor, int tableCellHighlightBackgroundColor, int tableCellDetailColor, 
			int tableCellTitleColor, int tableCellStandoutColor, int tableCellSeparatorColor, int hintBackgroundColor, 
			int headingBackgroundColor, int headingTextColor) {
		// Only the ints passed in are stored; the hex strings and fadeImageName stay null, and the
		// nav bar and button ints stay 0, so the drawable getters use their backup colors unless
		// the matching hex setters are called afterwards.
		this.context = theContext;
		this.stellaVisibility = View.INVISIBLE;
		this.cellBackgroundHighlightImage = -1;
		this.screenBackgroundColor = screenBackgroundColor;
		this.formBackgroundColor = formBackgroundColor;
		this.screenTextColor = screenTextColor;
		this.formTextColor = formTextColor;
		this.tableCellBackgroundColor = tableCellBackgroundColor;
		this.tableCellHighlightBackgroundColor = tableCellHighlightBackgroundColor;
		this.tableCellDetailColor = tableCellDetailColor;
		this.tableCellTitleColor = tableCellTitleColor;
		this.tableCellStandoutColor = tableCellStandoutColor;
		this.tableCellSeparatorColor = tableCellSeparatorColor;
		this.hintBackgroundColor = hintBackgroundColor;
		this.headingBackgroundColor = headingBackgroundColor;
		this.headingTextColor = headingTextColor;
	}

	public int getStellaVisibility() {
		return stellaVisibility;
	}

	public void setStellaVisibility(int stellaVisibility) {
		this.stellaVisibility = stellaVisibility;
	}

	public int getCellBackgroundHighlightImage() {
		return cellBackgroundHighlightImage;
	}

	public void setCellBackgroundHighlightImage(int cellBackgroundHighlightImage) {
		this.cellBackgroundHighlightImage = cellBackgroundHighlightImage;
	}

	public int getScreenBackgroundColor() {
		return screenBackgroundColor;
	}

	/**
	 * Changes only the int; getCSS keeps using hex_screenBackgroundColor for the body background.
	 */
	public void setScreenBackgroundColor(int screenBackgroundColor) {
		this.screenBackgroundColor = screenBackgroundColor;
	}

	public int getFormBackgroundColor() {
		return formBackgroundColor;
	}

	public void setFormBackgroundColor(int formBackgroundColor) {
		this.formBackgroundColor = formBackgroundColor;
	}

	public int getScreenTextColor() {
		return screenTextColor;
	}

	public void setScreenTextColor(int screenTextColor) {
		this.screenTextColor = screenTextColor;
	}

	public int getFormTextColor() {
		return formTextColor;
	}

	public void setFormTextColor(int formTextColor) {
		this.formTextColor = formTextColor;
	}

	public int getTableCellBackgroundColor() {
		return tableCellBackgroundColor;
	}

	public void setTableCellBackgroundColor(int tableCellBackgroundColor) {
		this.tableCellBackgroundColor = tableCellBackgroundColor;
	}

	public int getTableCellHighlightBackgroundColor() {
		return tableCellHighlightBackgroundColor;
	}

	public void setTableCellHighlightBackgroundColor(
			int tableCellHighlightBackgroundColor) {
		this.tableCellHighlightBackgroundColor = tableCellHighlightBackgroundColor;
	}

	public int getTableCellDetailColor() {
		return tableCellDetailColor;
	}

	public void setTableCellDetailColor(int tableCellDetailColor) {
		this.tableCellDetailColor = tableCellDetailColor;
	}

	public int getTableCellTitleColor() {
		return tableCellTitleColor;
	}

	public void setTableCellTitleColor(int tableCellTitleColor) {
		this.tableCellTitleColor = tableCellTitleColor;
	}

	public int getTableCellStandoutColor() {
		return tableCellStandoutColor;
	}

	public void setTableCellStandoutColor(int tableCellStandoutColor) {
		this.tableCellStandoutColor = tableCellStandoutColor;
	}

	public int getTableCellSeparatorColor() {
		return tableCellSeparatorColor;
	}

	public void setTableCellSeparatorColor(int tableCellSeparatorColor) {
		this.tableCellSeparatorColor = tableCellSeparatorColor;
	}

	public int getHintBackgroundColor() {
		return hintBackgroundColor;
	}

	public void setHintBackgroundColor(int hintBackgroundColor) {
		this.hintBackgroundColor = hintBackgroundColor;
	}

	public int getHeadingBackgroundColor() {
		return headingBackgroundColor;
	}

	public void setHeadingBackgroundColor(int headingBackgroundColor) {
		this.headingBackgroundColor = headingBackgroundColor;
	}

	public int getHeadingTextColor() {
		return headingTextColor;
	}

	public void setHeadingTextColor(int headingTextColor) {
		this.headingTextColor = headingTextColor;
	}

	public int getNavBarColor() {
		return navBarColor;
	}

	/**
	 * Updates only the int; getTopBarDrawable and getSpinnerDrawable read hex_navBarColor, so that
	 * must be set too for them to change.
	 */
	public void setNavBarColor(int navBarColor) {
		this.navBarColor = navBarColor;
	}

	public int getButtonBackgroundColor() {
		return buttonBackgroundColor;
	}

	/**
	 * getButtonDrawable reads hex_buttonBackgroundColor, not this int.
	 */
	public void setButtonBackgroundColor(int buttonBackgroundColor) {
		this.buttonBackgroundColor = buttonBackgroundColor;
	}

	public int getButtonTextColor() {
		return buttonTextColor;
	}

	public void setButtonTextColor(int buttonTextColor) {
		this.buttonTextColor = buttonTextColor;
	}

	/**
	 * Null for a theme built with the parametric constructor until its setter is called.
	 */
	public String getHex_screenBackgroundColor() {
		return hex_screenBackgroundColor;
	}

	public void setHex_screenBackgroundColor(String hex_screenBackgroundColor) {
		this.hex_screenBackgroundColor = hex_screenBackgroundColor;
	}

	public String getHex_formBackgroundColor() {
		return hex_formBackgroundColor;
	}

	public void setHex_formBackgroundColor(String hex_formBackgroundColor) {
		this.hex_formBackgroundColor = hex_formBackgroundColor;
	}

	public String getHex_screenTextColor() {
		return hex_screenTextColor;
	}

	public void setHex_screenTextColor(String hex_screenTextColor) {
		this.hex_screenTextColor = hex_screenTextColor;
	}

	public String getHex_formTextColor() {
		return hex_formTextColor;
	}

	public void setHex_formTextColor(String hex_formTextColor) {
		this.hex_formTextColor = hex_formTextColor;
	}

	public String getHex_tableCellBackgroundColor() {
		return hex_tableCellBackgroundColor;
	}

	public void setHex_tableCellBackgroundColor(String hex_tableCellBackgroundColor) {
		this.hex_tableCellBackgroundColor = hex_tableCellBackgroundColor;
	}

	public String getHex_tableCellHighlightBackgroundColor() {
		return hex_tableCellHighlightBackgroundColor;
	}

	/**
	 * getSelectorDrawable reads this string; the int tableCellHighlightBackgroundColor is left as
	 * it was.
	 */
	public void setHex_tableCellHighlightBackgroundColor(
			String hex_tableCellHighlightBackgroundColor) {
		this.hex_tableCellHighlightBackgroundColor = hex_tableCellHighlightBackgroundColor;
	}

	public String getHex_tableCellDetailColor() {
		return hex_tableCellDetailColor;
	}

	public void setHex_tableCellDetailColor(String hex_tableCellDetailColor) {
		this.hex_tableCellDetailColor = hex_tableCellDetailColor;
	}

	public String getHex_tableCellTitleColor() {
		return hex_tableCellTitleColor;
	}

	public void setHex_tableCellTitleColor(String hex_tableCellTitleColor) {
		this.hex_tableCellTitleColor = hex_tableCellTitleColor;
	}

	public String getHex_tableCellStandoutColor() {
		return hex_tableCellStandoutColor;
	}

	public void setHex_tableCellStandoutColor(String hex_tableCellStandoutColor) {
		this.hex_tableCellStandoutColor = hex_tableCellStandoutColor;
	}

	public String getHex_tableCellHighlightDetailColor() {
		return hex_tableCellHighlightDetailColor;
	}

	public void setHex_tableCellHighlightDetailColor(
			String hex_tableCellHighlightDetailColor) {
		this.hex_tableCellHighlightDetailColor = hex_tableCellHighlightDetailColor;
	}

	public String getHex_tableCellHighlightTitleColor() {
		return hex_tableCellHighlightTitleColor;
	}

	public void setHex_tableCellHighlightTitleColor(
			String hex_tableCellHighlightTitleColor) {
		this.hex_tableCellHighlightTitleColor = hex_tableCellHighlightTitleColor;
	}

	public String getHex_tableCellHighlightStandoutColor() {
		return hex_tableCellHighlightStandoutColor;
	}

	public void setHex_tableCellHighlightStandoutColor(
			String hex_tableCellHighlightStandoutColor) {
		this.hex_tableCellHighlightStandoutColor = hex_tableCellHighlightStandoutColor;
	}

	public String getHex_tableCellSeparatorColor() {
		return hex_tableCellSeparatorColor;
	}

	public void setHex_tableCellSeparatorColor(String hex_tableCellSeparatorColor) {
		this.hex_tableCellSeparatorColor = hex_tableCellSeparatorColor;
	}

	public String getHex_hintBackgroundColor() {
		return hex_hintBackgroundColor;
	}

	public void setHex_hintBackgroundColor(String hex_hintBackgroundColor) {
		this.hex_hintBackgroundColor = hex_hintBackgroundColor;
	}

	public String getHex_headingBackgroundColor() {
		return hex_headingBackgroundColor;
	}

	public void setHex_headingBackgroundColor(String hex_headingBackgroundColor) {
		this.hex_headingBackgroundColor = hex_headingBackgroundColor;
	}

	public String getHex_headingTextColor() {
		return hex_headingTextColor;
	}

	public void setHex_headingTextColor(String hex_headingTextColor) {
		this.hex_headingTextColor = hex_headingTextColor;
	}

	public String getHex_navBarColor() {
		return hex_navBarColor;
	}

	/**
	 * For the drawable getters the value should be '#' plus six hex digits; one without a leading
	 * '#' makes them use their backup colors instead.
	 */
	public void setHex_navBarColor(String hex_navBarColor) {
		this.hex_navBarColor = hex_navBarColor;
	}

	public String getHex_buttonBackgroundColor() {
		return hex_buttonBackgroundColor;
	}

	public void setHex_buttonBackgroundColor(String hex_buttonBackgroundColor) {
		this.hex_buttonBackgroundColor = hex_buttonBackgroundColor;
	}

	public String getHex_buttonTextColor() {
		return hex_buttonTextColor;
	}

	public void setHex_buttonTextColor(String hex_buttonTextColor) {
		this.hex_buttonTextColor = hex_buttonTextColor;
	}
	
	public String getFadeImageName() {
		return fadeImageName;
	}

	public void setFadeImageName(String fadeImageName) {
		this.fadeImageName = fadeImageName;
	}

	/**
	 * Builds the opening of an HTML page: a head with inline styles filled from the hex colors,
	 * then an external stylesheet import, ending right after the opening body tag, so body and
	 * html stay open for the caller's content.
	 */
	public String getCSS() {
		StringBuffer s = new StringBuffer();
		
		// max-age=0 asks that the page not be reused from cache without revalidation.
		s.append("<html><head><meta http-equiv=\"Cache-Control\" content=\"max-age=0\" /> ");
		s.append("<style>");
	    s.append("body {margin:0; padding:0; font-family:sans-serif; color:");
	    s.append(hex_screenTextColor);
	    s.append(";background-color:");
	    s.append(hex_screenBackgroundColor);
	    // -webkit-text-size-adjust:none keeps WebKit from resizing text on its own.
	    s.append(";-webkit-text-size-adjust:none } ");
	    s.append(".inner {font-size:14pt; padding: 10pt 10pt 10pt 10pt; color:");
	    s.append(hex_screenTextColor);
	    s.append(";} ");
	    s.append(".title{");
	    s.append("background-color:");
	    s.append(hex_headingBackgroundColor);
	    s.append("; color:");
	    s.append(hex_headingTextColor);
	    s.append("; font-weight:bold; padding: 8pt 8pt 8pt 8pt;  font-size: 12pt}");
	    s.append(".section {padding-bottom:10pt; color:");
	    s.append(hex_screenTextColor);
	    s.append(";}");
	    s.append(".listItem {padding:6pt 8pt 6pt 8pt;font-size:12pt; ");
	    s.append("border-bottom:1px solid ");
	    s.append(hex_tableCellSeparatorColor);
	    s.append(";}");
	    s.append(" .subtitle {font-weight:bold; color:");
	    s.append(hex_tableCellStandoutColor);
	    s.append(";}");
	    s.append(" .table {background-color:");
	    s.append(hex_tableCellBackgroundColor);
	    s.append(";}");
	    s.append(" td {color:");
	    s.append(hex_screenTextColor);
	    s.append("; font-size: 14pt;}");
	    // Links in all of these contexts take the screen text color, so visited links look the
	    // same as unvisited ones.
	    s.append(" a, a:visited, td a, td a:visited, div a, div a:visited {color:");
	    s.append(hex_screenTextColor);
	    s.append(";}");
	    
	    s.append(".dialogtitle{background-color:");
	    s.append(hex_headingBackgroundColor);
	    s.append("; color:");
	    s.append(hex_headingTextColor);
	    s.append("; font-weight:bold; padding: 5pt 5pt 5pt 5pt;  font-size: 12pt}");
	    s.append(".dialogsection {padding-bottom:5pt; color:");
	    s.append(hex_screenTextColor);
	    s.append(";}");
	    
	    //style for sub title
	    s.append(".subTitle");
	    s.append("{background-color:");
	    s.append(hex_tableCellBackgroundColor);
	    s.append("; color:");
	    s.append(hex_tableCellStandoutColor);
	    s.append("; font-weight:bold; padding: 5pt 5pt 5pt 0pt;  font-size: 14pt}");
	    
	    s.append("</style>");
	    
	    // The import sits in a second style element after the inline rules, so in cascade order
	    // its rules come later and win over inline ones of equal specificity; the comment markers
	    // around it are ignored by CSS parsers.
	    s.append("<style type=\"text/css\">");
	    s.append("<!--");
	    // The URL is the WEB_DOMAIN resource followed directly by /css/streamthru/fba.css, with no
	    // separator added in between.
	    s.append("@import url(\"").append(context.getString(R.string.WEB_DOMAIN)).append("/css/streamthru/fba.css\");");
	    s.append("-->");
	    s.append("</style>");
	    
	    s.append("</head><body>");
	    return s.toString();
	}
	
	
	/**
	 * Themes count as the same when the heading background, nav bar and form background hex
	 * strings match by String.equals, so "#FFFFFF" and "#ffffff" differ; every other color, the
	 * ints and the visibility are ignored.
	 */
	public boolean isSameAs(STTheme otherTheme) {
		if (this.getHex_headingBackgroundColor().equals(otherTheme.getHex_headingBackgroundColor()) &&
				this.getHex_navBarColor().equals(otherTheme.getHex_navBarColor()) &&
				this.getHex_formBackgroundColor().equals(otherTheme.getHex_formBackgroundColor()))
			return true;
		
		return false;
	}


	/**
	 * Gradient runs from the nav bar color lightened by 70 per channel at the top down to the
	 * plain color at the bottom, with square corners; with the backup #0086b6 it goes from
	 * (70,204,252) to (0,134,182).
	 */
	public GradientDrawable getTopBarDrawable() {
		GradientDrawable d = new GradientDrawable (
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int [] {
						convertColorStringToInt(getHex_navBarColor(), 70, "#0086b6"),
						convertColorStringToInt(getHex_navBarColor(), 0, "#0086b6")
				}
		);
		
		d.setCornerRadius(0.0f);
		
		return d;
	}
	
	/**
	 * Like the top bar but built from the highlight background and lightened by 30: with the
	 * backup #ceebf5 the top is red 206+30=236, while green 235+30 and blue 245+30 are both capped
	 * at 255.
	 */
	public GradientDrawable getSelectorDrawable() {
		GradientDrawable d = new GradientDrawable (
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int [] {
						convertColorStringToInt(getHex_tableCellHighlightBackgroundColor(), 30, "#ceebf5"),
						convertColorStringToInt(getHex_tableCellHighlightBackgroundColor(), 0, "#ceebf5")
				}
		);
		d.setCornerRadius(0.0f);
		
		return d;
	}
	
	/**
	 * Goes from white at the top to the nav bar color at the bottom, with 3px rounded corners and
	 * a 1px dark grey outline; the white stop passes "#ffffff" as both value and backup, so that
	 * stop comes out the same either way.
	 */
	public GradientDrawable getSpinnerDrawable() {
		GradientDrawable d = new GradientDrawable (
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int [] {
						convertColorStringToInt("#ffffff", 0, "#ffffff"),
						convertColorStringToInt(getHex_navBarColor(), 0, "#ceebf5")
				}
		);
		
		d.setCornerRadius(3.0f);
		d.setStroke(1, context.getResources().getColor(R.color.darkGrey));
		
		return d;
	}
	
	/**
	 * d2 is plain button color at the top and lightened by 70 at the bottom, the reverse of d1,
	 * and is shown only in the pressed enabled state.
	 */
	public StateListDrawable getButtonDrawable() {
		GradientDrawable d2 = new GradientDrawable (
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int [] {
						convertColorStringToInt(getHex_buttonBackgroundColor(), 0, "#0086b6"),
						convertColorStringToInt(getHex_buttonBackgroundColor(), 70, "#0086b6")
				}
		);
		d2.setCornerRadius(3.0f);
		d2.setStroke(1, context.getResources().getColor(R.color.darkGrey));
		
		
		GradientDrawable d1 = new GradientDrawable (
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int [] {
						convertColorStringToInt(getHex_buttonBackgroundColor(), 70, "#0086b6"),
						convertColorStringToInt(getHex_buttonBackgroundColor(), 0, "#0086b6")
				}
		);
		d1.setCornerRadius(3.0f);
		d1.setStroke(1, context.getResources().getColor(R.color.darkGrey));


		StateListDrawable states = new StateListDrawable();
		
		// StateListDrawable uses the first entry whose states match, in the order added; the
		// pressed entry has to precede the plain enabled one, otherwise a pressed enabled button
		// would match that entry first and d2 would never show.
		states.addState(new int [] {-android.R.attr.state_enabled}, d1);
		states.addState(new int [] {android.R.attr.state_pressed, android.R.attr.state_enabled}, d2);
		states.addState(new int [] {android.R.attr.state_focused, android.R.attr.state_enabled}, d1);
		states.addState(new int [] {android.R.attr.state_enabled}, d1);
		
		return states;	}
	
	/**
	 * Splits "#rrggbb" into channels, adds lighten to each and caps it at 255, returning an opaque
	 * color; backup has its first character dropped unconditionally, so it must start with '#'
	 * too. Example: "#f0a010" with lighten 30 gives red 240+30 capped to 255, green 160+30=190,
	 * blue 16+30=46.
	 */
	public int convertColorStringToInt(String color, int lighten, String backup) {
		//assumed 6 digit no alpha hex number, sans #
		String newString = (color == null || !color.startsWith("#") ? backup.substring(1) : color.substring(1));
		
		String r = newString.substring(0, 2);
		String g = newString.substring(2, 4);
		// Blue takes everything from index 4 onward, which is the last pair when there are exactly
		// six digits.
		String b = newString.substring(4);
		
		int ir = Integer.parseInt(r, 16);
		ir += lighten;
		if (ir > 255) ir = 255;
		
		int ig = Integer.parseInt(g, 16);
		ig += lighten;
		if (ig > 255) ig = 255;
		
		int ib = Integer.parseInt(b, 16);
		ib += lighten;
		if (ib > 255) ib = 255;
		
		// Alpha is always 255, so the result is never transparent.
		return Color.argb(255, ir, ig, ib);
	}


}
