/*
 * Holds process-wide screen factors that map a design grid onto the real display: 320 wide, and
 * 533 high, or 483 when ads are off. It also holds an ads flag and a resolution class.
 * setupScreenMetrics must run first: it checks ad support, then setDisplayMetrics derives density,
 * scaleX from the short axis and scaleY from the long axis; until then every factor is 1.
 * KSViewUtil and the custom layouts read these statics to resize views.
 */
package VelleLor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class KSScreenMetrics {
	private final static float primitiveWidth = 480;
	private final static float primitiveHeight = 320;
	private final static float largestDimension = 480;

	
	private static float longAxisScale = 1;
	private static float shortAxisScale = 1;
	private static float scaleX = 1;
	private static float scaleY = 1;

	private static float longAxisSize;
	private static float shortAxisSize;

	private static float density = 1;

	private static boolean supportsAds = true;

	public static final int UNINITIALIZED_RESOLUTION = -1;
	public static final int TINY_RESOLUTION = 0;
	public static final int SMALL_RESOLUTION = 1;
	public static final int NORMAL_RESOLUTION = 2;
	public static final int OrientationPortrait = 1;
	public static final int OrientationPortraitUpsideDown = 2;
	public static final int OrientationLandscapeLeft = 4;
	public static final int OrientationLandscapeRight = 3;
	public static final int DevicePerformanceLevelTypeLow = 1;
	public static final int DevicePerformanceLevelTypeMid = 2;
	public static final int DevicePerformanceLevelTypeHigh = 3;

	/**
	 * Stays UNINITIALIZED_RESOLUTION until setDisplayMetrics classifies the screen.
	 */
	static int gResolutionType = UNINITIALIZED_RESOLUTION;

	// ---------------------------------
	// Keep these parameters private here
	// ---------------------------------
	private static int orientation;
	private static int gDevicePerformanceLevel;
	private static DisplayMetrics displayMetrics;

	public static void adjustImageView(View view) {
		if (view instanceof ImageView) {
			ImageView im = (ImageView) view;
			int paddingLeft = im.getPaddingLeft();
			int paddingTop = im.getPaddingTop();
			int paddingRight = im.getPaddingRight();
			int paddingBottom = im.getPaddingBottom();

			// Compound assignment truncates: padding 10 with scaleX 1.125 becomes 11.
			paddingLeft *= scaleX;
			paddingTop *= scaleY;
			paddingRight *= scaleX;
			paddingBottom *= scaleY;

			im.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}
	}

	public static void adjustTextSizeToFitString(TextView tv, float width, String str, int size) {
        float density = KSScreenMetrics.density();
		Paint paint = new Paint();
		paint.set(tv.getPaint());
		float w = 0; 
		// Shrink the size until the string fits or the size reaches 4
		while (true) {
			paint.setTextSize(size);
			w = paint.measureText(str);
			// The measured width is in paint pixels and is multiplied by density before it is
			// compared with width; size 4 is the floor, so a long string can still be wider than
			// width.
			if ((w * density <= width) || (size <= 4)) {
				break;
			}
			size--;
		}
		// The single-argument setTextSize takes scaled pixels, so the chosen size is applied in
		// sp.
		tv.setTextSize(size);
	}

	public static void adjustTextView(View view) {
		if (view instanceof TextView) {
			TextView tv = (TextView) view;

			// getTextSize returns pixels, so the scaled value is set back with COMPLEX_UNIT_PX.
			float size = tv.getTextSize() * scaleY;
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			
			int paddingLeft = tv.getPaddingLeft();
			int paddingTop = tv.getPaddingTop();
			int paddingRight = tv.getPaddingRight();
			int paddingBottom = tv.getPaddingBottom();

			paddingLeft *= scaleX;
			paddingTop *= scaleY;
			paddingRight *= scaleX;
			paddingBottom *= scaleY;

			tv.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}
		
	}

	public static float density() {
		return density;
	}

	public static float scaleX() {
		return scaleX;
	}

	public static float scaleY() {
		return scaleY;
	}

	public static float scale() {
		// The smaller factor is used where a uniform scale keeps shapes from stretching.
		return Math.min(scaleY, scaleX);
	}

	public static void setupScreenMetrics(Context context) {
		// Runs before the metrics are read so that setDisplayMetrics sees the ads flag, which
		// picks the long-axis divisor.
		checkFrameworkSupportsAds(context);
		try {
			DisplayMetrics dm = new DisplayMetrics();
			// A context that is not an Activity throws here; the exception is caught and the
			// earlier factors stay in place.
			Activity activity = ((Activity) context);
			Display display = activity.getWindowManager().getDefaultDisplay();
			display.getMetrics(dm);
			setDisplayMetrics(context, context.getResources().getDisplayMetrics());
			setOrientation(OrientationPortrait);
		} catch (Exception e) {

		}
	}

	
	public static int getResolutionType() { 
		return gResolutionType; 
	} 

	public static void checkFrameworkSupportsAds(Context context) {
		int playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		// This method only ever clears the flag.
		if (playServicesStatus == ConnectionResult.SUCCESS
				|| playServicesStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
			// When Play services are present, or only need an update, ads are still disabled below
			// Gingerbread; any other status disables them outright.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				supportsAds = false;
			}
		}
		else {
			supportsAds = false;
		}
	}
	
	public static void setDisplayMetrics(Context context, DisplayMetrics displayMetrics) {
		KSScreenMetrics.displayMetrics = displayMetrics;
		density = displayMetrics.density;

		longAxisSize = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
		shortAxisSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
		boolean forceAdsOnTiny = context.getSharedPreferences("ErezIrMain", Context.MODE_PRIVATE).getBoolean("forceadsontiny", false);

		// A long side under 440 pixels counts as tiny; there the stored forceadsontiny preference
		// replaces the ads flag, and this is the one path that can turn it back on.
		if (longAxisSize < 440) {
			supportsAds = forceAdsOnTiny;
			gResolutionType = TINY_RESOLUTION;
		} else {
			if (shortAxisSize * density <= 720) {
				gResolutionType = SMALL_RESOLUTION;
			} else {
				gResolutionType = NORMAL_RESOLUTION;
			}
		}

		if (supportsAds) {
			// For 1080 by 1920 at density 3: with ads scaleY is 1920/533/3 ≈ 1.20, without ads it
			// is 1920/483/3 ≈ 1.33, and scaleX is 1080/320/3 = 1.125; the short side times density
			// is 3240, so the class is NORMAL.
			longAxisScale = longAxisSize / 533;
		} else {
			longAxisScale = longAxisSize / 483;
		}
		longAxisScale /= density;

		shortAxisScale = shortAxisSize / 320;
		shortAxisScale /= density;

		scaleX = shortAxisScale;
		scaleY = longAxisScale;
		gDevicePerformanceLevel = DevicePerformanceLevelTypeMid;
	}

	public static boolean ads() {
		return supportsAds;		
	}

	public static void setOrientation(int newOrientation) {
		orientation = newOrientation;
	}

}
