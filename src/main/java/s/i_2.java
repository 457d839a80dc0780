package s;

import android.content.res.ColorStateList;
import android.content.res.Resources;

/** The framework's own colour state list lookup. */
public final class i_2 {
    public static ColorStateList b(Resources res, int id, Resources.Theme theme) {
        return res.getColorStateList(id, theme);
    }
}
