package ovh.emu.zion;

import C0.o_2;

import app.callbacks.MediaSessionCallback;

import R.d_2;

import Z.h;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.media.session.m_2;
import android.support.v4.media.session.n_2;
import android.support.v4.media.session.p_2;
import android.support.v4.media.session.q_2;
import android.support.v4.media.session.r_2;
import android.util.Base64;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import m0.i_2;

import n.k_2;

import org.json.JSONObject;

import q.t_2;
import q.u_2;
import q.v_2;

import v0.c_2;

public final class MusicService extends Service {

    /**
     * Receives the media commands. It is read once into a local before use, because another thread
     * may set it to null at any time.
     */
    public static volatile Function2<String, Double, Unit> onAction;

    /**
     * The last known state, used when a start intent carries no readable "state" extra.
     */
    public static JSONObject pendingState;

    // started: the app is on screen (appStarted/appStopped); running: from onCreate to onDestroy;
    // foregroundStarted: a foreground start is pending, until onCreate.
    public static volatile boolean started;
    public static volatile boolean running;
    public static volatile boolean foregroundStarted;

    public p_2 mediaSession;

    public Bitmap cover_bitmap;
    public String cover_url;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        MusicService.running = true;
        MusicService.foregroundStarted = false;
        p_2 mediaSession = new p_2(this);
        MediaSessionCallback callback = new MediaSessionCallback(this);
        Handler handler = new Handler();
        ((n_2) mediaSession.b).d(callback, handler);
        PendingIntent activity = PendingIntent.getActivity(this, 3, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        ((n_2) mediaSession.b).a.setSessionActivity(activity);
        ((n_2) mediaSession.b).a.setActive(true);
        // the compat session's listener list is expected to be empty here
        Iterator it = ((ArrayList)mediaSession.c).iterator();
        if (it.hasNext()) {
            it.next();
            throw new ClassCastException();
        }
        this.mediaSession = mediaSession;
    }

    @Override
    public final void onDestroy() {
        MusicService.running = false;
        p_2 session = this.mediaSession;
        if (session == null) {
            c_2.g("session");
            throw null;
        }
        ((n_2) session.b).a.setActive(false);
        Iterator it = ((ArrayList)session.c).iterator();
        if (it.hasNext()) {
            it.next();
            throw new ClassCastException();
        }
        p_2 sessionToRelease = this.mediaSession;
        if (sessionToRelease == null) {
            c_2.g("session");
            throw null;
        }
        m_2 sessionImpl = (n_2) sessionToRelease.b;
        sessionImpl.e.kill();
        sessionImpl.a.setCallback(null);
        sessionImpl.b.b.set(null);
        sessionImpl.a.release();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            // Id 3 is the music notification posted in onStartCommand. It is removed here because
            // a paused notification is posted with notify and would otherwise remain.
            notificationManager.cancel(3);
        }
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int intFlags, int intStart) {
        // Button presses come back through actionIntent with this action. They are only forwarded
        // while a listener exists; otherwise the service stops itself.
        if (c_2.a(intent != null ? intent.getAction() : null, "ovh.emu.zion.MUSIC")) {
            if (MusicService.onAction == null) {
                stopSelf();
                return START_NOT_STICKY;
            }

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
        // With neither a fresh nor a saved state there is nothing to show, so the service stops.
        if (state == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        boolean isPlaying = c_2.a(state.optString("state"), "playing");
        String title = state.optString("title", "zion");
        String artist = state.optString("artist", "");
        String album = state.optString("album", "");
        // Duration and position arrive in seconds as doubles and are stored in milliseconds,
        // truncated; 2.5 becomes 2500.
        long durationMs = (long) (state.optDouble("duration", 0.0) * 1000.0);
        long positionMs = (long) (state.optDouble("position", 0.0) * 1000.0);

        String cover = state.optString("cover", "");
        // The cover is only decoded again when its string changes, so repeated updates with the
        // same cover reuse the cached bitmap. An empty or undecodable cover leaves no bitmap.
        if (!c_2.a(cover, this.cover_url)) {
            this.cover_url = cover;
            c_2.b(cover);
            String coverBase64 = o_2.U(cover, "base64,", "");
            if (coverBase64.length() <= 0) {
                coverBase64 = null;
            }
            Bitmap cover_bitmap = null;
            if (coverBase64 != null) {
                byte[] bytes = null;
                try {
                    bytes  = Base64.decode(coverBase64, Base64.DEFAULT);
                } catch (Throwable th) {
                    // an undecodable cover leaves the bitmap empty
                }
                if (bytes != null) {
                    cover_bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            }
            this.cover_bitmap = cover_bitmap;
        }

        p_2 compatSession = this.mediaSession;
        if (compatSession == null) {
            c_2.g("session");
            throw null;
        }

        h metadataBuilder = new h();
        metadataBuilder.B("android.media.metadata.TITLE", title);
        metadataBuilder.B("android.media.metadata.ARTIST", artist);
        metadataBuilder.B("android.media.metadata.ALBUM", album);
        // keys registered with another value type are rejected
        k_2 keyTypes = MediaMetadataCompat.c;
        if (keyTypes.containsKey("android.media.metadata.DURATION")
                && ((Integer) keyTypes.getOrDefault("android.media.metadata.DURATION", null)).intValue() != 0) {
            throw new IllegalArgumentException("The android.media.metadata.DURATION key cannot be used to put a long");
        }
        ((Bundle) metadataBuilder.b).putLong("android.media.metadata.DURATION", durationMs);


        Bitmap bmp = this.cover_bitmap;
        if (bmp != null) {
            k_2 artKeyTypes = MediaMetadataCompat.c;
            if (artKeyTypes.containsKey("android.media.metadata.ALBUM_ART")
                    && ((Integer) artKeyTypes.getOrDefault("android.media.metadata.ALBUM_ART", null)).intValue() != 2) {
                throw new IllegalArgumentException(d_2.d("The ", "android.media.metadata.ALBUM_ART",
                        " key cannot be used to put a Bitmap"));
            }
            ((Bundle) metadataBuilder.b).putParcelable("android.media.metadata.ALBUM_ART", bmp);
        }


        MediaMetadataCompat mediaMetadata = new MediaMetadataCompat((Bundle) metadataBuilder.b);
        m_2 impl = (n_2) compatSession.b;
        impl.g = mediaMetadata;
        // The platform MediaMetadata is built once by writing the compat object to a Parcel and
        // reading it back. It is then cached on the compat object and reused.
        if (mediaMetadata.b == null) {
            Parcel parcel = Parcel.obtain();
            mediaMetadata.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            mediaMetadata.b = MediaMetadata.CREATOR.createFromParcel(parcel);
            parcel.recycle();
        }
        MediaMetadata nativeMetadata = mediaMetadata.b;
        MediaSession mediaSession = impl.a;
        mediaSession.setMetadata(nativeMetadata);

        // The state is 3 while playing and 2 otherwise, with speed 0 when not playing so
        // controllers keep the position still. The elapsedRealtime timestamp records when
        // positionMs was valid.
        PlaybackStateCompat pscBuilder = new PlaybackStateCompat(isPlaying ? 3 : 2, positionMs, 0L, isPlaying ? 1.0f : 0.0f, 822L, 0, null, SystemClock.elapsedRealtime(), new ArrayList(), -1L, null);

        p_2 playbackSession = this.mediaSession;
        if (playbackSession == null) {
            c_2.g("session");
            throw null;
        }
        PlaybackStateCompat pscFactory = pscBuilder;

        m_2 playbackState2_Impl = (n_2) playbackSession.b;
        playbackState2_Impl.f = pscFactory;
        // beginBroadcast and finishBroadcast must stay paired. A RemoteException from one
        // controller is swallowed so the rest still receive the state.
        synchronized (playbackState2_Impl.d) {
            for (int i3 = playbackState2_Impl.e.beginBroadcast() - 1; i3 >= 0; i3--) {
                android.support.v4.media.session.b_2 controllerCallback = (android.support.v4.media.session.b_2) playbackState2_Impl.e.getBroadcastItem(i3);
                try {
                    // lets the catch below compile
                    if (false) {
                        throw (RemoteException) null;
                    }
                    controllerCallback.P(pscFactory);
                } catch (RemoteException e) {
                }
            }
            playbackState2_Impl.e.finishBroadcast();
        }
        MediaSession mediaSession2 = playbackState2_Impl.a;
        // The platform PlaybackState is built once from the compat fields and cached on
        // pscFactory.l for later calls.
        if (pscFactory.l == null) {
            PlaybackState.Builder nativeBuilder = q_2.d();
            q_2.x(nativeBuilder, pscFactory.a, pscFactory.b, pscFactory.d, pscFactory.h);
            q_2.u(nativeBuilder, pscFactory.c);
            q_2.s(nativeBuilder, pscFactory.e);
            q_2.v(nativeBuilder, pscFactory.g);
            for (PlaybackStateCompat.CustomAction customAction : (ArrayList<PlaybackStateCompat.CustomAction>) pscFactory.i) {
                PlaybackState.CustomAction.Builder builder2 = q_2.e(customAction.a, customAction.b, customAction.c);
                q_2.w(builder2, customAction.d);
                q_2.a(nativeBuilder, q_2.b(builder2));
            }
            q_2.t(nativeBuilder, pscFactory.j);
            r_2.b(nativeBuilder, pscFactory.k);
            pscFactory.l = q_2.c(nativeBuilder);
        }
        mediaSession2.setPlaybackState(pscFactory.l);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NotificationManager.class);
        // Created only when missing, at low importance, so updates do not make sound.
        if (notificationManager.getNotificationChannel("music") == null) {
            NotificationChannel channel = new NotificationChannel("music", "Music", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("What the portal's Music page plays");
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        q.h notificationBuilder = new q.h(this, "music");
        notificationBuilder.u_3.icon = 2131230823;
        notificationBuilder.e = q.h.c(title);

        // Empty artist or album strings are dropped before the subtitle is built with " · ".
        Iterable parts = i_2.R(new String[]{artist, album});
        ArrayList nonEmptyParts = new ArrayList();
        for (Object part : parts) {
            if (((String) part).length() > 0) {
                nonEmptyParts.add(part);
            }
        }
        notificationBuilder.f = q.h.c(m0.h.U(nonEmptyParts, " · ", null, null, null, 62));
        Bitmap bitmap_cover = this.cover_bitmap;

        IconCompat largeIcon;
        if (bitmap_cover == null) {
            largeIcon = null;
        } else {
            largeIcon = IconCompat.createWithBitmap(bitmap_cover);
        }
        notificationBuilder.i = largeIcon;
        notificationBuilder.g = PendingIntent.getActivity(this, 3, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Swiping the notification away sends "pause" to the listener.
        notificationBuilder.u_3.deleteIntent = actionIntent(13, "pause");
        notificationBuilder.q_3 = 1;
        notificationBuilder.d(8, true);
        notificationBuilder.v = true;
        notificationBuilder.d(2, isPlaying);
        // Request codes 10 to 13 differ because these intents differ only in extras; with the same
        // code they would overwrite one another.
        notificationBuilder.a(android.R.drawable.ic_media_previous, "Previous", actionIntent(10, "previous"));
        notificationBuilder.a(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, isPlaying ? "Pause" : "Play", actionIntent(11, isPlaying ? "pause" : "play"));
        notificationBuilder.a(android.R.drawable.ic_media_next, "Next", actionIntent(12, "next"));

        B.m_2 mediaStyle = new B.m_2();
        mediaStyle.b = null;

        p_2 styleSession = this.mediaSession;
        if (styleSession == null) {
            c_2.g("session");
            throw null;
        }
        mediaStyle.c = ((n_2) styleSession.b).c;
        // 0, 1 and 2 follow the order in which previous, play/pause and next were added above.
        mediaStyle.b = new int[]{0, 1, 2};
        notificationBuilder.e(mediaStyle);

        Notification notification = notificationBuilder.b();

        // Only the playing path calls the versioned branch with id 3. When paused, the
        // notification is posted with notify so it stays after t_2.a is called.
        if (isPlaying) {
            if (Build.VERSION.SDK_INT >= 34) {
                v_2.a(this, 3, notification, 2);
            } else {
                u_2.a(this, 3, notification, 2);
            }
        } else {
            t_2.a(this, 2);
            notificationManager.notify(3, notification);
        }

        // A "stop" extra still updates the notification first, then stops the service.
        if ((intent != null ? intent.getBooleanExtra("stop", false) : false)) {
            t_2.a(this, 1);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void onTaskRemoved(Intent intent) {
        // Stopping here runs onDestroy, which releases the session and cancels notification 3.
        stopSelf();
    }

    /**
     * Builds an explicit intent back to this service with the MUSIC action; the top of
     * onStartCommand handles it.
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
            listener.invoke(action, null);
        }
    }

    /** True while the service runs a track whose newest state is "playing". */
    public static boolean playing() {
        JSONObject state = MusicService.pendingState;
        return MusicService.running && state != null && c_2.a(state.optString("state"), "playing");
    }

    public static void appStarted(Context context) {
        MusicService.started = true;
    }

    public static void appStopped() {
        MusicService.started = false;
    }

    /** A "music" message from the portal: {state, title, artist, album, duration, position, cover}. */
    public static void update(Context context, JSONObject json) {
        // The newest state is stored before any start or stop, so the service can read it whenever
        // it comes up.
        MusicService.pendingState = json;
        boolean isPlaying = c_2.a(json.optString("state"), "playing");
        // "stopped" stops the service, and so does a pause while it isn't running.
        boolean terminate = c_2.a(json.optString("state"), "stopped") || (!isPlaying && !MusicService.running);
        Intent intent = new Intent(context, MusicService.class).putExtra("state", json.toString());
        // While a start is pending, the state and the stop decision go to the starting service.
        if (MusicService.foregroundStarted && !MusicService.running) {
            try {
                context.startService(intent.putExtra("stop", terminate));
            } catch (Throwable th) {
            }
        } else if (terminate) {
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
                context.startService(intent);
            } catch (Throwable th) {
            }
        }
    }
}
