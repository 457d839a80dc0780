package app.callbacks;

import java.util.List;

/** Launcher names. */
public abstract class LauncherNames {
    /**
     * The list is fixed at class load with exactly these three names, in this order.
     */
    public static final List launchers = m0.i_2.R(new String[]{
            "LauncherDefault",
            "LauncherRainToday",
            "LauncherRainTomorrow"
    });
}
