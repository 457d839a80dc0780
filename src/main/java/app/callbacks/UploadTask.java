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
        Context context = this.context;
        int index = this.index;
        String name = this.name;
        Unit unit = Unit.INSTANCE;
        Object result;
        try {
            String mimeType = this.mimeType;
            // A null MIME type is sent as application/octet-stream. The length is passed as given,
            // not taken from the array.
            Downloads.INSTANCE.saveToMediaStore(context, index, name, mimeType == null ? "application/octet-stream" : mimeType, new ByteArrayInputStream(this.bytes), this.length);
            result = unit;
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        if (error != null) {
            Intrinsics.checkNotNull(context);
            Downloads.INSTANCE.reportError(context, index, name, error);
        }
        return unit;
    }
}
