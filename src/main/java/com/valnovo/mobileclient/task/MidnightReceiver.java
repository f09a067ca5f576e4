/*
 * Saves a snapshot of the legacy driver's engine data each time a daily alarm fires.
 * scheduleMidnightAlarm registers a repeating broadcast to this receiver that starts at the
 * driver's next midnight, and cancelMidnightAlarm removes it. onReceive saves a
 * MidnightEngineSnapshot on a new thread and logs whether it got an id.
 */
package com.valnovo.mobileclient.task;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.brisazo.util.DateUtils;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.MidnightEngineSnapshot;
import com.valnovo.mobileclient.session.DriverSession2;

public class MidnightReceiver
extends BroadcastReceiver {

   private static final String TAG = MidnightReceiver.class.getName();


   @Override
   public void onReceive(Context context, Intent intent) {
      // The save runs on a plain thread because onReceive runs on the main thread; the receiver
      // returns before the save finishes.
      new Thread(() -> {
         saveMidnightSnapshot();
      }).start();
   }

   private static void saveMidnightSnapshot() {
      Driver driver = DriverSession2.getLegacyDriver();
      if (driver == null) {
         Log.w(TAG, "Midnight snapshot not saved because driver is null");
      } else {
         MidnightEngineSnapshot snapshot = new MidnightEngineSnapshot(driver);
         snapshot.save();
         StringBuilder message = new StringBuilder();
         message.append("Midnight snapshot ");
         if (snapshot.getId() != null) {
            message.append("");
         } else {
            message.append("not ");
         }

         message.append("saved m:").append(snapshot.getOdometer()).append(" h:").append(snapshot.getEnginetotalhours());
         Log.d(TAG, message.toString());
      }
   }

   public static void scheduleMidnightAlarm(Context context) {
      AlarmManager alarmManager = (AlarmManager)context.getSystemService("alarm");
      if (alarmManager != null) {
         // Type 0 is RTC_WAKEUP, and 86,400,000 ms is 24 hours. Schedule and cancel build the
         // PendingIntent from the same component and request code 0, so they match, and scheduling
         // again replaces the existing alarm instead of adding a second one.
         alarmManager.setRepeating(0, DateUtils.getNextMidnight(DriverSession2.getLegacyDriver(), System.currentTimeMillis()).getTimeInMillis(), 86400000L, PendingIntent.getBroadcast(context, 0, new Intent(context, MidnightReceiver.class),
               Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
      }
   }

   public static void cancelMidnightAlarm(Context context) {
      Intent intent = new Intent(context, MidnightReceiver.class);
      // FLAG_IMMUTABLE exists only from API 23, so older versions pass no flags.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
      AlarmManager alarmManager = (AlarmManager)context.getSystemService("alarm");
      if (alarmManager != null) {
         alarmManager.cancel(pendingIntent);
      }

   }
}
