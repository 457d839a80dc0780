/*
 * Turns media session transport commands into string actions for MusicService. Pause, play, stop,
 * next and previous go through MusicService.dispatchAction with the service. Seeking skips that
 * and calls the static onAction listener directly.
 */
package app.callbacks;

import android.support.v4.media.session.MediaSessionCompat;

import ovh.emu.zion.MusicService;

/** Media session transport callback. */
public final class MediaSessionCallback extends MediaSessionCompat.Callback {
    public final MusicService service;

    public MediaSessionCallback(MusicService service) {
        this.service = service;
    }

    @Override
    public final void onPause() {
        MusicService.dispatchAction(this.service, "pause");
    }

    @Override
    public final void onPlay() {
        MusicService.dispatchAction(this.service, "play");
    }

    @Override
    public final void onSeekTo(long pos) {
        // Session positions arrive in milliseconds, so 90500 becomes 90.5 seconds.
        Double seconds = (double) pos / 1000.0;
        kotlin.jvm.functions.Function2<String, Double, kotlin.Unit> listener = MusicService.onAction;
        // If no listener is registered, the seek is dropped silently.
        if (listener != null) {
            listener.invoke("seekto", seconds);
        }
    }

    @Override
    public final void onSkipToNext() {
        MusicService.dispatchAction(this.service, "next");
    }

    @Override
    public final void onSkipToPrevious() {
        MusicService.dispatchAction(this.service, "previous");
    }

    @Override
    public final void onStop() {
        // This sends the same "pause" action as onPause().
        MusicService.dispatchAction(this.service, "pause");
    }
}
