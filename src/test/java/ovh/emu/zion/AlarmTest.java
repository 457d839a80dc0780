package ovh.emu.zion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContextWrapper;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.alarm.AlarmSupport;
import app.callbacks.AlarmPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Alarms: the stored list scheduled, rung, shown, snoozed, stopped and timed out. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = context.getSystemService(AlarmManager.class);
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    private final Vibrator vibrator = context.getSystemService(VibratorManager.class).getDefaultVibrator();

    @Before
    public void setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The phone is locked when an alarm rings.
        shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // The device's alarm sound, which Robolectric's MediaPlayer can only play when told about it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    @After
    public void tearDown() {
        // These statics outlive a test, as they outlive a screen in the app.
        AlarmPlayer.stopAlarm();
        AlarmActivity.current = null;
        AlarmService.ringNotification = null;
    }

    // --- schedule and boot

    @Test
    public void bootSchedulesEachEnabledAlarmAsAnAlarmClockThatRings() throws Exception {
        LocalDateTime now = LocalDateTime.now();
        LocalTime soon = now.toLocalTime().plusHours(2).truncatedTo(ChronoUnit.MINUTES);
        LocalDate dated = now.toLocalDate().plusDays(3);
        LocalDate weekly = now.toLocalDate().plusDays(2);
        store(new JSONArray()
                .put(alarm("once", "Once", hhmm(soon)))
                .put(alarm("dated", "Dated", "09:15").put("date", dated.toString()))
                .put(alarm("weekly", "Weekly", "06:00").put("days", new JSONArray().put(weekly.getDayOfWeek().getValue() - 1)))
                .put(alarm("off", "Off", "08:00").put("enabled", false))
                .put(alarm("past", "Past", "08:00").put("date", "2020-01-01")));

        boot();

        LocalDateTime once = now.toLocalDate().atTime(soon);
        assertEquals(millis(once.isAfter(now) ? once : once.plusDays(1)), scheduled("once").getTriggerAtMs());
        assertEquals(millis(dated.atTime(9, 15)), scheduled("dated").getTriggerAtMs());
        assertEquals(millis(weekly.atTime(6, 0)), scheduled("weekly").getTriggerAtMs());
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
        ScheduledAlarm ring = scheduled("once");
        assertEquals(AlarmManager.RTC_WAKEUP, ring.getType());
        assertNotNull(ring.getAlarmClockInfo());
        Intent sent = shadowOf(ring.operation).getSavedIntent();
        assertEquals("ovh.emu.zion.ALARM_RING", sent.getAction());
        assertEquals(new ComponentName(context, AlarmReceiver.class), sent.getComponent());
        assertEquals("Once", sent.getStringExtra("alarm_label"));
        assertEquals(Set.of(code("once"), code("dated"), code("weekly")), stored("scheduled"));

        // A new list replaces the alarms scheduled before.
        store(new JSONArray().put(alarm("dated", "Dated", "09:15").put("date", dated.toString())));
        boot();
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(Set.of(code("dated")), stored("scheduled"));
    }

    @Test
    public void withoutExactAlarmPermissionNothingIsScheduled() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        store(new JSONArray().put(alarm("once", "Once", "07:30")));
        boot();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(stored("scheduled").isEmpty());
    }

    // --- ring

    @Test
    public void ringShowsTheAlarmInTheForegroundServiceAndSnoozeRingsAgain() throws Exception {
        store(new JSONArray().put(alarm("once", "Wake", "07:30")));
        context.getSharedPreferences("alarms", 0).edit().putString("pinned", "{\"once\":{\"rang\":false}}").apply();
        notifications.createNotificationChannel(new NotificationChannel("alarms", "Old", NotificationManager.IMPORTANCE_HIGH));
        boot();

        shadowOf(alarms).fireAlarm(scheduled("once"));
        idle();

        assertTrue(new JSONObject(context.getSharedPreferences("alarms", 0).getString("pinned", "")).getJSONObject("once").getBoolean("rang"));
        assertNull(notifications.getNotificationChannel("alarms"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("alarm-ring").getImportance());
        Intent start = shadowOf(context).getNextStartedService();
        assertEquals(new ComponentName(context, AlarmService.class), start.getComponent());
        AlarmService service = Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1).get();

        assertEquals(7001, shadowOf(service).getLastForegroundNotificationId());
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("alarm-ring", shown.getChannelId());
        assertEquals("Wake", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("07:30", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.CATEGORY_ALARM, shown.category);
        Intent screen = shadowOf(shown.fullScreenIntent).getSavedIntent();
        assertEquals(new ComponentName(context, AlarmActivity.class), screen.getComponent());
        assertEquals("Wake", screen.getStringExtra("alarm_label"));
        assertEquals("Snooze", shown.actions[0].title.toString());
        assertEquals("Stop", shown.actions[1].title.toString());
        assertTrue(AlarmPlayer.player.isPlaying());
        assertTrue(AlarmPlayer.player.isLooping());
        assertTrue(shadowOf(vibrator).isVibrating());

        // The notification's Snooze action: silence now, the same alarm again in nine minutes.
        long before = System.currentTimeMillis();
        shown.actions[0].actionIntent.send();
        idle();
        assertEquals(new ComponentName(context, AlarmService.class), shadowOf(context).getNextStoppedService().getComponent());
        assertNull(AlarmPlayer.player);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertSnoozed(before, "Wake", "07:30");
    }

    @Test
    public void ringWithoutServicePostsTheNotificationItselfAndStopEndsIt() throws Exception {
        Intent ring = new Intent(context, AlarmReceiver.class).setAction("ovh.emu.zion.ALARM_RING");
        // A device that refuses to start the foreground service.
        ContextWrapper refusing = new ContextWrapper(context) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("not allowed");
            }
        };
        new AlarmReceiver().onReceive(refusing, ring);

        Notification posted = shadowOf(notifications).getNotification(7001);
        assertEquals("Alarm", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("\\d\\d:\\d\\d"));
        assertTrue(AlarmPlayer.player.isPlaying());

        posted.actions[1].actionIntent.send();
        idle();
        assertNull(shadowOf(notifications).getNotification(7001));
        assertNull(AlarmPlayer.player);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    // --- the alarm screen

    @Test
    public void alarmScreenShowsTheAlarmOverTheLockScreenAndStopEndsIt() {
        ActivityController<AlarmActivity> screen = Robolectric.buildActivity(AlarmActivity.class, screenIntent("Wake", "07:30")).setup();
        AlarmActivity activity = screen.get();
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
        assertEquals("07:30", text(activity, 0));
        assertEquals("Wake", text(activity, 1));
        assertEquals("Snooze 9 min", text(activity, 2));

        // A new alarm while the screen shows brings the new one.
        Intent later = screenIntent("Later", "08:00");
        screen.newIntent(later);
        // Android relaunches an activity with the intent it last set; Robolectric's recreate()
        // reuses the controller's launch intent, so that intent is pointed at the new one.
        ReflectionHelpers.setField(screen, "intent", later);
        idle();
        assertTrue(activity.isDestroyed());
        assertEquals("Later", text(AlarmActivity.current, 1));

        AlarmPlayer.startAlarm(context);
        AlarmActivity shown = AlarmActivity.current;
        assertEquals("Stop", text(shown, 3));
        button(shown, 3).performClick();
        assertTrue(shown.isFinishing());
        assertEquals(new ComponentName(context, AlarmService.class), shadowOf(context).getNextStoppedService().getComponent());
        assertNull(AlarmPlayer.player);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void snoozeButtonClosesTheScreenAndRingsAgainInNineMinutes() {
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, screenIntent("Wake", "07:30")).setup().get();
        AlarmPlayer.startAlarm(context);
        long before = System.currentTimeMillis();
        button(activity, 2).performClick();
        assertTrue(activity.isFinishing());
        assertNull(AlarmPlayer.player);
        assertSnoozed(before, "Wake", "07:30");
    }

    // --- timeout

    @Test
    public void tenMinutesOfRingingStopEverything() {
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, screenIntent("Wake", "07:30")).setup().get();
        AlarmPlayer.startAlarm(context);
        shadowOf(Looper.getMainLooper()).idleFor(9, TimeUnit.MINUTES);
        assertTrue(AlarmPlayer.player.isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
        assertNull(AlarmPlayer.player);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(activity.isFinishing());
        assertEquals(new ComponentName(context, AlarmService.class), shadowOf(context).getNextStoppedService().getComponent());
    }

    // --- nextAlarmTime's rules

    @Test
    public void nextAlarmTimeRules() throws Exception {
        LocalDateTime mondayNine = LocalDateTime.of(2026, 12, 14, 9, 0); // a Monday
        // A one-shot whose time has passed today rings tomorrow; one still to come rings today.
        assertEquals(LocalDateTime.of(2026, 12, 15, 7, 0), AlarmSupport.nextAlarmTime(alarm("a", "", "07:00"), mondayNine));
        assertEquals(LocalDateTime.of(2026, 12, 14, 10, 0), AlarmSupport.nextAlarmTime(alarm("a", "", "10:00"), mondayNine));
        // A dated alarm rings on its date, and never once past.
        assertEquals(LocalDateTime.of(2026, 12, 20, 7, 0), AlarmSupport.nextAlarmTime(alarm("a", "", "07:00").put("date", "2026-12-20"), mondayNine));
        assertNull(AlarmSupport.nextAlarmTime(alarm("a", "", "07:00").put("date", "2026-12-14"), mondayNine));
        // Week days run 0 = Monday .. 6 = Sunday; today's passed time wraps to next week.
        assertEquals(LocalDateTime.of(2026, 12, 21, 7, 0), AlarmSupport.nextAlarmTime(alarm("a", "", "07:00").put("days", new JSONArray().put(0)), mondayNine));
        assertEquals(LocalDateTime.of(2026, 12, 20, 7, 0), AlarmSupport.nextAlarmTime(alarm("a", "", "07:00").put("days", new JSONArray().put(6).put(0)), mondayNine));
        // A time not in HH:mm form is never scheduled.
        assertNull(AlarmSupport.nextAlarmTime(alarm("a", "", "7:5"), mondayNine));
        assertNull(AlarmSupport.nextAlarmTime(alarm("a", "", "25:00"), mondayNine));
        assertNull(AlarmSupport.nextAlarmTime(new JSONObject(), mondayNine));
    }

    // --- helpers

    private static JSONObject alarm(String id, String label, String time) throws Exception {
        return new JSONObject().put("id", id).put("label", label).put("time", time);
    }

    private void store(JSONArray list) {
        context.getSharedPreferences("alarms", 0).edit().putString("list", list.toString()).apply();
    }

    private Set<String> stored(String key) {
        return new HashSet<>(context.getSharedPreferences("alarms", 0).getStringSet(key, Set.of()));
    }

    /** BOOT_COMPLETED as Android sends it after a restart. */
    private void boot() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    private ScheduledAlarm scheduled(String id) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (id.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("alarm_id"))) return alarm;
        }
        throw new AssertionError("no alarm " + id);
    }

    private void assertSnoozed(long before, String label, String time) {
        ScheduledAlarm snooze = scheduled("snooze");
        assertTrue(snooze.getTriggerAtMs() >= before + 540_000 && snooze.getTriggerAtMs() <= System.currentTimeMillis() + 540_000);
        Intent sent = shadowOf(snooze.operation).getSavedIntent();
        assertEquals("ovh.emu.zion.ALARM_RING", sent.getAction());
        assertEquals(label, sent.getStringExtra("alarm_label"));
        assertEquals(time, sent.getStringExtra("alarm_time"));
    }

    private static String code(String id) {
        return String.valueOf(id.hashCode());
    }

    private static long millis(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static String hhmm(LocalTime time) {
        return String.format("%02d:%02d", time.getHour(), time.getMinute());
    }

    private Intent screenIntent(String label, String time) {
        return new Intent(context, AlarmActivity.class).putExtra("alarm_label", label).putExtra("alarm_time", time);
    }

    /** The alarm screen's views in order: time, label, Snooze, Stop. */
    private static TextView view(AlarmActivity activity, int index) {
        return (TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    private static String text(AlarmActivity activity, int index) {
        return view(activity, index).getText().toString();
    }

    private static Button button(AlarmActivity activity, int index) {
        return (Button) view(activity, index);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
