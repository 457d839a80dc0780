/*
 * Drives MainActivity under Robolectric by posting JSON messages to the ZionApp bridge, as the
 * portal page would, and then checks what the app leaves in NotificationManager and the package
 * manager. Rain messages use notification id 2 on the "weather" channel. They also choose one of
 * three launcher aliases, which is switched only when the activity stops. Unread-count messages
 * use notification id 1 and set its number for the launcher badge. The permission tests follow
 * POST_NOTIFICATIONS through four cases: missing, asked once (remembered as askedNotifications in
 * the "zion" preferences), denied, and granted later.
 */
package ovh.emu.zion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import standin.WebViewPage;

/** The portal's rain reading (notification and launcher icon) and its unread count (badge). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebViewPage.Feature.class, WebViewPage.Compat.class}, instrumentedPackages = "androidx.webkit")
public class RainAndBadgeTest {
    // The order matters: aliases() returns the states in this order, so index 0 is the default
    // icon, 1 is rain today and 2 is rain tomorrow.
    private static final String[] ALIASES = {"LauncherDefault", "LauncherRainToday", "LauncherRainTomorrow"};
    // DEFAULT means nobody has called setComponentEnabledSetting for that alias. This lets a test
    // tell "never touched" apart from an alias that was explicitly switched on.
    private static final int UNTOUCHED = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
    private static final int ON = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    private static final int OFF = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

    @Before
    public void noLockEnrolled() {
        Harness.noScreenLock();
    }

    @Test
    public void rainTodayAndTomorrowPostTheWeatherNoticeAndNoneRemovesIt() {
        MainActivity activity = Harness.start().get();
        // Without POST_NOTIFICATIONS, a rain message posts nothing and, unlike an unread count,
        // requests no permission either.
        portal("{\"type\":\"rain\",\"rain\":\"today\",\"mm\":0.4}");
        assertNull("no permission: nothing posted", manager().getNotification(2));
        assertNull("and nothing asked", shadowOf(activity).getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        portal("{\"type\":\"rain\",\"rain\":\"today\",\"mm\":0.4}");
        Notification today = manager().getNotification(2);
        assertEquals("weather", today.getChannelId());
        assertEquals("Rain today · 0.4 mm", today.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open zion's Weather for the hours", today.extras.getString(Notification.EXTRA_TEXT));
        // The colour differs between the today and tomorrow notices (compare with the tomorrow
        // assertion below), so each kind of reading gets its own tint.
        assertEquals(-11688961, today.color);
        assertEquals(new ComponentName(activity, MainActivity.class),
                shadowOf(today.contentIntent).getSavedIntent().getComponent());
        NotificationChannel channel = notifications().getNotificationChannel("weather");
        assertEquals("Rain", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        // The channel has low importance and no badge, so the rain notice never adds to the
        // launcher badge that the unread count drives.
        assertFalse(channel.canShowBadge());

        portal("{\"type\":\"rain\",\"rain\":\"tomorrow\",\"mm\":3.6}");
        Notification tomorrow = manager().getNotification(2);
        // The title rounds 3.6 to a whole "4 mm" but keeps 0.4 as "0.4 mm". Posting again under id
        // 2 replaces the today notice instead of adding a second one.
        assertEquals("Rain tomorrow · 4 mm", tomorrow.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(-5665793, tomorrow.color);

        // A null rain value cancels notice 2. The icon test below uses "none" instead, which
        // selects the default alias.
        portal("{\"type\":\"rain\",\"rain\":null}");
        assertNull(manager().getNotification(2));
    }

    @Test
    public void theLauncherIconFollowsTheRainWhenTheAppLeavesTheForeground() {
        ActivityController<MainActivity> app = Harness.start();
        // At the start the default icon is already the one shown: nothing is touched.
        assertArrayEquals(new int[] {UNTOUCHED, UNTOUCHED, UNTOUCHED}, aliases());

        portal("{\"type\":\"rain\",\"rain\":\"today\",\"mm\":0.4}");
        // While the activity is in the foreground, a rain message leaves the aliases alone. The
        // switch waits until pause and stop.
        assertArrayEquals(new int[] {UNTOUCHED, UNTOUCHED, UNTOUCHED}, aliases());
        app.pause().stop();
        // After the stop, exactly one alias is enabled and the other two are explicitly disabled,
        // not left at DEFAULT.
        assertArrayEquals(new int[] {OFF, ON, OFF}, aliases());

        // The activity is brought back to the foreground before each new message, so every switch
        // is again deferred to the next stop.
        app.restart().resume();
        portal("{\"type\":\"rain\",\"rain\":\"tomorrow\",\"mm\":3.6}");
        app.pause().stop();
        assertArrayEquals(new int[] {OFF, OFF, ON}, aliases());

        app.restart().resume();
        portal("{\"type\":\"rain\",\"rain\":\"none\"}");
        app.pause().stop();
        assertArrayEquals(new int[] {ON, OFF, OFF}, aliases());
        // Switching launcher aliases must not finish the running activity.
        assertFalse(app.get().isFinishing());
    }

    @Test
    public void unreadCountsSetAndClearTheBadge() {
        // The permission is granted up front, so the first count is posted at once without a
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Harness.start();
        portal("{\"type\":\"unread-count\",\"count\":3}");
        Notification badge = manager().getNotification(1);
        assertEquals(3, badge.number);
        assertEquals("3 unread conversations", badge.extras.getString(Notification.EXTRA_TITLE));
        // The badge notice goes to a channel that may show a badge, unlike the weather channel.
        assertTrue(notifications().getNotificationChannel(badge.getChannelId()).canShowBadge());

        // A negative count is treated like zero: the badge notice is cancelled. The 3 followed by
        // 0 shows that zero also clears a posted count.
        portal("{\"type\":\"unread-count\",\"count\":-2}");
        assertNull(manager().getNotification(1));
        portal("{\"type\":\"unread-count\",\"count\":3}");
        portal("{\"type\":\"unread-count\",\"count\":0}");
        assertNull(manager().getNotification(1));
    }

    @Test
    public void withoutPermissionTheFirstCountAsksOnceAndAGrantPostsTheLatestCount() {
        MainActivity activity = Harness.start().get();
        // Without permission, the first unread count requests POST_NOTIFICATIONS and stores
        // askedNotifications=true in the "zion" preferences before anything is posted.
        portal("{\"type\":\"unread-count\",\"count\":3}");
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        assertTrue(prefs().getBoolean("askedNotifications", false));
        assertNull(manager().getNotification(1));

        portal("{\"type\":\"unread-count\",\"count\":7}");
        // assertSame holds because no second request object was created: a count that arrives
        // while the request is pending does not ask again.
        assertSame("asked once", asked, shadowOf(activity).getLastRequestedPermission());
        assertNull(manager().getNotification(1));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Feeds the result back as the system would. After idling, the latest count (7, not the
        // first 3) is posted, so the app keeps only the newest pending count.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Harness.idle();
        assertEquals(7, manager().getNotification(1).number);
    }

    @Test
    public void aDenialIsNotAskedAgainAndALaterGrantLetsTheNextCountThrough() {
        MainActivity activity = Harness.start().get();
        portal("{\"type\":\"unread-count\",\"count\":3}");
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // A denial posts nothing. The stored flag still blocks any later request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        Harness.idle();
        assertNull(manager().getNotification(1));

        // The app starts again later: the stored flag keeps it from asking a second time.
        MainActivity again = Harness.start().get();
        portal("{\"type\":\"unread-count\",\"count\":4}");
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertNull(manager().getNotification(1));

        // Granted in the system settings: the next count shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once the permission is granted outside the app, the next count posts without a new
        // request, so the check runs for each message.
        portal("{\"type\":\"unread-count\",\"count\":5}");
        assertEquals(5, manager().getNotification(1).number);
    }

    /** The portal page posts [message] to the ZionApp bridge. */
    private static void portal(String message) {
        // Harness.idle runs the app's handling on the main looper before the caller asserts.
        assertTrue(WebViewPage.post("ZionApp", "https://portal.example", true, message));
        Harness.idle();
    }

    /** Enabled states of LauncherDefault, LauncherRainToday and LauncherRainTomorrow. */
    private static int[] aliases() {
        int[] states = new int[ALIASES.length];
        for (int i = 0; i < ALIASES.length; i++) states[i] = state(ALIASES[i]);
        return states;
    }

    private static int state(String alias) {
        Context context = RuntimeEnvironment.getApplication();
        // Each alias is looked up as a component in the app's package, under the class name
        // ovh.emu.zion plus the alias.
        return context.getPackageManager().getComponentEnabledSetting(
                new ComponentName(context.getPackageName(), "ovh.emu.zion." + alias));
    }

    private static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    // Robolectric's shadow exposes posted notifications by id, which getNotification(1) and
    // getNotification(2) rely on.
    private static org.robolectric.shadows.ShadowNotificationManager manager() {
        return shadowOf(notifications());
    }

    private static android.content.SharedPreferences prefs() {
        // This is the same preferences file the app writes askedNotifications to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("zion", Context.MODE_PRIVATE);
    }
}
