// Stand-in for Google Play services (a host program on the device): the result code of a
// connection or availability check. The stand-in host program is always present.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
