/*
 * Copies backups and git repos from a fixed download host into storage/backups and storage/repos
 * on external storage, and lists what is there. startCopy validates the request, picks a .part
 * file and guards it with ACTIVE_PATHS, and for repos also with ACTIVE_COUNT. download then
 * streams the response into that file, reports progress through a JsonResponder and runs the given
 * CopyTask to move the result into place. listCopies reads both folders back as JSON using
 * listEntries, readFileText and formatTimestamp. Copying needs storage access, checked by
 * hasStorageAccess.
 */
package app.callbacks;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import collections.CollectionUtils;
import collections.EmptyList;
import core.Failure;
import core.FileFlag;
import files.FileUtils;
import app.alarm.AlarmSupport;
import net.RequestOptions;
import runtime.Intrinsics;
import runtime.MutableLong;
import sequences.MappedSequence;
import text.RegexMatcher;
import text.StringPrefixMatcher;
import text.TextCharsets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CopyStore {
    /**
     * A name must start with a letter, digit, '_' or '-' and may contain dots only after that.
     * "notes.tar" passes, while ".git", "../x" and "a/b" fail, so a name can neither be hidden nor
     * step into another folder.
     */
    public static final RegexMatcher SAFE_NAME;
    /**
     * Counts the repo copies running at once. Its own monitor also serializes the increment in
     * startCopy with the decrement and folder clearing in its finally block.
     */
    public static final AtomicInteger ACTIVE_COUNT;
    /**
     * Paths of .part files being written. A second copy aiming at the same path gets false from
     * add() and is refused; the synchronized wrapper makes each add and remove atomic across
     * threads.
     */
    public static final Set ACTIVE_PATHS;

    static {
        SAFE_NAME = new RegexMatcher("^[A-Za-z0-9_-][A-Za-z0-9._-]*$");
        ACTIVE_COUNT = new AtomicInteger(0);
        Set synchronizedSet = Collections.synchronizedSet(new LinkedHashSet());
        Intrinsics.checkNotNullExpressionValue("synchronizedSet(...)", synchronizedSet);
        ACTIVE_PATHS = synchronizedSet;
    }

    /**
     * On API 30 and later the all-files access grant is required. Below that, the legacy write
     * permission must be granted, for which checkSelfPermission returns 0.
     */
    public static boolean hasStorageAccess(Activity activity) {
        Intrinsics.checkNotNullParameter("activity", activity);
        if (Build.VERSION.SDK_INT >= 30) {
            return Environment.isExternalStorageManager();
        }
        return activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0;
    }

    /**
     * Registers the copy with Dispatcher under a fresh id, streams url into file and reports
     * progress, completion or interruption through a JsonResponder. tmp runs only after both
     * streams are closed, and on every exit the id is forgotten and the connection is dropped.
     */
    public static void download(String url, String kind, File file, FileFlag fileFlag, CopyTask tmp) throws CancelledException, IOException, InterruptedException {
        int id = Dispatcher.nextId.getAndIncrement();
        Integer num = id;
        Dispatcher.activeIds.add(num);
        File file2 = (File) fileFlag.file;
        Boolean bool = (Boolean) fileFlag.flag;
        // Throws a NullPointerException on a null flag before the entry is put in completedFiles.
        bool.getClass();
        Intrinsics.checkNotNullParameter("file", file2);
        Dispatcher.completedFiles.put(num, new FileFlag(file2, bool));
        JsonResponder jsonResponder = new JsonResponder(id, kind);
        Long start = 0L;
        // The first report carries zero bytes and no total, so the copy shows as started before
        // the connection opens.
        jsonResponder.dispatch(start, null, "progressing");
        MutableLong mutableLong = new MutableLong();
        // Holds the announced length, or null when the server gives none
        RegexMatcher totalLength = new RegexMatcher();
        HttpURLConnection httpURLConnection = null;
        try {
            try {
                RequestOptions requestOptions = new RequestOptions(2);
                httpURLConnection = Dispatcher.openFollowingRedirects(url, requestOptions);
                int responseCode = httpURLConnection.getResponseCode();
                // Any status outside 200 to 299 after redirects are followed aborts the copy; a
                // 404, for example, throws with the code in the message.
                if (200 > responseCode || responseCode >= 300) {
                    throw new IllegalStateException(("zion answered HTTP " + httpURLConnection.getResponseCode()).toString());
                }
                URL finalUrl = httpURLConnection.getURL();
                // The host is checked on the URL reached after redirects, so a redirect to another
                // host is refused even though startCopy only checked the starting URL.
                if (Intrinsics.areEqual(finalUrl.getHost(), "downloads.example")) {
                    String contentType = httpURLConnection.getContentType();
                    // A Content-Type whose first nine characters are "text/html", ignoring case,
                    // means a page came back instead of a file. A missing Content-Type is let
                    // through.
                    if (contentType == null || !StringPrefixMatcher.regionMatches(0, 0, 9, contentType, "text/html", true)) {
                        long contentLengthLong = httpURLConnection.getContentLengthLong();
                        // getContentLengthLong gives -1 when the length is unknown. That is stored
                        // as null, so the reports carry no total.
                        totalLength.value = contentLengthLong < 0 ? null : Long.valueOf(contentLengthLong);
                        InputStream inputStream = httpURLConnection.getInputStream();
                        try {
                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            try {
                                Intrinsics.checkNotNull(inputStream);
                                // copyStream returns the number of bytes written. The callback
                                // shares the same MutableLong, responder and totalLength, so it
                                // can report progress during the copy.
                                mutableLong.value = Dispatcher.copyStream(id, inputStream, fileOutputStream, new AlarmIntentFactory(mutableLong, jsonResponder, totalLength, 1));
                            } catch (Throwable th) {
                                // The output is closed before the input. A close error is added as
                                // suppressed to the copy error instead of replacing it.
                                AlarmSupport.closeWithSuppressed(fileOutputStream, th);
                                throw th;
                            }
                            AlarmSupport.closeWithSuppressed(fileOutputStream, null);
                        } catch (Throwable th2) {
                            AlarmSupport.closeWithSuppressed(inputStream, th2);
                            throw th2;
                        }
                        AlarmSupport.closeWithSuppressed(inputStream, null);
                        // tmp moves or unpacks the finished file, after both streams are closed so
                        // the file is complete on disk. An exception from it is still reported as
                        // an interruption below.
                        tmp.call();
                        Long total = (Long) totalLength.value;
                        // Without an announced length the byte count doubles as the total: 5000
                        // bytes copied with no Content-Length gives completed(5000, 5000).
                        jsonResponder.dispatch(mutableLong.value, total != null ? total.longValue() : mutableLong.value, "completed");
                    } else {
                        throw new IllegalStateException("zion answered with a page (signed out?): copy refused");
                    }
                } else {
                    throw new IllegalStateException("zion answered with a page (signed out?): copy refused");
                }
            } catch (Exception e) {
                // Only Exceptions are reported here, with the bytes copied so far. The status is
                // "cancelled" when Dispatcher holds this id in cancelledIds, else "interrupted".
                jsonResponder.dispatch(mutableLong.value, (Long) totalLength.value, Dispatcher.cancelledIds.contains(Integer.valueOf(id)) ? "cancelled" : "interrupted");
                throw e;
            }
        } catch (Throwable th3) {
            // Cleanup runs for every throwable, including Errors that skipped the report above.
            Dispatcher.forgetDownload(id);
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            throw th3;
        }
        Dispatcher.forgetDownload(id);
        httpURLConnection.disconnect();
    }

    /**
     * Validates options, reserves a .part path and downloads into it. Bad input throws
     * IllegalArgumentException, while missing access, a duplicate copy or a failed copy throws
     * IllegalStateException.
     */
    public static void startCopy(Activity activity, JSONObject options) throws CancelledException, IOException, InterruptedException {
        File file;
        String kind = options.optString("kind");
        String name = options.optString("name");
        String url = options.optString("url");
        if (!Intrinsics.areEqual(kind, "backup") && !Intrinsics.areEqual(kind, "repo")) {
            throw new IllegalArgumentException("Unknown copy");
        }
        Intrinsics.checkNotNull(name);
        if (!SAFE_NAME.matches(name)) {
            throw new IllegalArgumentException("Not a file name");
        }
        Intrinsics.checkNotNull(url);
        // The prefix ends in a slash, so a longer host name that merely begins with the same text
        // does not match.
        if (!StringPrefixMatcher.startsWith(url, "https://downloads.example/")) {
            throw new IllegalArgumentException("Only zion's own files");
        }
        if (hasStorageAccess(activity)) {
            if (Intrinsics.areEqual(kind, "backup")) {
                file = backupDir();
            } else {
                file = new File(repoDir(), ".zion-incoming");
            }
            // For name "notes", a backup is written to storage/backups/notes.part, and a repo to
            // notes.tar.gz.part inside the hidden incoming folder under storage/repos.
            File file2 = new File(file, name.concat(Intrinsics.areEqual(kind, "backup") ? ".part" : ".tar.gz.part"));
            String path = file2.getPath();
            Intrinsics.checkNotNullExpressionValue("getPath(...)", path);
            Set set = ACTIVE_PATHS;
            // The key is the full path rather than the name, so a backup and a repo with the same
            // name can run at once.
            if (set.add(path)) {
                boolean isRepo = Intrinsics.areEqual(kind, "repo");
                AtomicInteger activeCount = ACTIVE_COUNT;
                if (isRepo) {
                    // The count is raised before the try, so the decrement in finally always pairs
                    // with it. It is raised under the count's lock, so a clearing that is under way
                    // ends before this copy creates the folder.
                    synchronized (activeCount) {
                        activeCount.incrementAndGet();
                    }
                }
                try {
                    // Throws only when the folder is not already a directory and cannot be created
                    // either.
                    if ((file.isDirectory() || file.mkdirs()) ? false : true) {
                        throw new IllegalStateException(("Can't create " + file.getPath()).toString());
                    }
                    // The final target travels with the download into Dispatcher. Its flag is TRUE
                    // for backups and FALSE for repos.
                    FileFlag fileFlag = Intrinsics.areEqual(kind, "backup") ? new FileFlag(new File(backupDir(), name), Boolean.TRUE) : new FileFlag(new File(repoDir(), name), Boolean.FALSE);
                    // name is passed as download's kind argument. The CopyTask in its finishing
                    // mode gets the kind, the name, the .part file and the options.
                    download(url, name, file2, fileFlag, new CopyTask(kind, name, file2, options));
                    return;
                } finally {
                    // After a backup the .part file has already been renamed away, so delete()
                    // does nothing. After a repo it removes the unpacked archive, and after a
                    // failure it removes the partial file.
                    set.remove(file2.getPath());
                    file2.delete();
                    // The last running repo copy clears the unpacking folder, under the count's
                    // lock, so no new copy starts in it meanwhile
                    synchronized (activeCount) {
                        if (Intrinsics.areEqual(kind, "repo") && activeCount.decrementAndGet() == 0) {
                            FileUtils.deleteRecursively(new File(repoDir(), ".zion-incoming"));
                        }
                    }
                }
            }
            // Reached only when ACTIVE_PATHS already held this path.
            throw new IllegalStateException("Already downloading.");
        }
        throw new IllegalStateException("zion may not write to the storage folder (Allow on the page)");
    }

    /**
     * Both folders are rebuilt from the external storage root on each call.
     */
    public static File backupDir() {
        return new File(new File(Environment.getExternalStorageDirectory(), "storage"), "backups");
    }

    public static File repoDir() {
        return new File(new File(Environment.getExternalStorageDirectory(), "storage"), "repos");
    }

    // Returns the trimmed text of the file, or "" when it can't be read
    public static final String readFileText(File file, String str) {
        Object obj;
        try {
            File file2 = new File(file, str);
            Charset charset = TextCharsets.DEFAULT;
            Intrinsics.checkNotNullParameter("charset", charset);
            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file2), charset);
            String text;
            try {
                text = AlarmSupport.readAll(inputStreamReader);
            } catch (Throwable th) {
                AlarmSupport.closeWithSuppressed(inputStreamReader, th);
                throw th;
            }
            AlarmSupport.closeWithSuppressed(inputStreamReader, null);
            obj = StringPrefixMatcher.trim(text).toString();
        } catch (Throwable th) {
            // Any failure, including a missing file, becomes "". Callers test the text against a
            // 40-hex pattern, which "" never matches.
            obj = new Failure(th);
        }
        if (obj instanceof Failure) {
            obj = "";
        }
        return (String) obj;
    }

    /**
     * Formats epoch milliseconds as UTC ISO-8601 with milliseconds, so 0 gives
     * "1970-01-01T00:00:00.000Z". A new formatter is made per call because SimpleDateFormat is not
     * thread-safe.
     */
    public static String formatTimestamp(long j) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String str = simpleDateFormat.format(new Date(j));
        Intrinsics.checkNotNullExpressionValue("format(...)", str);
        return str;
    }

    /**
     * Without storage access both arrays stay empty and needsPermission is true.
     */
    public static JSONObject listCopies(Activity activity) throws JSONException {
        JSONArray backups = new JSONArray();
        JSONArray repos = new JSONArray();
        boolean hasAccess = hasStorageAccess(activity);
        if (hasAccess) {
            // listEntries already drops hidden entries such as the incoming folder. Here the .part
            // files of copies in progress are dropped as well.
            List backupEntries = listEntries(backupDir());
            ArrayList arrayList = new ArrayList();
            for (Object obj : backupEntries) {
                File file = (File) obj;
                if (file.isFile()) {
                    String name = file.getName();
                    Intrinsics.checkNotNullExpressionValue("getName(...)", name);
                    if (!StringPrefixMatcher.endsWith(name, ".part")) {
                        arrayList.add(obj);
                    }
                }
            }
            for (File file2 : (List<File>) CollectionUtils.sorted(arrayList, new FileNameComparator(0))) {
                backups.put(new JSONObject().put("name", file2.getName()).put("size", file2.length()).put("modified", formatTimestamp(file2.lastModified())));
            }
            List repoEntries = listEntries(repoDir());
            ArrayList arrayList2 = new ArrayList();
            for (Object obj2 : repoEntries) {
                // Only directories count as repos, so stray files in the repos folder are skipped.
                if (((File) obj2).isDirectory()) {
                    arrayList2.add(obj2);
                }
            }
            for (File file3 : (List<File>) CollectionUtils.sorted(arrayList2, new FileNameComparator(1))) {
                JSONObject entry = new JSONObject().put("name", file3.getName());
                File file4 = new File(file3, ".git");
                Pattern commitPattern = Pattern.compile("^[0-9a-f]{40}$");
                Intrinsics.checkNotNullExpressionValue("compile(...)", commitPattern);
                // HEAD holds either a bare commit hash or "ref: <path>". For example, "ref:
                // refs/heads/main" leaves str as "refs/heads/main", which is then read as
                // .git/refs/heads/main.
                String str = readFileText(file4, "HEAD");
                Object commit = str;
                if (StringPrefixMatcher.startsWith(str, "ref: ")) {
                    if (StringPrefixMatcher.startsWith(str, "ref: ")) {
                        str = str.substring(5);
                        commit = str;
                        Intrinsics.checkNotNullExpressionValue("substring(...)", commit);
                    }
                    // HEAD names a ref: read it, else look it up in packed-refs
                    String refCommit = readFileText(file4, str);
                    Intrinsics.checkNotNullParameter("input", refCommit);
                    if (!commitPattern.matcher(refCommit).matches()) {
                        refCommit = null;
                    }
                    if (refCommit != null) {
                        commit = refCommit;
                    } else {
                        // When the ref file is missing or holds no hash, packed-refs is searched
                        // for a line ending in a space plus the ref. The text before that line's
                        // first space becomes the commit; with no such line the commit is null.
                        MappedSequence lines = StringPrefixMatcher.lines(readFileText(file4, "packed-refs"));
                        Iterator it = lines.source.iterator();
                        Object line;
                        do {
                            if (!it.hasNext()) {
                                line = null;
                                break;
                            }
                            line = lines.mapper.apply(it.next());
                        } while (!StringPrefixMatcher.endsWith((String) line, " ".concat(str)));
                        String str2 = (String) line;
                        String packedCommit = null;
                        if (str2 != null) {
                            packedCommit = StringPrefixMatcher.substringBefore(str2, ' ');
                        }
                        commit = packedCommit;
                    }
                } else if (!commitPattern.matcher(str).matches()) {
                    commit = null;
                }
                if (commit == null) {
                    // A null commit becomes JSON null, so the "commit" key is always present.
                    commit = JSONObject.NULL;
                }
                repos.put(entry.put("commit", commit).put("modified", formatTimestamp(file3.lastModified())));
            }
        }
        // root is the storage folder path with or without access; needsPermission is the negation
        // of the access check.
        JSONObject result = new JSONObject().put("root", new File(Environment.getExternalStorageDirectory(), "storage").getPath()).put("backups", backups).put("repos", repos).put("needsPermission", !hasAccess);
        Intrinsics.checkNotNullExpressionValue("put(...)", result);
        return result;
    }

    /**
     * The folder is created first so that it exists to be opened. The URI names "storage" on
     * primary external storage, and flag 1 grants the opening app read access to it.
     */
    public static void openStorageFolder(Activity activity) {
        new File(Environment.getExternalStorageDirectory(), "storage").mkdirs();
        Uri uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:storage");
        Intent intent = new Intent("android.intent.action.VIEW").setDataAndType(uri, "vnd.android.document/directory").addFlags(1);
        Intrinsics.checkNotNullExpressionValue("addFlags(...)", intent);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException unused) {
            // A missing file manager becomes an IllegalStateException whose message callers can
            // pass on.
            throw new IllegalStateException("No file manager here opens folders: it's storage/ in the phone's storage");
        }
    }

    // Entries of the folder without hidden ones; empty when it can't be listed
    public static List listEntries(File file) {
        // listFiles returns null when the folder is missing or cannot be read, and that becomes an
        // empty list.
        File[] files = file.listFiles();
        List arrayList = files != null ? new ArrayList() : null;
        if (arrayList != null) {
            for (File file2 : files) {
                String name = file2.getName();
                Intrinsics.checkNotNullExpressionValue("getName(...)", name);
                if (!StringPrefixMatcher.startsWith(name, ".")) {
                    arrayList.add(file2);
                }
            }
        }
        return arrayList == null ? EmptyList.INSTANCE : arrayList;
    }
}
