package Z;

import androidx.webkit.internal.ApiFeature;

/** androidx.webkit's WebViewFeatureInternal: reading a makes every feature. */
public final class j_2 {
    public static final b_2 a = makeAll();

    private static b_2 makeAll() {
        b_2 last = null;
        for (ApiFeature feature : ApiFeature.values()) last = new b_2(feature);
        return last;
    }
}
