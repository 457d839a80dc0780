/*
 * Starts the WireGuard tunnel in two stages that share this class. Kind 0 parses the config,
 * resolves its endpoints and waits on each in turn until one comes up. It may then switch to the
 * primary node's endpoint, records the chosen host in currentNode and posts a kind 1 task to the
 * UI thread with the outcome. Kind 1 drops outcomes whose generation no longer matches
 * connectFlags. Otherwise it shows the web view and loads or reloads the page, or shows a retry
 * message. The hint given to kind 0 travels into kind 1's node field.
 */
package app.callbacks;

import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.wireguard.config.Config;

import java.util.Iterator;
import java.util.List;

import ovh.emu.zion.MainActivity;

public final class TunnelStartTask implements Runnable {
    public final MainActivity activity;
    public final String node;
    public final int generation;
    /**
     * Holds the hint text for kind 0 and the outcome for kind 1: l0.f_2.a after success, or an
     * l0.b_2 after a failure.
     */
    public final Object result;
    public final int kind;

    /**
     * Builds the UI-thread stage; node here is the hint that kind 0 was given, not a config.
     */
    public TunnelStartTask(int generation, MainActivity activity, Object result, String node) {
        this.kind = 1;
        this.generation = generation;
        this.activity = activity;
        this.result = result;
        this.node = node;
    }

    /**
     * Builds the connecting stage; node is the config text handed to MainActivity.parseConfig, and
     * hint may be null.
     */
    public TunnelStartTask(MainActivity activity, String node, String hint, int generation) {
        this.kind = 0;
        this.activity = activity;
        this.node = node;
        this.result = hint;
        this.generation = generation;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                String node = this.node;
                String hint = (String) this.result;
                int generation = this.generation;
                int i5 = MainActivity.DEFAULT_FLAGS;
                Object failure;
                try {
                    mainActivity.getClass();
                    Config parseConfig = MainActivity.parseConfig(node);
                    // A stored preferredNode takes precedence. Without one, the saved primaryNode,
                    // possibly null, is given to resolveEndpoints.
                    String preferredNode = mainActivity.getPreferences().getString("preferredNode", null);
                    WireGuardTunnel wireGuardTunnel = mainActivity.tunnel;
                    if (wireGuardTunnel != null) {
                        List<String> resolveEndpoints = wireGuardTunnel.resolveEndpoints(parseConfig, preferredNode == null ? mainActivity.getPreferences().getString("primaryNode", null) : preferredNode);
                        // With a hint, the endpoint list goes through m0.h.V with a
                        // PrefixComparator built from the hint; without one it is used as
                        // resolved.
                        List<String> filter = hint != null ? m0.h.V(resolveEndpoints, new PrefixComparator(hint)) : resolveEndpoints;
                        // Try each endpoint until one completes a handshake; a lone endpoint gets a longer wait.
                        long j5 = filter.size() > 1 ? 8000L : 15000L;
                        // With three endpoints each wait is 8000 ms, so a set that never answers
                        // costs up to 24 seconds. A single endpoint waits 15000 ms.
                        Iterator<String> it = filter.iterator();
                        String reachable;
                        while (true) {
                            if (!it.hasNext()) {
                                reachable = null;
                                break;
                            }
                            String next = it.next();
                            if (MainActivity.waitForTunnelUp(mainActivity, parseConfig, j5, next)) {
                                reachable = next;
                                break;
                            }
                        }
                        String str = reachable;
                        if (str != null) {
                            // The primary-node check runs only when no preferredNode is stored, so
                            // a stored preferred node is never replaced here.
                            if (preferredNode == null) {
                                String fetchPrimaryAddress = MainActivity.fetchPrimaryAddress();
                                if (fetchPrimaryAddress != null) {
                                    // The fetched primary address is saved, so later starts
                                    // without a preferred node pass it to resolveEndpoints.
                                    mainActivity.getPreferences().edit().putString("primaryNode", fetchPrimaryAddress).apply();
                                }
                                Iterator<String> it2 = filter.iterator();
                                String primaryEndpoint;
                                while (true) {
                                    if (!it2.hasNext()) {
                                        primaryEndpoint = null;
                                        break;
                                    }
                                    String next2 = it2.next();
                                    // If fetchPrimaryAddress is null the text tested is "null:".
                                    // The later null check on fetchPrimaryAddress keeps such a
                                    // match from being used.
                                    if (C0.o_2.T(next2, fetchPrimaryAddress + ":")) {
                                        primaryEndpoint = next2;
                                        break;
                                    }
                                }
                                String str2 = primaryEndpoint;
                                // Prefer the primary node's endpoint when it differs from the one that answered.
                                if (fetchPrimaryAddress != null && !fetchPrimaryAddress.equals(hint) && str2 != null && !str2.equals(str)) {
                                    // If the primary endpoint fails, the endpoint that answered
                                    // first is waited on again. The attempt fails only if that
                                    // wait fails too.
                                    if (MainActivity.waitForTunnelUp(mainActivity, parseConfig, j5, str2)) {
                                        str = str2;
                                    } else if (!MainActivity.waitForTunnelUp(mainActivity, parseConfig, j5, str)) {
                                        throw new IllegalStateException("no handshake");
                                    }
                                }
                            }
                            // currentNode keeps the text before the index C0.o_2.O returns for
                            // ':', or the whole endpoint when it returns -1.
                            int indexOf = C0.o_2.O(str, ':');
                            if (indexOf != -1) {
                                str = str.substring(0, indexOf);
                                v0.c_2.d("substring(...)", str);
                            }
                            mainActivity.currentNode = str;
                        } else {
                            // Kind 1 checks for this same "no handshake" message to pick the text
                            // the user sees.
                            throw new IllegalStateException("no handshake");
                        }
                    } else {
                        // A null tunnel makes throw null raise a NullPointerException, which the
                        // surrounding catch turns into a failure outcome.
                        v0.c_2.g("tunnel");
                        throw null;
                    }
                    failure = l0.f_2.a;
                } catch (Throwable th2) {
                    failure = new l0.b_2(th2);
                }
                // generation lets kind 1 detect that a newer attempt began in the meantime; hint
                // is passed as the node argument.
                mainActivity.runOnUiThread(new TunnelStartTask(generation, mainActivity, failure, hint));
                return;
            default:
                MainActivity mainActivity2 = this.activity;
                int i10 = mainActivity2.connectFlags;
                int i11 = this.generation;
                // Results of an outdated attempt are ignored.
                if (i11 == i10) {
                    // Only the current attempt clears pendingFlags.
                    mainActivity2.pendingFlags = 0;
                    Object finished = this.result;
                    boolean z10 = finished instanceof l0.b_2;
                    String str3 = this.node;
                    if (!z10) {
                        // A success for a hinted attempt while pendingFlag is set shows a short
                        // toast and reloads the page. Otherwise a page that is already loaded only
                        // gets a node event.
                        if (str3 != null && mainActivity2.pendingFlag) {
                            Toast.makeText(mainActivity2, 2131689543, 0).show();
                            WebView webView = mainActivity2.web;
                            if (webView == null) {
                                v0.c_2.g("web");
                                throw null;
                            }
                            webView.reload();
                        } else if (mainActivity2.urlLoaded) {
                            mainActivity2.dispatchNodeEvent(null);
                        }
                        mainActivity2.pendingFlag = false;
                        View view = mainActivity2.web;
                        if (view != null) {
                            // Visibility 0 is View.VISIBLE and 8 is View.GONE. A hidden web view
                            // is shown, and the status and setup views are hidden.
                            if (view.getVisibility() != 0) {
                                View view2 = mainActivity2.statusView;
                                if (view2 == null) {
                                    v0.c_2.g("status");
                                    throw null;
                                }
                                view2.setVisibility(8);
                                View view3 = mainActivity2.setupView;
                                if (view3 == null) {
                                    v0.c_2.g("setup");
                                    throw null;
                                }
                                view3.setVisibility(8);
                                View view4 = mainActivity2.web;
                                if (view4 == null) {
                                    v0.c_2.g("web");
                                    throw null;
                                }
                                view4.setVisibility(0);
                                // The first success loads the start page and sets urlLoaded; later
                                // ones reload what is shown.
                                if (!mainActivity2.urlLoaded) {
                                    mainActivity2.urlLoaded = true;
                                    WebView webView2 = mainActivity2.web;
                                    if (webView2 != null) {
                                        webView2.loadUrl("https://portal.example/");
                                    } else {
                                        v0.c_2.g("web");
                                        throw null;
                                    }
                                } else {
                                    WebView webView3 = mainActivity2.web;
                                    if (webView3 == null) {
                                        v0.c_2.g("web");
                                        throw null;
                                    }
                                    webView3.reload();
                                }
                            }
                        } else {
                            v0.c_2.g("web");
                            throw null;
                        }
                    }
                    Throwable error = l0.c_2.a(finished);
                    if (error != null) {
                        // A hinted attempt that fails while the web view is already visible is
                        // dropped silently, and the page stays as it is.
                        if (str3 != null) {
                            View view5 = mainActivity2.web;
                            if (view5 == null) {
                                v0.c_2.g("web");
                                throw null;
                            } else if (view5.getVisibility() == 0) {
                                return;
                            }
                        }
                        // When v0.c_2.a holds for the message and "no handshake", the connectivity
                        // advice is shown. Otherwise the message follows a generic prefix, and a
                        // null message appears as "null".
                        mainActivity2.showRetry(v0.c_2.a(error.getMessage(), "no handshake") ? "The WireGuard server doesn't answer. Check your internet connection, or the config." : "Couldn't start the WireGuard tunnel: " + error.getMessage());
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
