/*
 * Handles the alarm broadcasts by action string: snooze, ring and stop, with any other or missing
 * action ignored. Ring marks the stored pinned alarm as rung and builds a full-screen ongoing
 * notification on the alarm-ring channel. It passes that notification to AlarmService through a
 * static field and starts the service, or, if that start fails, posts the notification and starts
 * the player itself. Stop undoes both paths, since either could have run, and notification id 7001
 * ties ring, service and stop together.
 */
package ovh.emu.zion;

import app.alarm.AlarmSupport;
import app.callbacks.AlarmIntentFactory;
import app.callbacks.AlarmPlayer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AlarmReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");

        String alarmLabel = intent.getStringExtra("alarm_label");
        String alarmTime  = intent.getStringExtra("alarm_time");

        String intentAction = intent.getAction();
        if (intentAction == null) return;

        // Each case pairs a hash value with an equals check on the full action, so a different
        // string with the same hash returns without acting.
        switch (intentAction.hashCode()) {
            case -1497466202:
                if (intentAction.equals("ovh.emu.zion.ALARM_SNOOZE")) {
                    // Snooze passes the label and time extras exactly as received, either of which
                    // may be null.
                    AlarmSupport.snoozeAlarm(context, alarmLabel, alarmTime);
                    return;
                }
                return;
            case -50754832:
                if (intentAction.equals("ovh.emu.zion.ALARM_RING")) {

                    String idAlarm = intent.getStringExtra("alarm_id");
                    if (idAlarm != null) {
                        // Pinned alarms are stored as one JSON object string under "pinned", keyed
                        // by alarm id.
                        SharedPreferences alarmPrefs = context.getSharedPreferences("alarms", Context.MODE_PRIVATE);
                        JSONObject jsonData = null;
                        try {
                            jsonData = new JSONObject(alarmPrefs.getString("pinned", "{}"));
                        } catch (Throwable th) {
                            // unreadable stored data is replaced by an empty object
                        }

                        // After a failed parse the empty object has no entry for the id, so
                        // nothing is written back and the stored text stays as it was.
                        if (jsonData == null) jsonData = new JSONObject();

                        JSONObject pinnedAlarm = jsonData.optJSONObject(idAlarm);
                        if (pinnedAlarm != null) {
                            try {
                                pinnedAlarm.put("rang", true);
                            } catch (JSONException e) {
                                throw sneakyThrow(e);
                            }
                            // The whole object is written back so the other pinned alarms are
                            // kept; apply saves asynchronously.
                            alarmPrefs.edit().putString("pinned", jsonData.toString()).apply();
                        }
                    }

                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                    if (notificationManager != null) {
                        if (notificationManager.getNotificationChannel("alarms") != null) {
                            // An existing channel with id alarms is deleted on every ring, so only
                            // alarm-ring remains.
                            notificationManager.deleteNotificationChannel("alarms");
                        }
                        // Once a channel exists, the system keeps its sound, vibration and
                        // importance, so these settings take effect only when alarm-ring is first
                        // created.
                        if (notificationManager.getNotificationChannel("alarm-ring") == null) {
                            NotificationChannel ringChannel = new NotificationChannel("alarm-ring", "Alarms", NotificationManager.IMPORTANCE_HIGH);
                            ringChannel.setDescription("The Alarms app's alarms ringing");

                            // The channel itself plays no sound and does not vibrate; audio comes
                            // from the AlarmPlayer start, either in AlarmService or in the
                            // fallback below.
                            ringChannel.setSound(null, null);
                            ringChannel.enableVibration(false);
                            ringChannel.setBypassDnd(true);
                            ringChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                            notificationManager.createNotificationChannel(ringChannel);
                        }
                    }

                    if (notificationManager != null) {
                        // A blank label becomes null and then falls back to "Alarm".
                        alarmLabel = (alarmLabel == null || StringsKt.isBlank(alarmLabel)) ? null : alarmLabel;
                        if (alarmLabel == null) {
                            alarmLabel = "Alarm";
                        }

                        // A missing time shows the current local time instead, for example 07:05
                        // at five past seven.
                        String shownTime = alarmTime != null ? alarmTime : LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));

                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                        // receiver's context.
                        Intent ringScreen = new Intent(context, AlarmActivity.class).putExtra("alarm_id", idAlarm).putExtra("alarm_label", alarmLabel).putExtra("alarm_time", shownTime).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

                        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a
                        // later ring replaces the extras of an earlier one.
                        PendingIntent fullScreenPI = PendingIntent.getActivity(context, 1, ringScreen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                        AlarmIntentFactory alarmPIF = new AlarmIntentFactory(context, alarmLabel, shownTime, 0);

                        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context, "alarm-ring");
                        notifyBuilder.setSmallIcon(R.drawable.ic_notification);
                        notifyBuilder.setContentTitle(alarmLabel);
                        notifyBuilder.setContentText(shownTime);
                        notifyBuilder.setCategory(NotificationCompat.CATEGORY_ALARM);
                        notifyBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                        notifyBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                        notifyBuilder.setFullScreenIntent(fullScreenPI, true);

                        notifyBuilder.setContentIntent(fullScreenPI);
                        // Ongoing and not auto-cancelled: the notification stays until id 7001 is
                        // cancelled or the service removes its foreground notification.
                        notifyBuilder.setOngoing(true);
                        notifyBuilder.setAutoCancel(false);


                        notifyBuilder.addAction(0, "Snooze", (PendingIntent) alarmPIF.invoke("ovh.emu.zion.ALARM_SNOOZE", 2));
                        notifyBuilder.addAction(0, "Stop", (PendingIntent) alarmPIF.invoke("ovh.emu.zion.ALARM_STOP", 3));

                        Notification notification = notifyBuilder.build();

                        // Must be set before the service starts, because AlarmService reads this
                        // field in onStartCommand and stops itself when it is null.
                        AlarmService.ringNotification = notification;


                        try {
                            ContextCompat.startForegroundService(context, new Intent(context, AlarmService.class));
                        } catch (Exception e) {
                            Log.w("zion", "alarm service refused", e);
                            // When the foreground start is refused, the same notification is
                            // posted under id 7001 and the player starts here, so the stop branch
                            // clears it the same way.
                            notificationManager.notify(7001, notification);
                            Context applicationContext = context.getApplicationContext();
                            AlarmPlayer.startAlarm( applicationContext );
                        }
                    }
                    // Runs after the ring setup, and also when no notification manager was
                    // available.
                    AlarmSupport.rescheduleAlarms(context);
                    return;
                }
                return;
            case -50714430:
                if (intentAction.equals("ovh.emu.zion.ALARM_STOP")) {
                    // Stopping the service stops its player and removes its foreground
                    // notification; the next two steps cover the fallback path, where no service
                    // ran.
                    context.stopService(new Intent(context, AlarmService.class));

                    AlarmPlayer.stopAlarm();

                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                    if (notificationManager != null) notificationManager.cancel(7001);

                    Activity activity = AlarmActivity.current;
                    // Closes the alarm screen if one is showing.
                    if (activity != null) activity.finish();
                    return;
                }
                return;
            default:
                return;
        }
    }

    // rethrows a checked exception unchanged without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original exception is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
