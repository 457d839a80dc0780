/*
 * Holds a fixed, read-only list of three launcher names built from a String array.
 */
package app.callbacks;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Launcher names. */
public abstract class LauncherNames {
    public static final List launchers = CollectionsKt.listOf(new String[]{
            "LauncherDefault",
            "LauncherRainToday",
            "LauncherRainTomorrow"
    });
}
