/*
 * Passes downloads started in a web view to DownloadHelper.enqueueDownload. It hands over the
 * activity, URL, user agent, content disposition, MIME type and a null last argument.
 * contentLength is ignored.
 */
package app.callbacks;

import android.webkit.DownloadListener;

import java.util.Objects;

import ovh.emu.zion.MainActivity;

/** Web view download handler. */
public final class DownloadHandler implements DownloadListener {
    public final MainActivity activity;

    public DownloadHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(
            String urlString,
            String userAgent,
            String contentDisposition,
            String mimeType,
            long contentLength
    ) {
        // A null URL or user agent throws NullPointerException before anything is queued.
        Objects.requireNonNull(urlString);
        Objects.requireNonNull(userAgent);
        DownloadHelper.enqueueDownload(
                activity,
                urlString,
                userAgent,
                contentDisposition,
                mimeType,
                null
        );
    }
}
