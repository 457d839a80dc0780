/*
 * Stand-in for the WebView provider's statics (tests only): WebChromeClient.FileChooserParams
 * .parseResult asks WebViewFactory.getProvider(), which Robolectric can't load (there is no WebView
 * package). This Robolectric shadow of WebViewFactory hands out a provider whose only part,
 * parseFileChooserResult, reads a picker's result as the WebView does: the chosen URIs on
 * RESULT_OK, else null. Use with @Config(shadows = FileChooserResult.class).
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

@Implements(value = WebViewFactory.class, isInAndroidSdk = false)
public final class FileChooserResult {
    @Implementation
    protected static WebViewFactoryProvider getProvider() {
        WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) proxy(
                WebViewFactoryProvider.Statics.class, "parseFileChooserResult", null);
        return (WebViewFactoryProvider) proxy(WebViewFactoryProvider.class, "getStatics", statics);
    }

    /** An object of [type] that answers [method] only: with [value], or the parsed result. */
    private static Object proxy(Class<?> type, String method, Object value) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, called, args) -> {
            // Any other method, including toString, equals and hashCode, throws here, unlike a
            // real WebView provider, which implements them all.
            if (!called.getName().equals(method)) throw new UnsupportedOperationException(called.getName());
            return value != null ? value : parse((Integer) args[0], (Intent) args[1]);
        });
    }

    private static Uri[] parse(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        if (data.getClipData() != null) {
            Uri[] uris = new Uri[data.getClipData().getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = data.getClipData().getItemAt(i).getUri();
            return uris;
        }
        return data.getData() == null ? null : new Uri[] {data.getData()};
    }
}
