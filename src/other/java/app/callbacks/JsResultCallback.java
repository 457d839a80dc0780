/*
 * Receives the result of script run in the web view and asks the activity to confirm closing
 * unless that result is the exact string "true".
 */
package app.callbacks;

import android.webkit.ValueCallback;

import java.util.Objects;

import ovh.emu.zion.MainActivity;

/** Bridge close callback. */
public final class JsResultCallback implements ValueCallback {
    public final MainActivity activity;

    public JsResultCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object value) {
        // A null result, or any other string such as "false", also leads to confirmClose.
        if (!Objects.equals((String) value, "true")) {
            MainActivity.confirmClose(this.activity);
        }
    }
}
