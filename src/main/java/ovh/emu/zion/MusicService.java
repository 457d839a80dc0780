/*
 * Mirrors the portal's music player into an Android media session and a media notification. The
 * static update method stores each state message in pendingState and decides whether to start,
 * refresh or stop the service. onStartCommand then parses the state, sets session metadata and
 * playback state, and posts the notification, in the foreground only while playing. Notification
 * buttons send MUSIC intents back to this service, which passes the action name to the onAction
 * listener. The running and foregroundStarted flags keep update from starting a second foreground
 * start, or stopping a service that has not yet been created.
 */
package ovh.emu.zion;

import app.callbacks.MediaSessionCallback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class MusicService extends Service {

    /**
     * Receives action names from the notification buttons; while it is null, a MUSIC intent just
     * stops the service.
     */
    public static volatile Function2<String, Double, Unit> onAction;

    /**
     * Newest state from update; onStartCommand falls back to it when the intent carries no
     * readable state, and playing reads it.
     */
    public static JSONObject pendingState;

    // started: the app is on screen (appStarted/appStopped); running: from onCreate to onDestroy;
    // foregroundStarted: a foreground start is pending, until onCreate.
    public static volatile boolean started;
    public static volatile boolean running;
    public static volatile boolean foregroundStarted;

    /**
     * Created in onCreate; each later access treats null as an uninitialized property and throws.
     */
    public MediaSessionCompat mediaSession;

    public Bitmap cover_bitmap;
    /**
     * Cover string last seen, kept so the bitmap is decoded again only when the cover value
     * changes; it starts null, so the first state always decodes.
     */
    public String cover_url;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        MusicService.running = true;
        // Clearing foregroundStarted here ends the pending-start window that update checks.
        MusicService.foregroundStarted = false;
        MediaSessionCompat mediaSession = new MediaSessionCompat(this, "zion");
        MediaSessionCallback callback = new MediaSessionCallback(this);
        // The Handler binds to the looper of the thread running onCreate, so session callbacks are
        // delivered on that thread.
        Handler handler = new Handler();
        mediaSession.setCallback(callback, handler);
        // The same request code 3 and the same intent are used again for the notification's
        // content intent, so both refer to one PendingIntent.
        PendingIntent activity = PendingIntent.getActivity(this, 3, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        mediaSession.setSessionActivity(activity);
        mediaSession.setActive(true);
        this.mediaSession = mediaSession;
    }

    @Override
    public final void onDestroy() {
        // Cleared first so that playing and update see the service as gone.
        MusicService.running = false;
        MediaSessionCompat session = this.mediaSession;
        if (session == null) {
            Intrinsics.throwUninitializedPropertyAccessException("session");
            throw null;
        }
        session.setActive(false);
        session.release();
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            // Removes a paused notification that was posted with notify after being detached;
            // stopping the foreground state would not take it away.
            notificationManager.cancel(3);
        }
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int intFlags, int intStart) {
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "ovh.emu.zion.MUSIC")) {
            if (MusicService.onAction == null) {
                stopSelf();
                return START_NOT_STICKY;
            }

            // A MUSIC intent only forwards its action and leaves the session and notification
            // unchanged.
            String action = intent.getStringExtra("action");
            if (action != null) {
                dispatchAction(this, action);
            }
            return START_NOT_STICKY;
        }

        JSONObject parsedState;
        if (intent != null) {
            String stringExtra = intent.getStringExtra("state");
            if (stringExtra != null) {
                Object o = null;
                try {
                    o = new JSONObject(stringExtra);
                } catch (Throwable th) {
                    // malformed state falls back to the last known one
                }

                parsedState = (JSONObject) o;
                if (parsedState == null) {
                    parsedState = MusicService.pendingState;
                }
            } else {
                parsedState = MusicService.pendingState;
            }
        } else {
            parsedState = MusicService.pendingState;
        }

        JSONObject state = parsedState;
        if (state == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Any state other than playing, including a missing one, counts as paused.
        boolean isPlaying = Intrinsics.areEqual(state.optString("state"), "playing");
        String title = state.optString("title", "zion");
        String artist = state.optString("artist", "");
        String album = state.optString("album", "");
        // Duration and position arrive in seconds and are converted to milliseconds with
        // truncation, so 213.5 becomes 213500.
        long durationMs = (long) (state.optDouble("duration", 0.0) * 1000.0);
        long positionMs = (long) (state.optDouble("position", 0.0) * 1000.0);

        String cover = state.optString("cover", "");
        if (!Intrinsics.areEqual(cover, this.cover_url)) {
            // cover_url is updated before decoding, so a cover that fails to decode is not tried
            // again until the value changes.
            this.cover_url = cover;
            Intrinsics.checkNotNull(cover);
            // Only the text after the first base64, marker is decoded; a cover with no marker, or
            // nothing after it, gives an empty string and so a null bitmap.
            String coverBase64 = StringsKt.substringAfter(cover, "base64,", "");
            if (coverBase64.length() <= 0) {
                coverBase64 = null;
            }
            Bitmap cover_bitmap = null;
            if (coverBase64 != null) {
                byte[] bytes = null;
                try {
                    // Base64.decode throws IllegalArgumentException for malformed input.
                    bytes  = Base64.decode(coverBase64, Base64.DEFAULT);
                } catch (Throwable th) {
                    // an undecodable cover leaves the bitmap empty
                }
                if (bytes != null) {
                    // decodeByteArray returns null when the bytes are not a decodable image, which
                    // also clears the cover.
                    cover_bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            }
            this.cover_bitmap = cover_bitmap;
        }

        MediaSessionCompat compatSession = this.mediaSession;
        if (compatSession == null) {
            Intrinsics.throwUninitializedPropertyAccessException("session");
            throw null;
        }

        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs);

        Bitmap bmp = this.cover_bitmap;
        if (bmp != null) {
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bmp);
        }
        compatSession.setMetadata(metadataBuilder.build());

        // The state is playing or paused, with speed 0 when not playing so controllers keep the
        // position still. The elapsedRealtime timestamp records when positionMs was valid.
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                .setState(isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, positionMs, isPlaying ? 1.0f : 0.0f, SystemClock.elapsedRealtime())
                .setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .build();
        compatSession.setPlaybackState(playbackState);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // The channel is created only on the first call; later calls keep the existing channel.
        if (notificationManager.getNotificationChannel("music") == null) {
            NotificationChannel channel = new NotificationChannel("music", "Music", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("What the portal's Music page plays");
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "music");
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setContentTitle(title);

        // An empty artist or album is dropped before joining: artist A with an empty album gives
        // just A, and two empty values give an empty text.
        Iterable parts = CollectionsKt.listOf(new String[]{artist, album});
        ArrayList nonEmptyParts = new ArrayList();
        for (Object part : parts) {
            if (((String) part).length() > 0) {
                nonEmptyParts.add(part);
            }
        }
        notificationBuilder.setContentText(CollectionsKt.joinToString(nonEmptyParts, " · ", "", "", -1, "...", null));
        Bitmap bitmap_cover = this.cover_bitmap;

        IconCompat largeIcon;
        if (bitmap_cover == null) {
            largeIcon = null;
        } else {
            largeIcon = IconCompat.createWithBitmap(bitmap_cover);
        }
        // With no decoded cover the large icon is null, so the notification shows no artwork.
        notificationBuilder.setLargeIcon(largeIcon == null ? null : largeIcon.toIcon(this));
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 3, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // Dismissing the notification sends pause through the same path as the buttons.
        notificationBuilder.setDeleteIntent(actionIntent(13, "pause"));
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setSilent(true);
        // Ongoing only while playing, so a paused notification can be swiped away, which sends
        // pause.
        notificationBuilder.setOngoing(isPlaying);
        notificationBuilder.addAction(android.R.drawable.ic_media_previous, "Previous", actionIntent(10, "previous"));
        notificationBuilder.addAction(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, isPlaying ? "Pause" : "Play", actionIntent(11, isPlaying ? "pause" : "play"));
        notificationBuilder.addAction(android.R.drawable.ic_media_next, "Next", actionIntent(12, "next"));

        MediaStyle mediaStyle = new MediaStyle();

        MediaSessionCompat styleSession = this.mediaSession;
        if (styleSession == null) {
            Intrinsics.throwUninitializedPropertyAccessException("session");
            throw null;
        }
        mediaStyle.setMediaSession(styleSession.getSessionToken());
        // Indices 0, 1 and 2 are previous, play or pause, and next, in the order they were added.
        mediaStyle.setShowActionsInCompactView(0, 1, 2);
        notificationBuilder.setStyle(mediaStyle);

        Notification notification = notificationBuilder.build();

        // Only the playing path runs in the foreground with id 3. When paused, the notification
        // is detached from the service and posted with notify, so it stays.
        if (isPlaying) {
            ServiceCompat.startForeground(this, 3, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
            notificationManager.notify(3, notification);
        }

        // The stop extra comes from update when a stop arrived while a foreground start was
        // pending. The notification has been published above; now it is removed and the service
        // ends.
        if ((intent != null ? intent.getBooleanExtra("stop", false) : false)) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void onTaskRemoved(Intent intent) {
        // Removing the app's task ends the service; onDestroy then releases the session and clears
        // the notification.
        stopSelf();
    }

    /**
     * Request codes 10 to 13 keep each action's PendingIntent separate. Intents that differ only
     * in extras would otherwise share one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite
     * its action.
     */
    public final PendingIntent actionIntent(int requestCode, String actionName) {
        return PendingIntent.getService(
                this, requestCode,
                new Intent(this, MusicService.class)
                        .setAction("ovh.emu.zion.MUSIC")
                        .putExtra("action", actionName),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    public static void dispatchAction(MusicService musicService, String action) {
        Function2<String, Double, Unit> listener = MusicService.onAction;
        if (listener != null) {
            // The Double argument is passed as null; only the action name is sent.
            listener.invoke(action, null);
        }
    }

    /** True while the service runs a track whose newest state is "playing". */
    public static boolean playing() {
        JSONObject state = MusicService.pendingState;
        // Because running is checked first, a leftover playing state reads false once the service
        // is destroyed.
        return MusicService.running && state != null && Intrinsics.areEqual(state.optString("state"), "playing");
    }

    public static void appStarted(Context context) {
        MusicService.started = true;
    }

    public static void appStopped() {
        MusicService.started = false;
    }

    /** A "music" message from the portal: {state, title, artist, album, duration, position, cover}. */
    public static void update(Context context, JSONObject json) {
        // Stored before any start, so the service can fall back to it and playing reflects the
        // newest message.
        MusicService.pendingState = json;
        boolean isPlaying = Intrinsics.areEqual(json.optString("state"), "playing");
        // "stopped" stops the service, and so does a pause while it isn't running.
        boolean terminate = Intrinsics.areEqual(json.optString("state"), "stopped") || (!isPlaying && !MusicService.running);
        // The whole message travels as a string extra and is parsed again in onStartCommand.
        Intent intent = new Intent(context, MusicService.class).putExtra("state", json.toString());
        // While a start is pending, the state and the stop decision go to the starting service.
        if (MusicService.foregroundStarted && !MusicService.running) {
            try {
                // A second playing message before onCreate sends stop false. A stopped message in
                // that window sends stop true, so the starting service shows its notification and
                // then ends itself; a refused start is ignored.
                context.startService(intent.putExtra("stop", terminate));
            } catch (Throwable th) {
            }
        } else if (terminate) {
            // A pause while not running also lands here; stopService on a service that is not
            // running does nothing.
            context.stopService(new Intent(context, MusicService.class));
        } else if (!MusicService.running) {
            // A service that isn't running is started, in the foreground, only for "playing". If
            // the start throws, the flag is cleared so a later message can try again.
            if (isPlaying) {
                try {
                    MusicService.foregroundStarted = true;
                    ContextCompat.startForegroundService(context, intent);
                } catch (Throwable th) {
                    MusicService.foregroundStarted = false;
                }
            }
        } else {
            try {
                // While the service runs, each message that is not a stop refreshes the session
                // and notification; a refused start is ignored, and the next message tries again.
                context.startService(intent);
            } catch (Throwable th) {
            }
        }
    }
}
