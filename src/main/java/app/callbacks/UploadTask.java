/*
 * Wraps one Downloads.saveToMediaStore call as a Callable. The held byte array is streamed through
 * a ByteArrayInputStream. Any Throwable is caught, reported via Downloads.reportError under the
 * same index with the file name as label, and then swallowed, so call() returns Unit on success
 * and failure alike.
 */
package app.callbacks;

import android.content.Context;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import ovh.emu.zion.Downloads;

import java.io.ByteArrayInputStream;
import java.util.concurrent.Callable;

/**
 * Saves the held bytes through Downloads.saveToMediaStore. Failures are reported by index and name.
 */
public final class UploadTask implements Callable<Object> {
    public final Context context;
    public final int index;
    public final String name;
    public final String mimeType;
    public final byte[] bytes;
    public final long length;

    public UploadTask(Context context, int index, String name, String mimeType, byte[] bytes, long length) {
        this.context = context;
        this.index = index;
        this.name = name;
        this.mimeType = mimeType;
        this.bytes = bytes;
        this.length = length;
    }

    @Override
    public final Object call() {
        Unit unit = Unit.INSTANCE;
        Object result;
        try {
            // A null mimeType falls back to the generic binary type. length is passed on as given
            // and is never derived from bytes.length.
            Downloads.INSTANCE.saveToMediaStore(this.context, this.index, this.name, this.mimeType == null ? "application/octet-stream" : this.mimeType, new ByteArrayInputStream(this.bytes), this.length);
            result = unit;
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        if (error != null) {
            Intrinsics.checkNotNull(this.context);
            // The file name itself is the label handed to reportError, where SaveTask passes its
            // separate tag.
            Downloads.INSTANCE.reportError(this.context, this.index, this.name, error);
        }
        return unit;
    }
}
