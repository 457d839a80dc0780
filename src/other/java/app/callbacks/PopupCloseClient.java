/*
 * Chrome client for a popup web view. It dismisses the popup's dialog when the page closes its
 * window and keeps all other behaviour from MainChromeClient.
 */
package app.callbacks;

import android.app.Dialog;
import android.webkit.WebView;

import ovh.emu.zion.MainActivity;

/** Popup closer. */
public final class PopupCloseClient extends MainChromeClient {
    public final Dialog dialog;

    public PopupCloseClient(MainActivity activity, Dialog dialog) {
        super(activity);
        this.dialog = dialog;
    }

    @Override
    public final void onCloseWindow(WebView web) {
        this.dialog.dismiss();
    }
}
