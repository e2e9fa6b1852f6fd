// A stand-in for the Play services ConnectionResult, so the project's code runs; not the real
// library. Only the result codes the project reads.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
}
