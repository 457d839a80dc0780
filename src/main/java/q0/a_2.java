package q0;

import android.os.Build;

/** The Android API level Kotlin's platform helpers read. */
public final class a_2 {
    public static final Integer a = Build.VERSION.SDK_INT;
}
