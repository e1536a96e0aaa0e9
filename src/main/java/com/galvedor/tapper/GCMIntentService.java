/*
 * Receives GCM callbacks and forwards them to JavaScript through GCMPlugin's static methods.
 * Registration changes become registered or unregistered events, errors go to GCMPlugin.onError,
 * and each incoming message with extras becomes a message event. A message can also raise a status
 * bar notification that opens the Constants activity when tapped. JSON failures in these callbacks
 * are caught and ignored, so such an event is simply not delivered.
 */
package com.galvedor.tapper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.galvedor.cordova.plugins.pushnotification.Constants;
import com.galvedor.cordova.plugins.pushnotification.GCMPlugin;
import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService
{
  private static final String TYPE         = "type";
  private static final String MESSAGE      = "message";
  private static final String NOTIFICATION = "notification";
  private static final String PROPERTIES   = "properties";
  
  @Override
  public void onRegistered(Context context, String regId)
  {
    try {
      // Unlike the plugin's immediate path, this event carries no device_type field.
      JSONObject json = new JSONObject().put("event", GCMPlugin.EVENT_REGISTERED); 
      json.put("regid", regId);
      GCMPlugin.onEvent(json);
    } catch( Exception e ) {
    }
  }

  @Override
  public void onUnregistered(Context context, String regId) {
    try {
      JSONObject json = new JSONObject().put("event", GCMPlugin.EVENT_UNREGISTERED); 
      json.put("regid", regId);
      GCMPlugin.onEvent(json);
    } catch( Exception e ) {
    }
  }
  
  @Override
  protected void onMessage(Context context, Intent intent) {
    Bundle extras = intent.getExtras();
    // A message without extras produces neither a notification nor an event.
    if (extras != null) {
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      String type = extras.getString(TYPE);
      String message = extras.getString(MESSAGE);
      String showNotification = extras.getString(NOTIFICATION);
      String properties = extras.getString(PROPERTIES);
      
      // A missing or non-numeric type falls back to 0; for example type "7" gives 7 and type "x"
      // gives 0.
      int typeInt = 0;
      try {
        typeInt = Integer.parseInt(type);
      } catch( Exception e ) {
      }
      
      // Only the exact string "1" shows a notification; the event below is sent either way.
      if( "1".equals(showNotification) ) {
        String appName = context.getString(Constants.APP_NAME);
        Intent notificationIntent = new Intent(context, Constants.ACTIVITY_CLASS);
        // With CLEAR_TOP and SINGLE_TOP, a running instance of the activity is brought forward to
        // receive the intent instead of a new one being stacked on top.
        notificationIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP
                                   | Intent.FLAG_ACTIVITY_SINGLE_TOP );

        // typeInt is the request code here and the notification id below. A later message of the
        // same type therefore replaces the earlier notification, and CANCEL_CURRENT discards the
        // old pending intent; two messages of type 5 leave one notification.
        PendingIntent pendingIntent = PendingIntent.getActivity( context,
                                                                 typeInt,
                                                                 notificationIntent,
                                                                 PendingIntent.FLAG_CANCEL_CURRENT );

        int iconId = Constants.NOTIFICATION_ICON;
        // API levels 9 and 10 get their own icon.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD
            || Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1) {
          iconId = Constants.NOTIFICATION_ICON_GINGERBREAD;
        }
        // Auto-cancel removes the notification once tapped; the app name is the title and the
        // message is both the ticker and the body.
        Notification notification = new NotificationCompat.Builder(context)
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(iconId)
            .setTicker(message)
            .setContentTitle(appName)
            .setContentText(message)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build();
        notificationManager.notify(typeInt, notification);        
      }
      
      try {
        // Create a JSON object from fixed data: type and message, then add custom properties.
        JSONObject json = new JSONObject().put("event", GCMPlugin.EVENT_MESSAGE); 
        json.put(TYPE,    type);
        json.put(MESSAGE, message);
      
        // properties, if present, holds semicolon-separated extra names, each copied under its own name.
        String[] props = properties == null ? new String[0] : properties.split(";");
        for( String prop : props ) {
          // An absent extra yields null, and org.json's put with a null value removes the key, so
          // it stays out of the event; "a;b" with only extra a present gives just key a.
          String data = extras.getString(prop);
          json.put( prop, data );
        }
        GCMPlugin.onEvent(json);

      } catch (Exception e) {
      }
    }
  }
  
  @Override
  public void onError(Context context, String errorId) {
    // Forwarded unchanged, which finishes the stored JavaScript callback.
    GCMPlugin.onError(errorId);
  }
}
