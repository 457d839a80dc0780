package k;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;

/** AppCompat's ResourceManagerInternal. */
public final class J0 {
    private static final J0 INSTANCE = new J0();

    public static J0 b() {
        return INSTANCE;
    }

    public Drawable c(Context context, int id) {
        return ResourceManagerInternal.get().getDrawable(context, id);
    }
}
