package android.support.v4.media.session;

import android.content.Context;
import android.media.session.MediaSession;

import java.util.ArrayList;

/** MediaSessionCompat under its short name, over Android's own MediaSession. */
public final class p_2 {
    /** The session implementation. */
    public final n_2 b;
    /** Active-state listeners; none are added. */
    public final ArrayList c = new ArrayList();

    public p_2(Context context) {
        this.b = new n_2(new MediaSession(context, "zion"));
    }
}
