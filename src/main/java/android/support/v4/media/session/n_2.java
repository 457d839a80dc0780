package android.support.v4.media.session;

import android.media.session.MediaSession;

/** The session implementation for the platform versions the app runs on. */
public final class n_2 extends m_2 {
    public n_2(MediaSession session) {
        super(session);
    }
}
