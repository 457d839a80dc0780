package Z;

import androidx.webkit.internal.ApiFeature;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * androidx.webkit's ApiFeature: a is its public name, c its kind (2: the WebView alone decides,
 * through a()); d holds every feature made.
 */
public final class b_2 implements c_2 {
    public static final Set<c_2> d = new LinkedHashSet<>();
    public final String a;
    public final int c = 2;
    private final ApiFeature feature;

    public b_2(ApiFeature feature) {
        this.feature = feature;
        this.a = feature.getPublicFeatureName();
        d.add(this);
    }

    public boolean a() {
        return feature.isSupported();
    }
}
