/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.solmetix.tello;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.solmetix.tello.permission.C2D_MESSAGE";
    }
}
