package Z;

import android.os.Bundle;

/** MediaMetadataCompat.Builder: b is the Bundle being filled. */
public final class h {
    public final Bundle b = new Bundle();

    public final void B(String key, String value) {
        this.b.putCharSequence(key, value);
    }
}
