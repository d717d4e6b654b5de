// Stand-in for Google Maps (a renderer): a camera move as asked for, a target and zoom or bounds
// and padding; GoogleMap applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    // Null keeps the camera's target.
    final LatLng mTarget;
    final float mZoom;
    // When set, the camera shows these bounds with mPadding pixels around them.
    final LatLngBounds mBounds;
    final int mPadding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mPadding = padding;
    }
}
