package ovh.emu.zion;

import app.alarm.AlarmSupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import v0.c_2;

public final class AlarmBootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any broadcast delivered here reschedules every stored alarm; the intent's action is not
        // checked.
        c_2.e("context", context);
        c_2.e("intent", intent);
        AlarmSupport.rescheduleAlarms(context);
    }
}
