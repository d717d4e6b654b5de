// Stand-in for Google Maps (a renderer): start-up of the maps library. A renderer that draws
// nothing has nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    public static void initialize(Context context) {
    }
}
