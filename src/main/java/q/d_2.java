package q;

import android.app.AppOpsManager;
import android.content.Context;

import androidx.core.app.AppOpsManagerCompat;

/** AppOpsManagerCompat. */
public final class d_2 {
    public static String d(String permission) {
        return AppOpsManagerCompat.permissionToOp(permission);
    }

    public static <T> T a(Context context, Class<T> service) {
        return context.getSystemService(service);
    }

    public static int c(AppOpsManager appOps, String op, String packageName) {
        return appOps.noteProxyOpNoThrow(op, packageName);
    }
}
