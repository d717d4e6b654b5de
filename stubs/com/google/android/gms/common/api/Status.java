// Stand-in for Google Play services (a host program on the device): the status result of a
// call. The app only names the type as its ResultCallback's result.
package com.google.android.gms.common.api;

public final class Status {
}
