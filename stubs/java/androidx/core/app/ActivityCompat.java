// A stand-in for androidx.core's ActivityCompat, so the project's code runs; not the real library.
// Hands the request on to the platform's own Activity.requestPermissions.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
	private ActivityCompat() {
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
