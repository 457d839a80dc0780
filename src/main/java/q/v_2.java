package q;

import android.app.Notification;
import android.app.Service;

import androidx.core.app.ServiceCompat;

/** Service.startForeground with a foreground service type. */
public final class v_2 {
    public static void a(Service service, int id, Notification notification, int type) {
        ServiceCompat.startForeground(service, id, notification, type);
    }
}
