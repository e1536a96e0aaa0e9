/*
 * Collects the string id, the two icon drawables and the activity class that GCMIntentService uses
 * for a notification's title, its small icon and where a tap leads.
 */
package com.galvedor.cordova.plugins.pushnotification;

import com.galvedor.tapper.GalveDor;
import com.galvedor.tapper.R;

public class Constants
{
    public static final int APP_NAME                   = R.string.app_name;
    public static final int NOTIFICATION_ICON          = R.drawable.notification_icon;
    public static final int NOTIFICATION_ICON_GINGERBREAD = R.drawable.notification_icon_2_3;
    public static final Class<?> ACTIVITY_CLASS          = GalveDor.class;
}
