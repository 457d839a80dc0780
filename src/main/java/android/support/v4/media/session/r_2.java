package android.support.v4.media.session;

import android.media.session.PlaybackState;
import android.os.Bundle;

/** PlaybackState.Builder.setExtras. */
public final class r_2 {
    public static void b(PlaybackState.Builder builder, Bundle extras) {
        builder.setExtras(extras);
    }
}
