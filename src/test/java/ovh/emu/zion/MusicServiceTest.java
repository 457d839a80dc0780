/*
 * Checks the path of "music" messages from the portal page to MusicService and back. Each test
 * first connects a live portal through a local node. The page's bridge message then makes the app
 * send an Intent, which the test delivers to the service by hand through a ServiceController, the
 * way Android would. The service's MediaSessionCompat and notification are read through reflection
 * and shadows. Media-control calls go back through the platform session's binder stub and reach
 * the page as JavaScript events. The service keeps static state that close resets after each test.
 */
package ovh.emu.zion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Process;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.DatagramSocket;

import standin.AndroidKeyStore;
import standin.WebViewPage;

/** Music: the portal's "music" messages shown by MusicService, and Android's media controls sent back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebViewPage.Feature.class, WebViewPage.Compat.class}, instrumentedPackages = "androidx.webkit")
public class MusicServiceTest {
    // A data-URI cover image that every message carries; the test only checks that a bitmap comes
    // out of it.
    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    private DatagramSocket node;
    private ActivityController<MainActivity> app;
    private ServiceController<MusicService> service;
    // Raised on every start so that each onStartCommand gets a distinct start id.
    private int startId;

    @Before
    public void connect() throws Exception {
        node = Harness.node("127.0.0.1");
        Harness.noScreenLock();
        // The VPN consent was given on an earlier run.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        AndroidKeyStore.install();
        new ConfigStore(context).setConfig(Harness.config("127.0.0.1:" + node.getLocalPort()));
        app = Harness.start();
        WebView web = app.get().findViewById(R.id.web);
        // Messages reach the bridge only after the portal page has loaded, so setup waits for its
        // URL.
        Harness.waitFor(() -> "https://portal.example/".equals(shadowOf(web).getLastLoadedUrl()), 20_000);
    }

    @After
    public void close() {
        // A test that destroys the service itself sets the field back to null, so it is not
        // destroyed twice.
        if (service != null) service.destroy();
        node.close();
        // The service's statics outlive the test, as they outlive an activity in the app.
        MusicService.pendingState = null;
        MusicService.foregroundStarted = false;
    }

    @Test
    public void playingPausedStoppedShowsThenStopsTheService() throws Exception {
        // The message's position of 12.25 seconds should come out as 12_250 ms, and its duration
        // of 200.5 seconds as 200_500 ms.
        music("playing", 12.25);
        // The "playing" message makes the app start the service, and the test delivers that Intent
        // here.
        MusicService music = start(shadowOf(context).getNextStartedService());
        // What the service handed to its platform MediaSession (Robolectric's media server keeps none of it).
        MediaMetadata metadata = (MediaMetadata) ((MediaMetadataCompat) session(music, "mMetadata")).getMediaMetadata();
        assertEquals("Song", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Band", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals("Record", metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
        assertEquals(200_500, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertNotNull(metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
        assertState(music, PlaybackState.STATE_PLAYING, 12_250, 1f);
        // The foreground notification uses id 3, which the later steps look up directly.
        assertEquals(3, shadowOf(music).getLastForegroundNotificationId());
        Notification shown = notifications.getActiveNotifications()[0].getNotification();
        assertEquals("music", shown.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("music").getImportance());
        assertEquals("Song", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Artist and album are joined with a middle dot in the notification text.
        assertEquals("Band · Record", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Previous Pause Next", titles(shown));
        assertEquals(music.mediaSession.getSessionToken().getToken(), shown.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        // The notification can't be swiped away while the track is playing.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(MusicService.playing());

        music("paused", 30);
        start(shadowOf(context).getNextStartedService());
        // A pause reports a speed of 0 at the new position of 30 seconds.
        assertState(music, PlaybackState.STATE_PAUSED, 30_000, 0f);
        // Pausing leaves the foreground state, but notification 3 stays, now with Play in the
        // middle and no ongoing flag.
        assertTrue(shadowOf(music).isForegroundStopped());
        Notification paused = shadowOf(notifications).getNotification(3);
        assertEquals("Previous Play Next", titles(paused));
        assertFalse((paused.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertFalse(MusicService.playing());

        music("stopped", 30);
        // Once a service is running, "stopped" arrives as a stopService call.
        assertEquals(MusicService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        // Destroying the service here stands for Android acting on that stop; afterwards the
        // notification is gone and running is false.
        service.destroy();
        service = null;
        assertNull(shadowOf(notifications).getNotification(3));
        assertFalse(MusicService.running);
    }

    @Test
    public void aPauseWithNoServiceRunningStartsNone() throws Exception {
        // A pause with no service running starts nothing, yet a stop request is still sent.
        music("paused", 0);
        assertNull(shadowOf(context).getNextStartedService());
        assertNotNull(shadowOf(context).getNextStoppedService());
    }

    @Test
    public void aStopWhileTheStartIsPendingGoesToTheStartingServiceWhichStops() throws Exception {
        music("playing", 0);
        Intent playing = shadowOf(context).getNextStartedService();
        music("stopped", 0);
        // A stop that follows a pending start is sent as another start Intent carrying the "stop"
        // extra, not as stopService.
        Intent stopped = shadowOf(context).getNextStartedService();
        assertTrue(stopped.getBooleanExtra("stop", false));
        MusicService music = start(playing);
        // The service created for "playing" receives the stop Intent next and stops itself.
        start(stopped);
        assertTrue(shadowOf(music).isStoppedBySelf());
    }

    @Test
    public void seekAndNextFromTheSessionReachThePage() throws Exception {
        music("playing", 0);
        // The platform session's binder stub lets the test call the session the way the media
        // server would.
        MediaSession.CallbackStub session = server((MediaSession) start(shadowOf(context).getNextStartedService()).mediaSession.getMediaSession());
        WebView web = app.get().findViewById(R.id.web);

        // A seek to 90_500 ms reaches the page as 90.5 seconds.
        session.onSeekTo("com.android.systemui", Process.myPid(), Process.myUid(), 90_500);
        Harness.idle();
        assertEquals(event("{\"action\":\"seekto\",\"seconds\":90.5}"), shadowOf(web).getLastEvaluatedJavascript());
        session.onNext("com.android.systemui", Process.myPid(), Process.myUid());
        Harness.idle();
        // Actions that carry no position send seconds as null.
        assertEquals(event("{\"action\":\"next\",\"seconds\":null}"), shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void aButtonPressWithNoAppListeningStopsTheService() throws Exception {
        music("playing", 0);
        MusicService music = start(shadowOf(context).getNextStartedService());
        Notification shown = shadowOf(notifications).getNotification(3);
        // Once the activity is destroyed, no page is left to forward a button press to.
        app.pause().stop().destroy(); // Android reclaims the screen; the music plays on

        // The third notification action is Next; its saved Intent is delivered to the service the
        // way a tap would deliver it.
        start(shadowOf(shown.actions[2].actionIntent).getSavedIntent());
        assertTrue(shadowOf(music).isStoppedBySelf());
    }

    @Test
    public void backInTheAppWhileATrackPlaysThePageShowsItsMusicBar() throws Exception {
        music("playing", 0);
        start(shadowOf(context).getNextStartedService());
        WebView web = app.get().findViewById(R.id.web);
        app.pause().stop();
        app.start();
        // When the app comes back to the front while a track plays, it tells the page to show its
        // music bar.
        assertEquals("window.dispatchEvent(new CustomEvent('zion:music-show'))", shadowOf(web).getLastEvaluatedJavascript());
    }

    /** The portal page posting a "music" message to the ZionApp bridge. */
    private static void music(String state, double position) throws Exception {
        // Fails unless WebViewPage.post reports true for the message posted to the ZionApp bridge
        // from the portal origin.
        assertTrue(WebViewPage.post("ZionApp", "https://portal.example", true, new JSONObject()
                .put("type", "music").put("state", state).put("title", "Song").put("artist", "Band")
                .put("album", "Record").put("duration", 200.5).put("position", position).put("cover", PNG)
                .toString()));
    }

    /** Android starting the service for [intent]: created on the first start, then onStartCommand. */
    private MusicService start(Intent intent) {
        assertEquals(MusicService.class.getName(), intent.getComponent().getClassName());
        // The service is created only on the first start; later starts reuse the same controller,
        // as Android reuses a running service.
        if (service == null) service = Robolectric.buildService(MusicService.class, intent).create();
        service.withIntent(intent).startCommand(0, ++startId);
        return service.get();
    }

    private static void assertState(MusicService music, int state, long position, float speed) throws Exception {
        // Reads the platform PlaybackState stored in the compat session.
        PlaybackState playback = (PlaybackState) ((PlaybackStateCompat) session(music, "mPlaybackState")).getPlaybackState();
        assertEquals(state, playback.getState());
        assertEquals(position, playback.getPosition());
        assertEquals(speed, playback.getPlaybackSpeed(), 0f);
    }

    /** What the compat session last handed to its platform session. */
    private static Object session(MusicService music, String name) throws Exception {
        // The compat session keeps its implementation in the private mImpl field.
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        impl.setAccessible(true);
        Object session = impl.get(music.mediaSession);
        Class<?> api21 = session.getClass();
        while (!api21.getSimpleName().equals("MediaSessionImplApi21")) api21 = api21.getSuperclass();
        Field field = api21.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(session);
    }

    /** The session's binder that the media server calls when a controller (the notification shade, a car) acts. */
    private static MediaSession.CallbackStub server(MediaSession session) throws Exception {
        // mCbStub is MediaSession's private binder stub.
        Field stub = MediaSession.class.getDeclaredField("mCbStub");
        stub.setAccessible(true);
        return (MediaSession.CallbackStub) stub.get(session);
    }

    private static String titles(Notification notification) {
        StringBuilder titles = new StringBuilder();
        // Action titles are joined with single spaces, so Previous, Pause and Next give "Previous
        // Pause Next".
        for (Notification.Action action : notification.actions) titles.append(titles.length() > 0 ? " " : "").append(action.title);
        return titles.toString();
    }

    private static String event(String detail) {
        // The CustomEvent string expected in evaluateJavascript for each media-control action.
        return "window.dispatchEvent(new CustomEvent('zion:music', { detail: " + detail + " }))";
    }
}
