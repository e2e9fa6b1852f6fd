/*
 * Static helpers that apply one setting, such as visibility, typeface, width, height, top margin,
 * color filter or uppercase text, to given views or to views looked up by id in an activity.
 * getPixels turns a dimension string or string-resource reference into device pixels.
 */
package com.caldavex.erezir;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewUtils {
	public static void setVisibility(int visibility, View[] views) {
		for (View view : views) {
			view.setVisibility(visibility);
		}
	}

	public static void setWrittenFont(Activity activity, int[] ids) {
	}

	/**
	 * Ids that don't resolve in the activity are skipped.
	 */
	public static void setTypeFace(Typeface font, Activity activity, int[] ids) {
		for (int id : ids) {
			TextView view = (TextView) activity.findViewById(id);
			if (view == null)
				continue;
			view.setTypeface(font);
		}
	}

	public static void setWidths(int width, View[] views) {
		for (View view : views) {
			setWidth(view, width);
		}
	}

	public static void setWidth(View view, int width) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = width;
		view.setLayoutParams(params);
	}

	// value is either a dimension string or "@" followed by a string resource id
	public static int getPixels(String value, Context context) {
		// value must be non-empty. The unit suffix is stripped, so every value is scaled as dp:
		// "12dp" or "12sp" at density 2.0 gives 24, and 11 at density 1.5 gives 16 because the
		// cast truncates 16.5.
		if (value.charAt(0) == '@') {
			int id = Integer.parseInt(value.substring(1));
			value = context.getResources().getString(id);
		}
		String numbers = removeNonDigits(value);
		float dimension = Float.parseFloat(numbers);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float density = metrics.density;

		return (int) (dimension * density);
	}

	/**
	 * Keeps digits and every '.', so "1.5dp" becomes "1.5"; a value with no digits leaves an empty
	 * string, which Float.parseFloat rejects with NumberFormatException.
	 */
	private static String removeNonDigits(final String value) {
		final int length = value.length();
		final StringBuffer result = new StringBuffer(length);

		for (int i = 0; i < length; i++) {
			final char character = value.charAt(i);
			if (Character.isDigit(character) || (character == '.')) {
				result.append(character);
			}
		}

		return result.toString();
	}

	public static void setHeight(View view, int height) {
		ViewGroup.LayoutParams param = view.getLayoutParams();
		// Skips setLayoutParams when the height already matches, which avoids a needless layout
		// request.
		if (param.height != height) {
			param.height = height;
			view.setLayoutParams(param);
		}
	}

	public static void setMarginTop(View view, int top) {
		// The view's parent must be a RelativeLayout, or this cast throws ClassCastException; the
		// other three margins are kept.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.setMargins(params.leftMargin, top, params.rightMargin, params.bottomMargin);
		view.setLayoutParams(params);
	}

	public static void setColorFilter(ImageView view, int color) {
		view.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * Each id must resolve to a TextView; toUpperCase uses the default locale.
	 */
	public static void setTextViewUpperCase(Activity activity, int[] ids) {
		for (int id : ids) {
			TextView view = (TextView) activity.findViewById(id);
			view.setText(view.getText().toString().toUpperCase());
		}
	}

	/**
	 * Clears each slot of the array in place; the referenced objects themselves are not touched.
	 */
	public static void setToNull(Object[] views) {
		int length = views.length;
		for (int i = 0; i < length; i++) {
			views[i] = null;
		}
	}

}
