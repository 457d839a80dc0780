package app.alarm;

import android.content.res.Resources;

import java.util.Objects;

/** ResourcesCompat's colour state list cache key (package-private there): the resources and theme. */
public final class ColorStateListCacheKey {
    public final Resources resources;
    public final Resources.Theme theme;

    public ColorStateListCacheKey(Resources res, Resources.Theme theme) {
        this.resources = res;
        this.theme = theme;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ColorStateListCacheKey && resources.equals(((ColorStateListCacheKey) other).resources)
                && Objects.equals(theme, ((ColorStateListCacheKey) other).theme);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resources, theme);
    }
}
