// Stand-in for Google Maps (a renderer): an image for a marker, by resource id or as a bitmap.
// Nothing draws it.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final int mResourceId;
    final Bitmap mBitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        mResourceId = resourceId;
        mBitmap = bitmap;
    }
}
