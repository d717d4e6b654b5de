// Stand-in for Fabric (a crash-report service): the base of the kits handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
