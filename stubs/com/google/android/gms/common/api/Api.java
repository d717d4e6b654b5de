// Stand-in for Google Play services (a host program on the device): names a service a
// GoogleApiClient is built for. It carries nothing.
package com.google.android.gms.common.api;

public final class Api {
}
