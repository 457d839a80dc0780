/*
 * Broadcast receiver that ignores the action and extras it receives and has AlarmSupport schedule
 * the stored alarms again.
 */
package ovh.emu.zion;

import app.alarm.AlarmSupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class AlarmBootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        AlarmSupport.rescheduleAlarms(context);
    }
}
