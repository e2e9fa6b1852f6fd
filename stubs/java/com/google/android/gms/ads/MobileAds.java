// A stand-in for the ad library's MobileAds, so the project's code runs; not the real library.
// Initialization has nothing to set up: it reports completion at once.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
	private MobileAds() {
	}

	public static void initialize(Context context, OnInitializationCompleteListener listener) {
		if (listener != null)
			listener.onInitializationComplete(new InitializationStatus());
	}
}
