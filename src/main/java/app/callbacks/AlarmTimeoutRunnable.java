/*
 * Performs the same dismissal as AlarmStopTask kind 0 when the ten-minute timeout posted by
 * AlarmPlayer.startAlarm fires. It uses the context saved by the last startAlarm.
 */
package app.callbacks;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import ovh.emu.zion.AlarmActivity;
import ovh.emu.zion.AlarmService;

public final class AlarmTimeoutRunnable implements Runnable {
   @Override
   public final void run() {
      Context ctx = AlarmPlayer.context;
      // context is null only if startAlarm never ran, and then there is nothing to stop.
      if (ctx != null) {
         ctx.stopService(new Intent(ctx, AlarmService.class));
         AlarmPlayer.stopAlarm();
         NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
         if (notificationManager != null) {
            notificationManager.cancel(7001);
         }

         Activity current = AlarmActivity.current;
         if (current != null) {
            current.finish();
         }
      }
   }
}
