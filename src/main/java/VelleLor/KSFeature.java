package VelleLor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores and reads typed values in one private preferences file; the default's type picks the
 * overload, so pass 0L, not 0, for keys kept as long.
 */
public class KSFeature {

	
	/**
	 * Every key lives in this one file, whatever its type; reading a key through a getter of
	 * another type throws ClassCastException.
	 */
	static final String PREFS_NAME = "KSPrefs";

	
	/**
	 * Reads the stored feature
	 * 
	 * @return the value of the feature.
	 */
	public static long getFeature(Context context, String featureString, long default_) {

		// Retrieve the value (stored in SharedPreferences as a long).
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// Returns default_ when the key is absent.
		long value = settings.getLong(featureString, default_);

		return value;
	}

	
	/**
	 * Reads the stored feature
	 * 
	 * @return the value of the feature.
	 */
	public static int getFeature(Context context, String featureString, int default_) {

		// Retrieve the value (stored in SharedPreferences as an int).
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		int value = settings.getInt(featureString, default_);

		return value;
	}

	/**
	 * Reads the stored feature
	 * 
	 * @return the value of the feature.
	 */
	public static String getFeature(Context context, String featureString, String default_) {

		// Retrieve the value (stored in SharedPreferences as a String).
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		String value = settings.getString(featureString, default_);

		return value;
	}
	
	/**
	 * Reads the stored feature
	 * 
	 * @return the value of the feature.
	 */
	public static boolean getFeature(Context context, String featureString, boolean default_) {

		// Retrieve the value (stored in SharedPreferences as a boolean).
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		boolean value = settings.getBoolean(featureString, default_);

		return value;
	}
	

	/**
	 * Sets the stored a feature
	 * 
	 * @param value
	 *            the new feature.
	 */
	public static void setFeature(Context context, String featureString, int value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(featureString, value);
		// commit() writes synchronously, so a later read sees the value at once; its success
		// result is not checked.
		editor.commit();
	}

	/**
	 * Sets the stored a feature
	 * 
	 * @param value
	 *            the new feature.
	 */
	public static void setFeature(Context context, String featureString, String value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(featureString, value);
		editor.commit();
	}

	/**
	 * Sets the stored a feature
	 * 
	 * @param value
	 *            the new feature.
	 */
	public static void setFeature(Context context, String featureString, long value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(featureString, value);
		editor.commit();
	}

	



	/**
	 * Sets the stored a feature
	 * 
	 * @param value
	 *            the new feature.
	 */
	public static void setFeature(Context context, String featureString, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(featureString, value);
		editor.commit();
	}
	

}
