/*
 * Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm), which no package
 * registry serves. The registration id and the "registered on server" flag live in the app's
 * shared preferences. There is no push service here: register stands in for it and hands a new
 * registration id to the app's GCMIntentService as a REGISTRATION intent.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8");
        }
    }

    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        context.startService(intent);
    }

    public static void onDestroy(Context context) {
        // The library unregisters its retry receiver here; the stand-in has none.
    }

    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
