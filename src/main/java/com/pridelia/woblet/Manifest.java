/*
 * Constant names of two custom permissions in the app's package, for reference from code.
 */
package com.pridelia.woblet;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.pridelia.woblet.permission.C2D_MESSAGE";
        public static final String UA_DATA="com.pridelia.woblet.permission.UA_DATA";
    }
}
