/*
 * A Runnable with two jobs picked by mode. Mode 0 opens the storage folder in a file manager and
 * answers through two JsonResponders: null on success, a message on failure. The other mode sets
 * up an emoji font loader on the given executor. On any failure there, it hands the error to the
 * AlarmSupport callback and shuts the executor down.
 */
package app.callbacks;

import android.app.Activity;

import androidx.emoji2.text.j_2;
import androidx.emoji2.text.k_2;
import androidx.emoji2.text.p_2;
import androidx.emoji2.text.q_2;

import compat.Compat;
import core.Failure;
import core.ResultUtils;
import core.Unit;
import app.alarm.AlarmSupport;

import java.util.concurrent.ThreadPoolExecutor;

public final class FolderTask implements Runnable {
    public final int mode;
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;

    public FolderTask(Object obj, Object obj2, Object obj3, int i) {
        this.mode = i;
        this.primary = obj;
        this.secondary = obj2;
        this.tertiary = obj3;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Activity activity = (Activity) this.primary;
                Object result;
                try {
                    CopyStore.openStorageFolder(activity);
                    result = Unit.INSTANCE;
                } catch (Throwable th) {
                    result = new Failure(th);
                }
                if (!(result instanceof Failure)) {
                    ((JsonResponder) this.secondary).invoke(null);
                }
                Throwable error = ResultUtils.exceptionOf(result);
                if (error != null) {
                    String message = error.getMessage();
                    // Falls back to a fixed message when the exception has none, so the failure
                    // responder always receives text.
                    if (message == null) {
                        message = "Can't open the folder";
                    }
                    ((JsonResponder) this.tertiary).invoke(message);
                    return;
                }
                return;
            default:
                k_2 loader = (k_2) this.primary;
                AlarmSupport alarmSupport = (AlarmSupport) this.secondary;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.tertiary;
                loader.getClass();
                try {
                    q_2 config = Compat.findProvider(loader.a);
                    // A null from findProvider is treated as a failure and ends in the catch
                    // below.
                    if (config == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    p_2 metadataLoader = (p_2) config.a;
                    synchronized (metadataLoader.d) {
                        metadataLoader.f = threadPoolExecutor;
                    }
                    config.a.a(new j_2(alarmSupport, threadPoolExecutor));
                    return;
                } catch (Throwable th) {
                    // Every failure, including a missing provider, is reported to alarmSupport
                    // before the executor is shut down.
                    alarmSupport.onError(th);
                    threadPoolExecutor.shutdown();
                    return;
                }
        }
    }
}
