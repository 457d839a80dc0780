/*
 * Handles key presses for a dialog that holds a web view. Releasing the back key steps back
 * through the page history while there is any; once there is none, it closes the dialog.
 */
package app.callbacks;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.WebView;

/** Modal back button handler. */
public final class BackKeyListener implements DialogInterface.OnKeyListener {
    public final WebView webView;
    public final Dialog dialog;

    public BackKeyListener(WebView webView, Dialog dialog) {
        this.webView = webView;
        this.dialog = dialog;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the key-up of back is consumed. Key-down and every other key return false, so the
        // dialog's default handling still gets them.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            WebView webView = this.webView;
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            this.dialog.dismiss();
            return true;
        }
        return false;
    }
}
