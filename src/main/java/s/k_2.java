package s;

import android.content.res.Resources;

import java.util.Objects;

/** The colour state list cache key: resources a and theme b. */
public final class k_2 {
    public final Resources a;
    public final Resources.Theme b;

    public k_2(Resources res, Resources.Theme theme) {
        this.a = res;
        this.b = theme;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof k_2 && a.equals(((k_2) other).a) && Objects.equals(b, ((k_2) other).b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b);
    }
}
