// A stand-in for androidx.core's ContextCompat, so the project's code runs; not the real library.
// Hands the check on to the platform's own Context.checkSelfPermission.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
	private ContextCompat() {
	}

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}
}
