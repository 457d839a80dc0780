package android.support.v4.media.session;

import android.media.session.MediaSession;
import android.os.Handler;
import android.os.RemoteCallbackList;
import android.support.v4.media.MediaMetadataCompat;

/** The compat session's implementation: the platform session a, its token c, the last metadata g and state f. */
public class m_2 {
    public final MediaSession a;
    /** Holds this implementation for extra controller binders; cleared on release. */
    public final o_2 b = new o_2();
    public final MediaSession.Token c;
    /** Lock around broadcasts to e, the extra controller callbacks. */
    public final Object d = new Object();
    public final RemoteCallbackList e = new RemoteCallbackList();
    public PlaybackStateCompat f;
    public MediaMetadataCompat g;

    public m_2(MediaSession session) {
        this.a = session;
        this.c = session.getSessionToken();
        this.b.b.set(this);
    }

    /** setCallback: the platform session calls the callback on the handler's thread. */
    public final void d(j_2 callback, Handler handler) {
        this.a.setCallback(callback, handler);
    }
}
