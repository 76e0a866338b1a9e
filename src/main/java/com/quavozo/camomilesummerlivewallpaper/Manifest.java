/*
 * Holds the C2D_MESSAGE permission name, built from the app package, for push messaging.
 */
package com.quavozo.camomilesummerlivewallpaper;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.quavozo.camomilesummerlivewallpaper.permission.C2D_MESSAGE";
    
    }
}
