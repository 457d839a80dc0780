/*
 * Stand-in for the WebView provider's page side (tests only). Robolectric's WebView runs no page
 * and has no WebView provider, so androidx.webkit reports the web-message features missing. These
 * Robolectric shadows make WEB_MESSAGE_LISTENER and DOCUMENT_START_SCRIPT available, keep the
 * listeners and scripts the app registers, as the provider would, and post(...) delivers a message
 * the way a page's `bridge.postMessage(data)` would: only from an origin the listener allows.
 * Use with @Config(shadows = {WebViewPage.Feature.class, WebViewPage.Compat.class},
 * instrumentedPackages = "androidx.webkit").
 */
package standin;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WebViewPage {
    private static final Map<String, Registration> LISTENERS = new HashMap<>();
    private static final List<String> SCRIPTS = new ArrayList<>();

    private WebViewPage() {
    }

    private static final class Registration {
        final WebView view;
        final Set<String> origins;
        final WebViewCompat.WebMessageListener listener;

        Registration(WebView view, Set<String> origins, WebViewCompat.WebMessageListener listener) {
            this.view = view;
            this.origins = origins;
            this.listener = listener;
        }
    }

    @Implements(WebViewFeature.class)
    public static final class Feature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            // Every other feature reports unsupported, whatever WebView the device has.
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature)
                    || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static final class Compat {
        @Implementation
        public static void addWebMessageListener(WebView view, String name, Set<String> origins,
                WebViewCompat.WebMessageListener listener) {
            // Registrations are keyed only by name across all WebViews, so reusing a name on
            // another view replaces the first one. The origin rules are not checked, whereas
            // WebView throws IllegalArgumentException for an invalid rule.
            LISTENERS.put(name, new Registration(view, origins, listener));
        }

        @Implementation
        public static ScriptHandler addDocumentStartJavaScript(WebView view, String script,
                Set<String> origins) {
            // The origins are ignored, and scripts are kept for every view together rather than
            // for each WebView.
            SCRIPTS.add(script);
            return () -> SCRIPTS.remove(script);
        }
    }

    /** Forgets what an earlier app instance registered. */
    public static void reset() {
        LISTENERS.clear();
        SCRIPTS.clear();
    }

    /** The scripts injected at document start, in order. */
    public static List<String> scripts() {
        return SCRIPTS;
    }

    /**
     * Posts [data] to the bridge object [bridge] from a page of [origin]; false when no listener
     * takes messages from there.
     */
    public static boolean post(String bridge, String origin, boolean mainFrame, String data) {
        Registration registration = LISTENERS.get(bridge);
        if (registration == null || !allowed(registration.origins, origin)) return false;
        registration.listener.onPostMessage(registration.view, new WebMessageCompat(data),
                Uri.parse(origin), mainFrame, new JavaScriptReplyProxy() {
                    @Override
                    public void postMessage(String message) {
                    }

                    @Override
                    public void postMessage(byte[] message) {
                    }
                });
        return true;
    }

    /** An origin rule is an exact origin or "scheme://*.domain" for its subdomains. */
    private static boolean allowed(Set<String> rules, String origin) {
        for (String rule : rules) {
            if (rule.equals(origin)) return true;
            int star = rule.indexOf("://*.");
            if (star > 0 && origin.startsWith(rule.substring(0, star + 3))
                    && origin.endsWith(rule.substring(star + 4))) return true;
        }
        return false;
    }
}
