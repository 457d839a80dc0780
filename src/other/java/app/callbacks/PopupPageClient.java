/*
 * Decides on a popup web view's first real navigation whether to show it in its dialog or discard
 * it. The shared state.a flag records that the decision is made. Both callbacks set it, so
 * whichever sees the first URL decides. App https hosts and blob or data URLs show the dialog.
 * Other URLs stop loading, are passed to openUri if the scheme is http, https or mailto, and the
 * view is destroyed.
 */
package app.callbacks;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Objects;
import java.util.Set;

import ovh.emu.zion.MainActivity;

/** Popup page handler. */
public final class PopupPageClient extends MainWebViewClient {
    public final MainActivity activity2;
    public final v0.f_2 state;
    public final WebView webView;
    public final Dialog dialog;

    public PopupPageClient(
            MainActivity activity,
            v0.f_2 state,
            WebView webView,
            Dialog dialog
    ) {
        super(activity);
        this.activity2 = activity;
        this.state = state;
        this.webView = webView;
        this.dialog = dialog;
    }

    @Override
    public final void onPageStarted(WebView web, String urlString, Bitmap favicon) {
        // about:blank does not count as the first navigation, so the decision waits for the next
        // URL.
        if (!this.state.a && urlString != null && !urlString.equals("about:blank")) {
            this.state.a = true;
            Uri uri = Uri.parse(urlString);
            boolean appUrl = Objects.equals(uri.getScheme(), "https")
                    && D0.b_2.x(uri.getHost());
            if (appUrl
                    || Objects.equals(uri.getScheme(), "blob")
                    || Objects.equals(uri.getScheme(), "data")) {
                this.dialog.show();
                return;
            }
            web.stopLoading();
            Set safeSchemes = D0.b_2.M(new String[]{
                    "http", "https", "mailto"
            });
            if (safeSchemes.contains(uri.getScheme())) {
                this.activity2.openUri(uri);
            }
            WebView webView = this.webView;
            // Posting runs destroy after this callback returns instead of inside it.
            webView.post(new WebViewDestroyer(webView, 0));
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest request) {
        // The parent's answer is reused. A true result means openUri already took the URL, so the
        // popup is destroyed rather than shown.
        boolean less = super.shouldOverrideUrlLoading(web, request);
        if (!this.state.a) {
            this.state.a = true;
            if (less) {
                WebView webView = this.webView;
                webView.post(new WebViewDestroyer(webView, 1));
            } else {
                this.dialog.show();
            }
        }
        return less;
    }
}
