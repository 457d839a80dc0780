package android.support.v4.media;

import android.media.MediaMetadata;
import android.os.Bundle;
import android.os.Parcel;

import n.k_2;

/** Track metadata in a Bundle; b caches the platform MediaMetadata read back from it. */
public final class MediaMetadataCompat {
    /** The value type of metadata keys: 0 long, 2 bitmap. */
    public static final k_2 c = new k_2();

    static {
        c.put("android.media.metadata.DURATION", 0);
        c.put("android.media.metadata.ALBUM_ART", 2);
    }

    public final Bundle a;
    public MediaMetadata b;

    public MediaMetadataCompat(Bundle bundle) {
        this.a = new Bundle(bundle);
    }

    /** Written as the platform MediaMetadata reads itself: the bundle, then the bitmap size limit (none). */
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(this.a);
        dest.writeInt(Integer.MAX_VALUE);
    }
}
