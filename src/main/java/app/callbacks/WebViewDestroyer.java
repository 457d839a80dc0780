/*
 * Runnable that destroys the given web view when it runs, so callers can post the destruction for
 * later.
 */
package app.callbacks;

import android.webkit.WebView;

/** WebView cleanup helper. */
public final class WebViewDestroyer implements Runnable {
    public final int kind;
    public final WebView webView;

    public WebViewDestroyer(WebView webView, int kind) {
        this.kind = kind;
        this.webView = webView;
    }

    @Override
    public final void run() {
        // Both branches call destroy, so kind does not change the outcome.
        switch (kind) {
            case 0: {
                webView.destroy();
                break;
            }
            default: {
                webView.destroy();
                break;
            }
        }
    }
}
