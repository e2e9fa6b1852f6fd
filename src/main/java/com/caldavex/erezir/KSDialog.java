/*
 * Builds the app's custom-themed message dialogs, an alert-style first-run notice and centered
 * toasts, and wraps the "ErezIrPrefs" shared-preferences file for typed feature values. The
 * showMessage and showMessageFirstTime overloads resolve resource ids and fill in defaults, then
 * hand off to either the String-based showMessageFirstTime or the String[][] showMessage. A
 * non-empty flag doubles as a preference key: when it holds true the dialog is skipped, and in
 * showMessageFirstTime the button handlers write the never-again checkbox state back under that
 * key. In both custom dialogs a button string id of zero or less leaves that button alone, and
 * each wired button dismisses before calling its listener with which set to 0.
 */
package com.caldavex.erezir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class KSDialog {
	/**
	 * RT_USER_DISAGREE (101) is the result code that firstTimeMessage's continue button passes to
	 * Activity.setResult before finishing the activity.
	 */
	final static int RT_BASE = 100;
	final static int RT_USER_DISAGREE = RT_BASE + 1;

	public static interface Action {
		public void doAction(int code);
	}

	/**
	 * Resolves messageStr through useParams with no params, so the resource text is shown
	 * unchanged, then forwards to the String overload.
	 */
	public static void showMessage(Context context, int messageStr, int btnNegativeStr,
			final DialogInterface.OnClickListener listenerNegative, int btnPositiveStr,
			final DialogInterface.OnClickListener listenerPositive, int btnNeutralStr, final DialogInterface.OnClickListener listenerNeutral) {
		KSDialog.showMessage(context, KSDialog.useParams(context, messageStr), btnNegativeStr,
				listenerNegative, btnPositiveStr, listenerPositive, btnNeutralStr, listenerNeutral);
	}

	/**
	 * Private preferences file shared by the dialog never-again flags and every
	 * getFeature/setFeature value, so a feature key equal to a flag name reads and writes the same
	 * entry.
	 */
	static final String PREFS_NAME = "ErezIrPrefs";

	/**
	 * Passes an empty flag, so the preference check and checkbox row are skipped and the dialog
	 * appears on every call; the boolean result is discarded.
	 */
	public static void showMessage(Context context, String message, int btnNegativeStr,
			final DialogInterface.OnClickListener listenerNegative, int btnPositiveStr,
			final DialogInterface.OnClickListener listenerPositive, int btnNeutralStr, final DialogInterface.OnClickListener listenerNeutral) {
		KSDialog.showMessageFirstTime(context, message, "", btnNegativeStr, listenerNegative,
				btnPositiveStr, listenerPositive, btnNeutralStr, listenerNeutral);
	}

	/**
	 * Defaults checked to true, so the never-again box starts ticked and pressing any button
	 * without unticking it stores true, suppressing later calls with the same flag.
	 */
	public static boolean showMessageFirstTime(Context context, int messageStr, String flag,
			int btnNegativeStr, final DialogInterface.OnClickListener listenerNegative,
			int btnPositiveStr, final DialogInterface.OnClickListener listenerPositive, int btnNeutralStr,
			final DialogInterface.OnClickListener listenerNeutral) {
		return showMessageFirstTime(context, messageStr, flag, true, btnNegativeStr,
				listenerNegative, btnPositiveStr, listenerPositive, btnNeutralStr, listenerNeutral);
	}

	/**
	 * Resolves messageStr to text through the context's resources; an unknown id throws
	 * Resources.NotFoundException.
	 */
	public static boolean showMessageFirstTime(Context context, int messageStr, String flag,
			Boolean checked, int btnNegativeStr,
			final DialogInterface.OnClickListener listenerNegative, int btnPositiveStr,
			final DialogInterface.OnClickListener listenerPositive, int btnNeutralStr,
			final DialogInterface.OnClickListener listenerNeutral) {
		return showMessageFirstTime(context, getStr(context, messageStr), flag, checked,
				btnNegativeStr, listenerNegative, btnPositiveStr, listenerPositive, btnNeutralStr,
				listenerNeutral);
	}

	/**
	 * Same default as the int overload: the never-again box starts ticked.
	 */
	public static boolean showMessageFirstTime(final Context context, String message, final String flag,
			int btnNegativeStr, final DialogInterface.OnClickListener listenerNegative,
			int btnPositiveStr, final DialogInterface.OnClickListener listenerPositive, int btnNeutralStr,
			final DialogInterface.OnClickListener listenerNeutral) {
		return showMessageFirstTime(context, message, flag, true, btnNegativeStr, listenerNegative,
				btnPositiveStr, listenerPositive, btnNeutralStr, listenerNeutral);
	}

	/**
	 * Returns false without building anything when flag is non-empty and stored as true; otherwise
	 * returns true once the dialog is built, even if show() throws. flag must not be null, and a
	 * null checked throws NullPointerException when setChecked unboxes it.
	 */
	public static boolean showMessageFirstTime(final Context context, String message, final String flag,
			Boolean checked, int btnNegativeStr,
			final DialogInterface.OnClickListener listenerNegative, int btnPositiveStr,
			final DialogInterface.OnClickListener listenerPositive, int btnNeutralStr,
			final DialogInterface.OnClickListener listenerNeutral) {

		// a non-empty flag names the "never show again" preference
		if (flag.length() > 0) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			boolean skip = settings.getBoolean(flag, false);
			if (skip)
				return false;
		}
		// The asset font is loaded again on every call and applied only to the message text.
		Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Nehama.ttf");

		final Dialog dialog = new Dialog(context, R.style.Theme_CustomDialog);
		dialog.setContentView(R.layout.customdialog);

		// The never-again row is made visible only for a non-empty flag; the checkbox state is
		// still set below either way, but it is written only when flag is non-empty.
		if (flag.length() > 0) {
			LinearLayout never_again_layout = (LinearLayout) dialog
					.findViewById(R.id.never_again_layout);
			never_again_layout.setVisibility(View.VISIBLE);
		}
		final CheckBox neverAskAgain = (CheckBox) dialog.findViewById(R.id.never_again_cb);
		neverAskAgain.setChecked(checked);

		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setGravity(Gravity.CENTER);
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
		text.setText(message);
		text.setTypeface(font);

		// A positive string id shows and labels this button; zero or a negative id leaves it as
		// the layout defines it.
		if (btnNegativeStr > 0) {
			Button btnNegative = (Button) dialog.findViewById(R.id.btnNegative);
			btnNegative.setVisibility(View.VISIBLE);
			btnNegative.setText(btnNegativeStr);
			btnNegative.setSingleLine();
			btnNegative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The checkbox is stored before dismissing and before the listener runs.
					// Example: with flag "tip1" and the box ticked, "tip1" becomes true and the
					// next showMessageFirstTime with "tip1" returns false.
					if (flag.length() > 0) {
						SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean(flag, neverAskAgain.isChecked());
						editor.commit();
					}
					// The listener gets this dialog and which=0 for every button, so callers tell
					// buttons apart only by which listener fires.
					dialog.dismiss();
					if (listenerNegative != null)
						listenerNegative.onClick(dialog, 0);
				}
			});
		}

		if (btnPositiveStr > 0) {
			Button btnPositive = (Button) dialog.findViewById(R.id.btnPositive);
			btnPositive.setVisibility(View.VISIBLE);
			btnPositive.setText(btnPositiveStr);
			btnPositive.setSingleLine();
			btnPositive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same store, dismiss, then listener order as the negative button.
					if (flag.length() > 0) {
						SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean(flag, neverAskAgain.isChecked());
						editor.commit();
					}
					dialog.dismiss();
					if (listenerPositive != null)
						listenerPositive.onClick(dialog, 0);
				}
			});
		}

		if (btnNeutralStr > 0) {
			Button btnNeutral = (Button) dialog.findViewById(R.id.btnNeutral);
			btnNeutral.setVisibility(View.VISIBLE);
			btnNeutral.setText(btnNeutralStr);
			btnNeutral.setSingleLine();
			btnNeutral.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same store, dismiss, then listener order as the other buttons.
					if (flag.length() > 0) {
						SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean(flag, neverAskAgain.isChecked());
						editor.commit();
					}
					dialog.dismiss();
					if (listenerNeutral != null)
						listenerNeutral.onClick(dialog, 0);
				}
			});
		}

		// Any exception from show() is swallowed, so the caller still receives true.
		try {
			dialog.show();
		} catch (Exception e) {/* don't care */
		}

		return true;
	}

	/**
	 * Delegates with an empty flag, so the preference is never consulted.
	 */
	public static void showMessage(Context context, String[][] messageStrs, int btnNegativeStr,
			final DialogInterface.OnClickListener listenerNegative, int btnPositiveStr,
			final DialogInterface.OnClickListener listenerPositive, int btnNeutralStr,
			final DialogInterface.OnClickListener listenerNeutral) {
		KSDialog.showMessage(context, messageStrs, "", btnNegativeStr, listenerNegative,
				btnPositiveStr, listenerPositive, btnNeutralStr, listenerNeutral);
	}

	/**
	 * Returns early when a non-empty flag is stored as true. These buttons never write the flag,
	 * so the dialog is suppressed only when other code stores true under that key, for example
	 * setFeature with a boolean.
	 */
	public static void showMessage(Context context, String[][] messageStrs, String flag,
			int btnNegativeStr, final DialogInterface.OnClickListener listenerNegative,
			int btnPositiveStr, final DialogInterface.OnClickListener listenerPositive, int btnNeutralStr,
			final DialogInterface.OnClickListener listenerNeutral) {
		if (flag.length() > 0) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			boolean skip = settings.getBoolean(flag, false);
			if (skip)
				return;
		}
		Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Nehama.ttf");

		final Dialog dialog = new Dialog(context, R.style.Theme_CustomDialog);
		dialog.setContentView(R.layout.customdialog2);

		LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.textArea);

		// each inner array becomes one horizontal row of text views
		for (int i = 0; i < messageStrs.length; i++) {
			// Rows and cells are created with the dialog's context so they take on its theme.
			LinearLayout layout = new LinearLayout(dialog.getContext());
			layout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(params);
			// Cells in a row sit side by side with wrap-content sizing; {{"a","b"},{"c"}} gives a
			// two-view row followed by a one-view row, and an empty inner array adds an empty row.
			for (int j = 0; j < messageStrs[i].length; j++) {
				TextView text = new TextView(dialog.getContext());
				text.setGravity(Gravity.CENTER);
				text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
				text.setText(messageStrs[i][j]);
				text.setTypeface(font);
				layout.addView(text);
			}
			ll.addView(layout);
		}

		if (btnNegativeStr > 0) {
			Button btnNegative = (Button) dialog.findViewById(R.id.btnNegative);
			btnNegative.setVisibility(View.VISIBLE);
			btnNegative.setText(btnNegativeStr);
			btnNegative.setSingleLine();
			btnNegative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (listenerNegative != null)
						listenerNegative.onClick(dialog, 0);
				}
			});
		}

		if (btnPositiveStr > 0) {
			Button btnPositive = (Button) dialog.findViewById(R.id.btnPositive);
			btnPositive.setVisibility(View.VISIBLE);
			btnPositive.setText(btnPositiveStr);
			btnPositive.setSingleLine();
			btnPositive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (listenerPositive != null)
						listenerPositive.onClick(dialog, 0);
				}
			});
		}
		if (btnNeutralStr > 0) {
			Button btnNeutral = (Button) dialog.findViewById(R.id.btnNeutral);
			btnNeutral.setVisibility(View.VISIBLE);
			btnNeutral.setText(btnNeutralStr);
			btnNeutral.setSingleLine();
			btnNeutral.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (listenerNeutral != null)
						listenerNeutral.onClick(dialog, 0);
				}
			});
		}
		dialog.show();

	}

	/**
	 * Resolves the id to text, then shows it as a long toast centered on screen.
	 */
	public static void showError(Context context, int errorMsg) {
		showError(context, context.getResources().getString(errorMsg));
	}

	public static void showError(Context context, String errorMsg) {
		Toast toast = Toast.makeText(context, errorMsg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private static String getStr(Context context, int id) {
		return context.getResources().getString(id);
	}

	/**
	 * Resolves id to its string, then substitutes params through the String overload.
	 */
	public static String useParams(Context context, int id, String... params) {
		return useParams(getStr(context, id), params);
	}

	// replaces %1, %2, ... with the given params in order
	public static String useParams(String src, String... params) {
		// String.replace is literal, not regex, and replaces every occurrence; placeholders with
		// no matching param stay as written. Example: "%1 of %2, %1" with ("3","5") gives "3 of 5,
		// 3".
		for (int i = 0; i < params.length; i++)
			src = src.replace("%" + Integer.toString(i + 1), params[i]);
		return src;
	}

	/**
	 * The title resource is passed into the String overload's message slot and becomes the body
	 * text, and the message resource becomes the dismiss button label. A continueStr of 0 maps to
	 * null, which adds no continue button.
	 */
	public static void firstTimeMessage(final Context context, int title, int message,
			int continueStr, String flag) {
		firstTimeMessage(context, context.getResources().getString(title), context.getResources()
				.getString(message),
				continueStr != 0 ? context.getResources().getString(continueStr) : null, flag);
	}

	/**
	 * Returns early when flag is stored as true. message is the body text and title labels the
	 * negative button; the never-again box here starts unticked.
	 */
	public static void firstTimeMessage(final Context context, String message, String title,
			String continueStr, final String flag) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		boolean skip = settings.getBoolean(flag, false);
		if (skip)
			return;
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView msgTxt = new TextView(context);
		msgTxt.setText(message);
		ll.addView(msgTxt);
		final CheckBox neverAskAgain = new CheckBox(context);
		neverAskAgain.setChecked(false);
		neverAskAgain.setText(R.string.never_show_again);
		ll.addView(neverAskAgain);
		// Only this button saves the checkbox; leaving through the continue button or by
		// cancelling leaves the flag unchanged.
		alertDialogBuilder.setNegativeButton(title, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(flag, neverAskAgain.isChecked());
				editor.commit();
			}
		});
		if (continueStr != null && continueStr.length() > 0)
			alertDialogBuilder.setPositiveButton(continueStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Casts context to Activity, so a non-Activity context throws
					// ClassCastException here.
					Activity activity = (Activity) context;
					activity.setResult(RT_USER_DISAGREE);
					activity.finish();
				}
			});
		alertDialogBuilder.setView(ll);
		alertDialogBuilder.show();
	}

	/**
	 * defaultValue is returned when the key is absent, and SharedPreferences throws
	 * ClassCastException when the key holds another type, for example reading as int a value saved
	 * with the long setFeature.
	 */
	public static long getFeature(Context context, String feature, long defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getLong(feature, defaultValue);
	}

	public static int getFeature(Context context, String feature, int defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt(feature, defaultValue);
	}

	public static String getFeature(Context context, String feature, String defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(feature, defaultValue);
	}

	public static boolean getFeature(Context context, String feature, boolean defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(feature, defaultValue);
	}

	/**
	 * Stores value. commit writes synchronously before returning.
	 */
	public static void setFeature(Context context, String feature, String value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(feature, value);
		editor.commit();
	}

	public static void setFeature(Context context, String feature, int value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(feature, value);
		editor.commit();
	}

	public static void setFeature(Context context, String feature, long value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(feature, value);
		editor.commit();
	}

	/**
	 * A true stored here under a dialog flag name makes showMessageFirstTime and the String[][]
	 * showMessage skip that dialog.
	 */
	public static void setFeature(Context context, String feature, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(feature, value);
		editor.commit();
	}
}
