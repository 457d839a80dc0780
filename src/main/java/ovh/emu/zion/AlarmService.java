/*
 * Foreground service that shows the ring notification AlarmReceiver leaves in ringNotification and
 * starts the alarm player. Destroying it stops the player and removes the notification.
 */
package ovh.emu.zion;

import app.callbacks.AlarmPlayer;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

public final class AlarmService extends Service {

    public static Notification ringNotification;

    @Override
    public final int onStartCommand(Intent intent, int intFlags, int intStart) {
        Notification notification = ringNotification;
        // Without a prepared notification the service cannot go foreground, so it stops at once
        // and asks not to be restarted.
        if (notification == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Id 7001 matches the id AlarmReceiver's fallback posts and its stop branch cancels.
        startForeground(7001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        Context applicationContext = getApplicationContext();
        AlarmPlayer.startAlarm(applicationContext);
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        AlarmPlayer.stopAlarm();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
