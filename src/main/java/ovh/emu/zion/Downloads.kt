/*
 * Runs downloads into the shared Downloads collection and tracks each one by an integer task id.
 * start and saveBytes assign an id, mark it active, tell the listener and queue a task.
 * downloadFile opens the URL through openFollowingRedirects, works out the MIME type, file name
 * and size, then streams the body into saveToMediaStore. saveToMediaStore copies through
 * copyStream, which polls the shared paused and cancelled sets between reads. pause and cancel are
 * honoured only while an id is in activeIds, and forgetDownload clears that control state. The
 * MediaStore URI and file path of a finished download are kept for isOpenable and open.
 */
package ovh.emu.zion

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.widget.Toast
import androidx.core.content.FileProvider
import app.callbacks.CancelledException
import app.callbacks.DownloadStateCallback
import app.callbacks.SaveTask
import app.callbacks.UploadTask
import app.tasks.TaskQueue
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object Downloads {
    /** Told of every state change: id, name, bytes received, expected total, state. */
    @Volatile
    var listener: ((Int, String, Long, Long?, String) -> Unit)? = null

    /**
     * Ids start at 1 and come from getAndIncrement, so two downloads in one process never share an
     * id.
     */
    val nextId = AtomicInteger(1)
    /**
     * Control sets are keyed by task id. copyStream polls cancelledIds and pausedIds, and
     * activeIds decides whether pause and cancel are accepted.
     */
    val cancelledIds: ConcurrentHashMap.KeySetView<Int, Boolean> = ConcurrentHashMap.newKeySet()
    val pausedIds: ConcurrentHashMap.KeySetView<Int, Boolean> = ConcurrentHashMap.newKeySet()
    val activeIds: ConcurrentHashMap.KeySetView<Int, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Holds the MediaStore URI and stored MIME type of each finished download. completedFiles
     * holds its file path and an openable flag.
     */
    val pendingUris = ConcurrentHashMap<Int, Pair<Uri, String>>()
    val completedFiles = ConcurrentHashMap<Int, Pair<File, Boolean>>()

    private const val PROGRESS_EMIT_INTERVAL_MS = 250L
    private const val COPY_BUFFER_SIZE_BYTES = 256 * 1024
    private const val PAUSE_POLL_MS = 200L
    private const val MAX_REDIRECTS = 6

    /**
     * Clears only control state and leaves the completion records, so a finished id stays openable
     * while later pause and cancel calls are ignored.
     */
    fun forgetDownload(taskId: Int) {
        activeIds.remove(taskId)
        cancelledIds.remove(taskId)
        pausedIds.remove(taskId)
    }

    /**
     * The first pattern matches the percent-encoded form filename*=UTF-8''…, and the second
     * matches the plain form with optional quotes.
     */
    val encodedFilenamePattern = "filename\\*=UTF-8''([^;\\s]+)".toRegex()
    val filenamePattern = "filename=\"?([^\";]+)\"?".toRegex()

    /**
     * Returns the number of bytes copied. Cancellation is checked before each read, so it takes
     * effect at most one blocking read late.
     */
    fun copyStream(
        taskId: Int,
        input: InputStream,
        output: OutputStream,
        progressCallback: (Long, String) -> Unit,
    ): Long {
        val buffer = ByteArray(COPY_BUFFER_SIZE_BYTES)
        var totalBytes = 0L
        // Starting at 0 makes the first chunk report at once, because now minus 0 is far above the
        // interval.
        var lastEmitMs = 0L

        while (true) {
            if (taskId in cancelledIds) throw CancelledException()

            // Reports "paused" once, polls every PAUSE_POLL_MS until resumed or cancelled, then
            // reports "progressing". It resets the timer so the next throttled report waits a full
            // interval.
            if (taskId in pausedIds) {
                progressCallback(totalBytes, "paused")
                while (taskId in pausedIds) {
                    if (taskId in cancelledIds) throw CancelledException()
                    Thread.sleep(PAUSE_POLL_MS)
                }
                if (taskId in cancelledIds) throw CancelledException()
                progressCallback(totalBytes, "progressing")
                lastEmitMs = System.currentTimeMillis()
            }

            val bytesRead = input.read(buffer)
            if (bytesRead < 0) break
            output.write(buffer, 0, bytesRead)
            totalBytes += bytesRead
            val now = System.currentTimeMillis()
            // Throttles reports. With chunks 100 ms apart, the chunk at 300 ms after the last
            // report emits, because only a gap above 250 counts. Skipping while paused keeps a
            // pause set during the read from being overwritten; the next loop reports it.
            if (now - lastEmitMs > PROGRESS_EMIT_INTERVAL_MS && taskId !in pausedIds) {
                progressCallback(totalBytes, "progressing")
                lastEmitMs = now
            }
        }
        return totalBytes
    }

    /**
     * Tries the encoded form, then the plain form, then URLUtil.guessFileName. For example,
     * attachment; filename*=UTF-8''a%20b.txt gives "a b.txt".
     */
    fun resolveFileName(url: String, contentDisposition: String?, contentType: String?): String {
        if (contentDisposition != null) {
            encodedFilenamePattern.find(contentDisposition)
                ?.groupValues
                ?.get(1)
                ?.let { encoded ->
                    val decoded = runCatching {
                        // URLDecoder turns a literal + into a space, so it is escaped first to
                        // survive as +.
                        URLDecoder.decode(encoded.replace("+", "%2B"), "UTF-8")
                    }.getOrNull()
                    if (decoded != null) {
                        val clean = decoded.trim()
                        if (clean.isNotEmpty()) return clean
                    }
                }

            // "filename*=" cannot match here because "=" must follow "filename" directly.
            // filename="report.pdf" gives report.pdf.
            filenamePattern.find(contentDisposition)
                ?.groupValues?.get(1)?.trim()?.let { name ->
                    if (name.isNotEmpty()) return name
                }
        }

        return URLUtil.guessFileName(url, contentDisposition, contentType)
    }

    /**
     * Reports 0 bytes and a terminal state. Only non-cancel failures also show a toast.
     */
    fun reportError(context: Context, taskId: Int, fileName: String, throwable: Throwable) {
        val isCancelled = throwable is CancelledException
        forgetDownload(taskId)
        listener?.invoke(taskId, fileName, 0, null, if (isCancelled) "cancelled" else "interrupted")
        if (!isCancelled) {
            showToast(context, "Download failed: ${throwable.message}")
        }
    }

    fun isOpenable(taskId: Int): Boolean {
        // An id counts as openable when it has a MediaStore URI, or when its recorded file is
        // flagged true.
        return pendingUris.containsKey(taskId) ||
            completedFiles[taskId]?.second ?: false
    }

    // Follows redirects by hand so cookies are sent on every hop and https is never downgraded.
    fun openFollowingRedirects(
        url: String,
        configure: (HttpURLConnection) -> Unit,
    ): HttpURLConnection {
        var currentUrl = URL(url)
        var hops = 0

        // Allows at most six requests, so a chain of five redirects still succeeds. A sixth
        // redirect ends the loop and throws.
        while (hops < MAX_REDIRECTS) {
            val connection = (currentUrl.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                // Cookies are looked up for each hop's own URL, so every host gets its own
                // cookies.
                val cookies = CookieManager.getInstance().getCookie(currentUrl.toString())
                if (cookies != null) {
                    setRequestProperty("Cookie", cookies)
                }
                // configure runs last, so it can override these headers, and it runs before
                // responseCode sends the request.
                configure(this)
            }

            val statusCode = connection.responseCode
            val location = connection.getHeaderField("Location")
            // A 304, any non-3xx status, or a redirect without a Location header is handed back to
            // the caller as the final response.
            if (statusCode !in 300..399 || statusCode == HttpURLConnection.HTTP_NOT_MODIFIED || location == null) return connection

            connection.disconnect()
            // Resolves a relative Location against the current URL.
            val nextUrl = URL(currentUrl, location)
            // A switch from http to https is allowed, but a switch from https to http throws.
            if (currentUrl.protocol == "https" && nextUrl.protocol != "https") {
                throw IllegalStateException("Redirected to an insecure address")
            }
            hops++
            currentUrl = nextUrl
        }

        throw IllegalStateException("Too many redirects")
    }

    /**
     * Fails with "HTTP n" on a non-2xx status. The connection is closed on every path: by the
     * first catch before the stream is obtained, and by the finally block after copying.
     */
    fun downloadFile(context: Context, taskId: Int, url: String, userAgent: String?, contentDisposition: String?, mimeTypeHint: String?, suggestedFileNameParam: String?) {
        val uaHolder = userAgent
        val connection = openFollowingRedirects(url) { conn -> conn.setRequestProperty("User-Agent", uaHolder) }
        val inputStream: InputStream
        var fileMimeType = ""
        var fileName = ""
        var expectedBytes: Long? = null
        try {
            val statusCode = connection.responseCode
            if (statusCode !in 200..299) {
                throw IllegalStateException("HTTP ${connection.responseCode}")
            }

            // The caller's hint beats the server header. "Text/HTML; charset=utf-8" becomes
            // "text/html", and an empty result falls back to octet-stream.
            val rawContentType =
                mimeTypeHint ?: connection.contentType ?: "application/octet-stream"
            fileMimeType = rawContentType
                .substringBefore(';')
                .trim()
                .lowercase()
                .ifEmpty { "application/octet-stream" }

            val overriddenFileName = suggestedFileNameParam
            // An explicit name wins. Otherwise the server's Content-Disposition takes priority
            // over the one the caller passed.
            fileName = if (!overriddenFileName.isNullOrBlank()) {
                overriddenFileName
            } else {
                resolveFileName(
                    url = url,
                    contentDisposition = connection.getHeaderField("Content-Disposition")
                        ?: contentDisposition,
                    contentType = fileMimeType,
                )
            }

            // contentLengthLong is -1 when unknown; the code then tries X-Expected-Length, and
            // otherwise leaves the value null.
            expectedBytes = connection.contentLengthLong
                .takeIf { it >= 0 }
                ?: connection.getHeaderField("X-Expected-Length")?.toLongOrNull()

            inputStream = connection.inputStream
        } catch (t: Throwable) {
            connection.disconnect()
            throw t
        }

        try {
            inputStream.use { stream ->
                saveToMediaStore(
                    context = context,
                    taskId = taskId,
                    fileName = fileName,
                    mimeType = fileMimeType,
                    input = stream,
                    totalBytes = expectedBytes,
                )
            }
        } finally {
            connection.disconnect()
        }
    }

    fun start(
        context: Context,
        url: String,
        userAgent: String,
        contentDisposition: String?,
        mimeTypeHint: String?,
        suggestedFileName: String? = null,
    ) {
        // Only the application context goes into the queued task, so no Activity is held beyond
        // this call.
        val appContext = context.applicationContext
        val taskId = nextId.getAndIncrement()
        activeIds.add(taskId)

        // compute display name and show "progressing" immediately
        val displayName: String = when {
            !suggestedFileName.isNullOrBlank() -> suggestedFileName
            else -> resolveFileName(url, contentDisposition, mimeTypeHint)
        }
        listener?.invoke(taskId, displayName, 0, null, "progressing")

        TaskQueue.submit(
            taskName = "download",
            task = SaveTask(appContext, taskId, url, userAgent, contentDisposition, mimeTypeHint,
                suggestedFileName, displayName)
        )
    }

    /**
     * Posting to the main looper lets worker threads call this method.
     */
    fun showToast(context: Context, message: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    fun createOpenFileIntent(context: Context, file: File): Intent {
        val ext = file.name.substringAfterLast('.', "").lowercase()
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "*/*"
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        return Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /**
     * The row is inserted with IS_PENDING=1 and cleared after the copy. Any exception deletes the
     * row and is rethrown.
     */
    fun saveToMediaStore(
        context: Context,
        taskId: Int,
        fileName: String,
        mimeType: String,
        input: InputStream,
        totalBytes: Long?,
    ) {
        val resolver = context.contentResolver
        var actualMimeType = mimeType
        // Refines a generic type from the extension, so "x.pdf" is stored as application/pdf.
        if (mimeType.startsWith("application/octet-stream")) {
            MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(fileName.substringAfterLast('.', "").lowercase())
                ?.let { actualMimeType = it }
        }

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, actualMimeType)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("can't create file")
        try {
            val savedBytes = resolver.openOutputStream(uri)!!.use { output ->
                copyStream(
                    taskId = taskId,
                    input = input,
                    output = output,
                    progressCallback = DownloadStateCallback(taskId, fileName, totalBytes),
                )
            }
            // Runs before publishing, so pause and cancel stop being accepted once the bytes are
            // written.
            forgetDownload(taskId)
            resolver.update(
                uri,
                ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                },
                null,
                null,
            )
            var actualName = fileName
            var relativePath = "Download/"
            // Reads back the name and folder MediaStore actually gave the file, which can differ
            // from the requested name. The folder defaults to "Download/".
            resolver.query(
                uri,
                arrayOf(
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.RELATIVE_PATH,
                ),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getString(0)?.let { actualName = it }
                    cursor.getString(1)?.let { relativePath = it }
                }
            }
            pendingUris[taskId] = Pair(uri, actualMimeType)
            // For example, "Download/" and "a.pdf" give a.pdf under the Download folder of
            // external storage.
            val filePath = File(
                Environment.getExternalStorageDirectory(),
                "${relativePath.trimEnd('/')}/$actualName",
            )
            completedFiles[taskId] = Pair(filePath, true)
            // With an unknown total, savedBytes doubles as the expected size, so the completed
            // entry shows a full bar.
            val expected = totalBytes ?: savedBytes
            listener?.invoke(taskId, actualName, savedBytes, expected, "completed")
            showToast(context, "Saved to $relativePath$actualName")
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            throw e
        }
    }

    /** Saves [bytes] that the page handed over (a blob or data URL) like a download. */
    fun saveBytes(context: Context, name: String, mimeType: String?, bytes: ByteArray) {
        val taskId = nextId.getAndIncrement()
        // Added to active before progress is reported, so pause and cancel are accepted at once.
        activeIds.add(taskId)
        // The total is known up front as the array length.
        listener?.invoke(taskId, name, 0, bytes.size.toLong(), "progressing")
        TaskQueue.submit("download", UploadTask(context.applicationContext, taskId, name, mimeType,
            bytes, bytes.size.toLong()))
    }

    /** Opens the system Downloads app. */
    fun showFolder(context: Context) {
        try {
            context.startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            showToast(context.applicationContext, "No Downloads app here")
        }
    }

    /** Opens a finished download in a viewer app: its MediaStore entry first, else its file. */
    fun open(context: Context, taskId: Int) {
        // Prefers the MediaStore URI. It falls back to the file only if the file is flagged
        // openable and still exists, and otherwise returns without doing anything.
        val intent = pendingUris[taskId]?.let { (uri, mime) ->
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } ?: completedFiles[taskId]?.takeIf { it.second && it.first.isFile }
            ?.let { createOpenFileIntent(context, it.first) } ?: return
        try {
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            showToast(context.applicationContext, "No app here opens this file")
        }
    }

    // Pause and cancel apply only to running downloads; resume always clears the pause.
    fun pause(taskId: Int) {
        // Unknown or finished ids are ignored.
        if (taskId in activeIds) pausedIds.add(taskId)
    }

    fun resume(taskId: Int) {
        pausedIds.remove(taskId)
    }

    fun cancel(taskId: Int) {
        if (taskId in activeIds) cancelledIds.add(taskId)
    }
}
