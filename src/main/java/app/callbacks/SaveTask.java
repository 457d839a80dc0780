/*
 * Wraps one Downloads.downloadFile call as a Callable so that it can run on an executor, with
 * every argument captured at construction. call() turns any Throwable into a Result failure and
 * reports it through Downloads.reportError under the same index, using tag as the label. It then
 * returns Unit whatever happened, so a Future for this task completes normally even when the
 * download fails.
 */
package app.callbacks;

import android.content.Context;

import java.util.concurrent.Callable;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import ovh.emu.zion.Downloads;

/**
 * Runs Downloads.downloadFile and turns any failure into an error report for the same index, using tag.
 */
public final class SaveTask implements Callable<Object> {
    public final Context context;
    public final int index;
    public final String name;
    public final String kind;
    public final String url;
    public final String path;
    public final String sha;
    public final String tag;

    public SaveTask(Context context, int index, String name, String kind, String url, String path, String sha, String tag) {
        this.context = context;
        this.index = index;
        this.name = name;
        this.kind = kind;
        this.url = url;
        this.path = path;
        this.sha = sha;
        this.tag = tag;
    }

    @Override
    public final Object call() {
        Unit unit = Unit.INSTANCE;
        Object result;
        try {
            Downloads.INSTANCE.downloadFile(this.context, this.index, this.name, this.kind, this.url, this.path, this.sha);
            result = unit;
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        if (error != null) {
            // Throws when context is null, so a missing context surfaces only once an error has to
            // be reported; the success path never checks it.
            Intrinsics.checkNotNull(this.context);
            Downloads.INSTANCE.reportError(this.context, this.index, this.tag, error);
        }
        return unit;
    }
}
