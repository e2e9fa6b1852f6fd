// A stand-in for the ad library's OnInitializationCompleteListener, so the project's code runs;
// not the real library.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
	void onInitializationComplete(InitializationStatus initializationStatus);
}
