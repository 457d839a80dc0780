/*
 * Handles page events for the activity's main web view and serves as the base for popup page
 * clients. Finished loads may clear history, and main-frame errors in the main view show a retry
 * message. A link either loads in place or is handed to the activity's openUri.
 */
package app.callbacks;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Objects;

import ovh.emu.zion.MainActivity;

/** Primary page handler. */
public class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView web, String urlString) {
        // While the flag is set, the next real page in the main view clears the back history.
        WebView mainWeb = this.activity.web;
        // Comparing with activity.web keeps popup views from clearing the flag. PopupPageClient
        // inherits this method unchanged.
        if (web == mainWeb
                && this.activity.fullscreen
                && urlString != null
                && !urlString.equals("about:blank")) {
            this.activity.fullscreen = false;
            web.clearHistory();
        }
    }

    @Override
    public final void onReceivedError(
            WebView web,
            WebResourceRequest request,
            WebResourceError error
    ) {
        // Failed subresources such as images are ignored; only a failing top-level page leads to
        // showRetry.
        if (!request.isForMainFrame()) {
            return;
        }
        WebView mainWeb = this.activity.web;
        if (web != mainWeb) {
            return;
        }
        // The error description goes inside the parentheses, so "net::ERR_TIMED_OUT" ends the
        // message with (net::ERR_TIMED_OUT).
        this.activity.showRetry("app.example didn't load (" + error.getDescription() + ").");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Accepted https hosts and local schemes load in place; everything else opens outside.
        if ((Objects.equals(uri.getScheme(), "https")
                && D0.b_2.x(uri.getHost()))
                || Objects.equals(uri.getScheme(), "about")
                || Objects.equals(uri.getScheme(), "blob")
                || Objects.equals(uri.getScheme(), "data")) {
            // Returning false lets the web view load the URL itself, while true means openUri has
            // taken over.
            return false;
        }
        this.activity.openUri(uri);
        return true;
    }
}
