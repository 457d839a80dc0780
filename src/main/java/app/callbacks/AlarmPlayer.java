/*
 * Keeps the single active alarm in static fields. startAlarm first clears any previous alarm, then
 * plays a looping alarm-usage sound from the first candidate URI that can be started, starts a
 * repeating vibration, and posts timeoutTask on the main looper. stopAlarm removes that pending
 * timeout and releases the player and the vibrator. AlarmTimeoutRunnable and AlarmStopTask read
 * the saved context and call stopAlarm, so all of them share this state.
 */
package app.callbacks;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import java.util.ArrayList;

public abstract class AlarmPlayer {
   public static MediaPlayer player;
   public static Vibrator vibrator;
   public static Context context;
   public static final Handler handler = new Handler(Looper.getMainLooper());
   public static final AlarmTimeoutRunnable timeoutTask = new AlarmTimeoutRunnable();

   // Plays the first ringtone that can be started, vibrates, and stops everything after ten minutes.
   public static void startAlarm(Context ctx) {
      // Clearing first means a second startAlarm never leaks the earlier MediaPlayer and never
      // leaves two timeouts pending.
      stopAlarm();
      context = ctx;
      AudioAttributes attr = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
      // Alarm, then ringtone, then notification sound
      Uri[] candidates = new Uri[]{RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)};
      ArrayList<Uri> uris = new ArrayList<>();
      // Null candidates are skipped, so setDataSource is only called with a real URI.
      for (int i = 0; i < 4; i++) {
         Uri uri = candidates[i];
         if (uri != null) {
            uris.add(uri);
         }
      }

      for (Uri uri : uris) {
         MediaPlayer started;
         MediaPlayer mediaPlayer = null;
         try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(attr);
            mediaPlayer.setDataSource(ctx, uri);
            mediaPlayer.setLooping(true);
            // prepare() is synchronous. A URI that cannot be read throws here and lands in the
            // catch, which moves on to the next candidate.
            mediaPlayer.prepare();
            mediaPlayer.start();
            started = mediaPlayer;
         } catch (Throwable e) {
            Log.w("zion", "alarm sound " + uri, e);
            // The failed player is released before the next candidate is tried.
            if (mediaPlayer != null) {
               mediaPlayer.release();
            }
            started = null;
         }

         // If no candidate starts, player stays null because stopAlarm already cleared it, and
         // only vibration runs.
         if (started != null) {
            player = started;
            break;
         }
      }

      Vibrator vb = null;
      // VibratorManager exists from API 31. Older versions fetch the Vibrator service directly.
      if (Build.VERSION.SDK_INT >= 31) {
         VibratorManager manager = ctx.getSystemService(VibratorManager.class);
         if (manager != null) {
            vb = manager.getDefaultVibrator();
         }
      } else {
         vb = ctx.getSystemService(Vibrator.class);
      }

      if (vb != null) {
         // The timings alternate off and on: 0 ms off, 800 ms on, 600 ms off. Repeat index 0 loops
         // the pattern from its start until cancel() is called.
         vb.vibrate(VibrationEffect.createWaveform(new long[]{0L, 800L, 600L}, 0), attr);
      }

      vibrator = vb;
      // 600000 ms is ten minutes, after which timeoutTask dismisses the alarm.
      handler.postDelayed(timeoutTask, 600000L);
   }

   public static void stopAlarm() {
      handler.removeCallbacks(timeoutTask);
      MediaPlayer current = player;
      if (current != null) {
         try {
            // stop() can throw in some player states. The exception is swallowed so that release()
            // still runs.
            current.stop();
         } catch (Throwable e) {
         }

         current.release();
      }

      player = null;
      Vibrator vb = vibrator;
      if (vb != null) {
         vb.cancel();
      }

      vibrator = null;
   }
}
