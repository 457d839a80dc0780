package app.callbacks;

import android.content.Context;

import core.Failure;
import core.ResultUtils;
import core.Unit;
import functions.Task;
import ovh.emu.zion.Downloads;
import runtime.Intrinsics;

/**
 * Runs Downloads.downloadFile and turns any failure into an error report for the same index, using tag.
 */
public final class SaveTask implements Task {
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
        Context context = this.context;
        int index = this.index;
        String name = this.name;
        String kind = this.kind;
        String url = this.url;
        String path = this.path;
        String sha = this.sha;
        Unit unit = Unit.INSTANCE;
        Object result;
        try {
            // The tag is not passed to save. It is used only for the error report.
            Downloads.INSTANCE.downloadFile(context, index, name, kind, url, path, sha);
            result = unit;
        } catch (Throwable th) {
            result = new Failure(th);
        }
        Throwable error = ResultUtils.exceptionOf(result);
        if (error != null) {
            Intrinsics.checkNotNull(context);
            Downloads.INSTANCE.reportError(context, index, this.tag, error);
        }
        return unit;
    }
}
