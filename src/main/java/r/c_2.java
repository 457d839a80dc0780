package r;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/** ContextCompat.startForegroundService. */
public final class c_2 {
    public static void b(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }
}
