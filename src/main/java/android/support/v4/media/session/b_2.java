package android.support.v4.media.session;

/** An extra controller's callback: P is told each new playback state. */
public interface b_2 {
    void P(PlaybackStateCompat state);
}
