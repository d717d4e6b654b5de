// Stand-in for Crashlytics (a crash-report service): the crash-report kit handed to Fabric.with.
// It reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
