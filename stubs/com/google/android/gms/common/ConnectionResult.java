// Stand-in for Google Play services' ConnectionResult, for running the app here; not the real SDK.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
