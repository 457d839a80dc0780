package android.support.v4.media.session;

import android.media.session.MediaSession;

/** MediaSessionCompat.Callback: the platform session's transport calls reach a() to f(). */
public abstract class j_2 extends MediaSession.Callback {
    /** Pause. */
    public abstract void a();

    /** Play. */
    public abstract void b();

    /** Seek to a position in milliseconds. */
    public abstract void c(long pos);

    /** Skip to next. */
    public abstract void d();

    /** Skip to previous. */
    public abstract void e();

    /** Stop. */
    public abstract void f();

    @Override
    public final void onPause() {
        a();
    }

    @Override
    public final void onPlay() {
        b();
    }

    @Override
    public final void onSeekTo(long pos) {
        c(pos);
    }

    @Override
    public final void onSkipToNext() {
        d();
    }

    @Override
    public final void onSkipToPrevious() {
        e();
    }

    @Override
    public final void onStop() {
        f();
    }
}
