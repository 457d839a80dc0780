package app.callbacks;

import ovh.emu.zion.MusicService;

/** Media session transport callback. */
public final class MediaSessionCallback extends android.support.v4.media.session.j_2 {
    public final MusicService service;

    public MediaSessionCallback(MusicService service) {
        this.service = service;
    }

    @Override
    public final void a() {
        MusicService.dispatchAction(this.service, "pause");
    }

    @Override
    public final void b() {
        MusicService.dispatchAction(this.service, "play");
    }

    @Override
    public final void c(long pos) {
        // The position arrives in milliseconds and is sent in seconds; for example, 90500 becomes
        // 90.5.
        Double seconds = (double) pos / 1000.0;
        kotlin.jvm.functions.Function2<String, Double, kotlin.Unit> listener = MusicService.onAction;
        // When no command listener is registered, the seek is dropped.
        if (listener != null) {
            listener.invoke("seekto", seconds);
        }
    }

    @Override
    public final void d() {
        MusicService.dispatchAction(this.service, "next");
    }

    @Override
    public final void e() {
        MusicService.dispatchAction(this.service, "previous");
    }

    @Override
    public final void f() {
        // This sends the same "pause" action as a().
        MusicService.dispatchAction(this.service, "pause");
    }
}
