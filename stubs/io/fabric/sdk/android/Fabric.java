// Stand-in for Fabric (a crash-report service): takes the kits at start-up and does nothing else.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
