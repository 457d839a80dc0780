package ovh.emu.zion

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import app.callbacks.ButtonFactory
import app.callbacks.LauncherNames

/** Shows the launcher icon that matches the kept rain reading (see [RainNotice]). */
object RainIcon {

    fun apply(activity: Activity) {
        val rain = activity.getSharedPreferences("zion", Context.MODE_PRIVATE)
            .getString(RainNotice.PREF_RAIN, null)
        val wanted = when (rain) {
            "today" -> "LauncherRainToday"
            "tomorrow" -> "LauncherRainTomorrow"
            else -> "LauncherDefault"
        }
        val packages = activity.packageManager
        val component = { name: Any? -> ComponentName(activity.packageName, "ovh.emu.zion.$name") }
        // Nothing is touched when the right alias is already the one shown.
        if (ButtonFactory(packages, component).invoke(wanted) == true) return
        for (name in LauncherNames.launchers) {
            // DONT_KILL_APP: the switch must not end the running app.
            packages.setComponentEnabledSetting(component(name),
                if (name == wanted) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP)
        }
    }
}
