/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves:
 * only what this app calls. GCM itself is reached, as on a device, through package
 * com.google.android.gsf.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public final class GCMRegistrar {
    static final String GSF_PACKAGE = "com.google.android.gsf";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Throws UnsupportedOperationException where the device has no GCM service. */
    public static void checkDevice(Context context) {
        try {
            // Only the package is checked; the library's checkDevice also rejects devices below
            // API level 8.
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /** Throws IllegalStateException where the manifest does not declare GCM's permission. */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    /** The registration id stored on the device, "" when none. */
    public static String getRegistrationId(Context context) {
        // The library returns "" once the app's version code has changed; this stub returns
        // whatever was stored.
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    /** Asks GCM for a registration id; its reply reaches GCMBaseIntentService. */
    public static void register(Context context, String... senderIds) {
        context.startService(request(context, "com.google.android.c2dm.intent.REGISTER")
                .putExtra("sender", TextUtils.join(",", senderIds)));
    }

    public static void unregister(Context context) {
        context.startService(request(context, "com.google.android.c2dm.intent.UNREGISTER"));
    }

    static void setRegistrationId(Context context, String regId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static Intent request(Context context, String action) {
        return new Intent(action).setPackage(GSF_PACKAGE)
                .putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
