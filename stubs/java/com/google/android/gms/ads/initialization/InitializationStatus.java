// A stand-in for the ad library's InitializationStatus, so the project's code runs; not the real
// library.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
