package app.callbacks;

import android.content.DialogInterface;
import android.webkit.WebView;

/** Destroys the web view when the dialog is dismissed. */
public final class WebViewDismissListener implements DialogInterface.OnDismissListener {
    public final WebView webView;

    public WebViewDismissListener(WebView webView) {
        this.webView = webView;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Destroys the popup web view on dismiss; it must not be used afterwards.
        webView.destroy();
    }
}
