/*
 * Runs a zero-argument callback bound to an Activity. Kind 0 dismisses a ringing alarm: it stops
 * AlarmService, stops sound and vibration, cancels notification 7001 and finishes any shown
 * AlarmActivity. Other kinds cast the activity to MainActivity and return its private "zion"
 * SharedPreferences.
 */
package app.callbacks;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import ovh.emu.zion.AlarmActivity;
import ovh.emu.zion.AlarmService;
import ovh.emu.zion.MainActivity;

public final class AlarmStopTask implements Function0 {
   public final int kind;
   public final Activity activity;

   public AlarmStopTask(Activity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:
            Context context = this.activity;
            context.stopService(new Intent(context, AlarmService.class));
            AlarmPlayer.stopAlarm();
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
               // AlarmTimeoutRunnable cancels the same notification id, so both dismissal paths
               // clear it.
               notificationManager.cancel(7001);
            }

            Activity current = AlarmActivity.current;
            if (current != null) {
               current.finish();
            }

            return Unit.INSTANCE;
         default:
            return ((MainActivity) this.activity).getSharedPreferences("zion", Context.MODE_PRIVATE);
      }
   }
}
