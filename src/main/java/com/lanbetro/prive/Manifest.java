/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.lanbetro.prive;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lanbetro.prive.permission.C2D_MESSAGE";
    }
}
