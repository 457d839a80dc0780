/*
 * Holds one of two jobs chosen by mode, and the constructor used fixes both the mode and how the
 * three Object fields are cast. Mode 0 runs CopyStore.startCopy and answers through two
 * JsonResponders: null to the first on success, an error message to the second on failure. Mode 1
 * is the finishing step CopyStore.download runs once the .part file is complete. It moves a backup
 * into place, or unpacks a repo archive and swaps the repo folder in. A throwable that escapes
 * leaves call() unchanged through rethrow.
 */
package app.callbacks;

import android.app.Activity;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import files.FileUtils;
import app.alarm.AlarmSupport;
import kotlin.jvm.internal.Intrinsics;
import strings.Joiner;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public final class CopyTask implements Callable<Object> {
    public final int mode;
    public final Object primary;
    public final JSONObject options;
    public final Object secondary;
    public final Object tertiary;

    /**
     * Mode 0: primary is the activity, secondary the success responder and tertiary the failure
     * responder.
     */
    public CopyTask(Activity activity, JSONObject jSONObject, JsonResponder jsonResponder, JsonResponder jsonResponder2) {
        this.mode = 0;
        this.primary = activity;
        this.options = jSONObject;
        this.secondary = jsonResponder;
        this.tertiary = jsonResponder2;
    }

    /**
     * Mode 1: primary is the kind, secondary the name and tertiary the downloaded .part file.
     */
    public CopyTask(String str, String str2, File file, JSONObject jSONObject) {
        this.mode = 1;
        this.primary = str;
        this.secondary = str2;
        this.tertiary = file;
        this.options = jSONObject;
    }

    @Override
    public final Object call() {
        try {
            Unit unit = Unit.INSTANCE;
            switch (this.mode) {
                case 0: {
                    Activity activity = (Activity) this.primary;
                    Object result;
                    try {
                        CopyStore.startCopy(activity, this.options);
                        result = unit;
                    } catch (Throwable th) {
                        result = ResultKt.createFailure(th);
                    }
                    if (!(result instanceof Result.Failure)) {
                        ((JsonResponder) this.secondary).invoke(null);
                    }
                    Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                    if (error != null) {
                        // Every startCopy failure is caught and sent as text, using a fixed
                        // message when the exception carries none.
                        String message = error.getMessage();
                        if (message == null) {
                            message = "The copy failed";
                        }
                        ((JsonResponder) this.tertiary).invoke(message);
                    }
                    return unit;
                }
                default: {
                    String kind = (String) this.primary;
                    String name = (String) this.secondary;
                    File file = (File) this.tertiary;
                    if (!Intrinsics.areEqual(kind, "backup")) {
                        // A repo arrives as a .tar.gz that is unpacked next to the repos, then moved in place
                        File unpacked = new File(new File(CopyStore.repoDir(), ".zion-incoming"), name.concat(".unpacked"));
                        FileUtils.deleteRecursively(unpacked);
                        if (!unpacked.mkdirs()) {
                            throw new IllegalStateException(("Can't create " + unpacked.getPath()).toString());
                        }
                        try {
                            BufferedInputStream raw = new BufferedInputStream(new FileInputStream(file), 8192);
                            GZIPInputStream stream;
                            try {
                                stream = new GZIPInputStream(raw);
                            } catch (Throwable th) {
                                // A file that isn't gzip fails here, so the file is closed too.
                                AlarmSupport.closeWithSuppressed(raw, th);
                                throw th;
                            }
                            try {
                                TarExtractor.INSTANCE.extract(stream, unpacked);
                            } catch (Throwable th) {
                                AlarmSupport.closeWithSuppressed(stream, th);
                                throw th;
                            }
                            AlarmSupport.closeWithSuppressed(stream, null);
                            File repo = new File(unpacked, name);
                            // The archive must hold a top folder named like the copy, with a .git
                            // folder inside it; otherwise nothing is moved.
                            if (!new File(repo, ".git").isDirectory()) {
                                throw new IllegalStateException("The archive holds no repo");
                            }
                            File target = new File(CopyStore.repoDir(), name);
                            // An existing repo is first renamed into the hidden old-copies folder
                            // under repos. If the new repo then cannot be renamed in, the old one
                            // is renamed back so the target is not left empty.
                            File old = new File(new File(CopyStore.repoDir(), ".zion-old"), name);
                            boolean exists = target.exists();
                            if (exists) {
                                File parentFile = old.getParentFile();
                                if (parentFile != null) {
                                    parentFile.mkdirs();
                                }
                                FileUtils.deleteRecursively(old);
                                if (!target.renameTo(old)) {
                                    throw new IllegalStateException("Can't move the old copy aside");
                                }
                            }
                            if (!repo.renameTo(target)) {
                                if (exists) {
                                    old.renameTo(target);
                                }
                                throw new IllegalStateException("Can't put the copy in place");
                            }
                        } finally {
                            // The unpacking folder is removed on success and failure alike, while
                            // the .part archive is deleted by startCopy.
                            FileUtils.deleteRecursively(unpacked);
                        }
                        return unit;
                    }
                    File target = new File(CopyStore.backupDir(), name);
                    File old = new File(CopyStore.backupDir(), Joiner.join(".", name, ".old"));
                    // Clearing old first lets the current backup be renamed onto that name.
                    old.delete();
                    // The previous backup is kept aside until the new one is in place
                    boolean moved = target.exists() && target.renameTo(old);
                    // If the new file cannot be renamed in, a backup that was moved aside is
                    // renamed back before throwing.
                    if (!file.renameTo(target)) {
                        if (moved) {
                            old.renameTo(target);
                        }
                        throw new IllegalStateException(("Can't save " + target.getPath()).toString());
                    }
                    old.delete();
                    // A positive "modifiedMs" in options becomes the file's modification time,
                    // which listCopies reports. A value of 0 or an absent key leaves the time set
                    // by the download.
                    long modified = this.options.optLong("modifiedMs", 0L);
                    if (modified > 0L) {
                        target.setLastModified(modified);
                    }
                    return unit;
                }
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Lets checked exceptions pass through call(), which declares none
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
