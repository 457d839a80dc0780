package q;

import android.app.Service;

import androidx.core.app.ServiceCompat;

/** Service.stopForeground with flags (1 remove the notification, 2 detach it). */
public final class t_2 {
    public static void a(Service service, int flags) {
        ServiceCompat.stopForeground(service, flags);
    }
}
