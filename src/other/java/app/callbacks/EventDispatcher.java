/*
 * Forwards a JSON payload to the page in the activity's main web view as a window CustomEvent, so
 * page scripts can listen for it. kind picks the event name: 0 is zion:music, 1 is zion:fm, 2 is
 * zion:download, and any other value is zion:storage. The payload's string form becomes the
 * event's detail.
 */
package app.callbacks;

import android.webkit.WebView;

import org.json.JSONObject;

import ovh.emu.zion.MainActivity;

/** Web page event emitter. */
public final class EventDispatcher implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final JSONObject payload;

    public EventDispatcher(MainActivity activity, JSONObject payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Before webReady the event is dropped, not queued, so a page that finishes
                // loading later never receives it.
                if (this.activity.webReady) {
                    WebView web = this.activity.web;
                    // JSONObject's toString yields an object literal that is valid JavaScript. A
                    // payload {"a":1} therefore produces detail: {"a":1}. The result callback is
                    // null because no value is read back.
                    web.evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent('zion:music', { detail: "
                                    + this.payload + " }))",
                            null
                    );
                }
                break;
            }
            case 1: {
                if (this.activity.webReady) {
                    WebView web = this.activity.web;
                    web.evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent('zion:fm', { detail: "
                                    + this.payload + " }))",
                            null
                    );
                }
                break;
            }
            case 2: {
                if (this.activity.webReady) {
                    WebView web = this.activity.web;
                    web.evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent('zion:download', { detail: "
                                    + this.payload + " }))",
                            null
                    );
                }
                break;
            }
            default: {
                if (this.activity.webReady) {
                    WebView web = this.activity.web;
                    web.evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent('zion:storage', { detail: "
                                    + this.payload + " }))",
                            null
                    );
                }
                break;
            }
        }
    }
}
