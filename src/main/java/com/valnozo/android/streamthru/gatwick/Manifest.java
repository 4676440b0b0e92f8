/*
 * Holds this package's permission name for cloud-to-device messages.
 */
package com.valnozo.android.streamthru.gatwick;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.valnozo.android.streamthru.gatwick.permission.C2D_MESSAGE";
    }
}
