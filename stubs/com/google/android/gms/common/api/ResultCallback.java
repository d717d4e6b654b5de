// Stand-in for Google Play services (a host program on the device): a callback for the result
// of a call.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
