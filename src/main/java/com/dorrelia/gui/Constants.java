/*
 * Holds app-wide constants: binary byte-size multiples, instances of the generated resource
 * classes, a trial check by package name, and button colours.
 */
package com.dorrelia.gui;

import android.content.Context;

import com.dorrelia.xnmvpntrial.R;

/*
 * Constants shared across the app
 */
public class Constants {
	static public final long   KB_IN_BYTES = 1024l;
	static public final long   MB_IN_BYTES = KB_IN_BYTES * KB_IN_BYTES;	
	static public final long   GB_IN_BYTES = MB_IN_BYTES * KB_IN_BYTES;
	/**
	 * Each unit is 1024 times the one before; TB is 1,099,511,627,776, beyond int range, so the
	 * chain starts from the long literal 1024l.
	 */
	static public final long   TB_IN_BYTES = GB_IN_BYTES * KB_IN_BYTES;

	static public final R.anim anim = new  R.anim();
	static public final R.id id =  new R.id();
	static public final R.layout layout = new R.layout();
	static public final R.array array = new R.array();
	static public final R.attr attr = new R.attr();
	static public final R.color color = new R.color();
	static public final R.dimen dimen = new R.dimen();
	static public final R.drawable drawable = new R.drawable();
	static public final R.menu menu =  new R.menu();
	static public final R.string string = new R.string();
	static public final R.style style =  new R.style();
	static public final R.styleable styleable = new R.styleable();

	// any package name other than the full version counts as trial
	static public boolean isTrialVersion(Context context){
		boolean trial;

		// The comparison is exact and case-sensitive.
		trial = !context.getPackageName().equals("com.dorrelia.xnmvpn");

		return trial;
	}

	/*
	 * Button colors
	 */
	static public final String COLOR_VALUE_SAVE = "#6FC12C";
	/**
	 * Both colour values are six-digit #RRGGBB hex strings.
	 */
	static public final String COLOR_VALUE_CANCEL = "#F68C1B";

}
