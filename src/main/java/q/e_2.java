package q;

import android.app.AppOpsManager;
import android.content.Context;

/** AppOpsManagerCompat's API 29 calls. */
public final class e_2 {
    public static AppOpsManager c(Context context) {
        return context.getSystemService(AppOpsManager.class);
    }

    public static int a(AppOpsManager appOps, String op, int uid, String packageName) {
        return appOps.checkOpNoThrow(op, uid, packageName);
    }

    public static String b(Context context) {
        return context.getOpPackageName();
    }
}
