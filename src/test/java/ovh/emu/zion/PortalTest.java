/*
 * Checks MainActivity's WebView once the portal has loaded through a tunnel to a local node.
 * portal prepares the device, answers the VPN consent request, and waits for the portal URL;
 * PortalTest's setup runs it before every test. The tests then call the WebViewClient and
 * WebChromeClient directly, with stub requests, errors and chooser parameters built at the bottom,
 * and check the effects through Robolectric shadows on the WebView, dialogs and started
 * activities.
 */
package ovh.emu.zion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.AndroidKeyStore;
import standin.FileChooserResult;
import standin.WebViewPage;

/** The portal in the WebView: its loading, links, errors, popups and uploads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebViewPage.Feature.class, WebViewPage.Compat.class, FileChooserResult.class},
        instrumentedPackages = "androidx.webkit")
public class PortalTest {
    private DatagramSocket node;
    private MainActivity activity;
    private WebView web;

    @Before
    public void connect() throws Exception {
        node = Harness.node("127.0.0.1");
        activity = portal(node);
        web = activity.findViewById(R.id.web);
    }

    @After
    public void close() {
        node.close();
    }

    /**
     * The app started on a stored config whose node answers, on a phone with no screen lock
     * (Robolectric's default has one), the VPN consent given, waited for until the portal loads.
     */
    static MainActivity portal(DatagramSocket node) throws Exception {
        ShadowBiometricManager biometrics = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // With no authenticator enrolled, the app starts unlocked and goes straight on to connect.
        biometrics.setCanAuthenticate(false);
        AndroidKeyStore.install();
        new ConfigStore(RuntimeEnvironment.getApplication())
                .setConfig(Harness.config("127.0.0.1:" + node.getLocalPort()));
        MainActivity activity = Harness.start().get();
        // The first start asks for VPN consent through an activity for result.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // prepare now returns null, so when the app gets RESULT_OK it finds consent already given.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        // Clearing the consent launch means later checks of started activities see only what each
        // test triggers.
        application().clearNextStartedActivities();
        WebView web = activity.findViewById(R.id.web);
        Harness.waitFor(() -> "https://portal.example/".equals(shadowOf(web).getLastLoadedUrl()), 20_000);
        return activity;
    }

    @Test
    public void afterConnectThePortalLoadsWithItsSettingsAndTheDownloadBridge() {
        WebSettings settings = web.getSettings();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.supportMultipleWindows());
        // The app appends its own token to the WebView's user agent.
        assertTrue(settings.getUserAgentString().endsWith(" ZionApp/1.20"));
        // Exactly one script is injected, with its origin placeholder replaced by the portal
        // origin.
        assertEquals(1, WebViewPage.scripts().size());
        String script = WebViewPage.scripts().get(0);
        assertTrue(script.contains("new URL('https://portal.example')"));
        assertFalse(script.contains("__PORTAL_ORIGIN__"));
    }

    @Test
    public void portalLinksStayInTheWebViewOthersOpenInAnotherApp() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // False keeps the load in the WebView; this holds for the portal origin, its subdomains,
        // about:blank, and blob and data URLs.
        for (String url : new String[] {"https://portal.example/chat", "https://files.portal.example/a",
                "about:blank", "blob:https://portal.example/12ab", "data:text/plain,hi"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(web, request(url, true)));
        }
        assertNull(application().getNextStartedActivity());
        // Plain http, a host that only begins with the portal's name, and mailto all go out as
        // ACTION_VIEW Intents.
        for (String url : new String[] {"https://elsewhere.example/", "http://portal.example/",
                "https://portal.example.evil.example/", "mailto:someone@example.org"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, request(url, true)));
            Intent intent = application().getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // checkActivities(true) makes starting an unresolvable Intent fail; the app still claims
        // the URL and no exception escapes.
        application().checkActivities(true); // no app on this phone opens anything
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/", true)));
        assertNull(application().getNextStartedActivity());
    }

    @Test
    public void aFailedPortalLoadShowsTheErrorScreenAndRetryReloadsIt() throws Exception {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A failed subresource load leaves the page up; only a main-frame failure hides it.
        client.onReceivedError(web, request("https://portal.example/app.js", false), error());
        assertEquals(View.VISIBLE, web.getVisibility());
        client.onReceivedError(web, request("https://portal.example/", true), error());
        assertEquals(View.GONE, web.getVisibility());
        // The status text names the host and the error's description.
        assertEquals("portal.example didn't load (net::ERR_NAME_NOT_RESOLVED).",
                ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
        activity.findViewById(R.id.retry).performClick();
        Harness.waitFor(() -> web.getVisibility() == View.VISIBLE, 20_000);
        // Retry reloads the page once instead of loading the URL again.
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void popupsOpenFullScreenGoBackThenCloseAndExternalLinksLeave() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        WebView popup = openPopup(chrome);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        shadowOf(popup).pushEntryToHistory("https://portal.example/call");
        shadowOf(popup).pushEntryToHistory("https://portal.example/call/2");
        // Back in the popup dialog first steps back through the popup's history, and the dialog
        // stays open.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(popup).getGoBackInvocations());
        assertTrue(dialog.isShowing());
        // Once there is no history left, back closes the dialog, and after an idle the popup
        // WebView is destroyed.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        Harness.idle();
        assertTrue(shadowOf(popup).wasDestroyCalled());

        WebView second = openPopup(chrome); // window.close() in the popup
        // window.close() in the popup closes its dialog.
        shadowOf(second).getWebChromeClient().onCloseWindow(second);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        int dialogs = ShadowDialog.getShownDialogs().size();
        // A user-gesture window request for an external anchor opens no popup: false is returned,
        // the transport stays empty, no dialog is shown, and the link goes out as ACTION_VIEW.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(
                WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://elsewhere.example/news"));
        WebView.WebViewTransport transport = web.new WebViewTransport();
        assertFalse(chrome.onCreateWindow(web, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        assertNull(transport.getWebView());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals("https://elsewhere.example/news", application().getNextStartedActivity().getDataString());
    }

    @Test
    public void uploadsGoThroughTheChooserAndAnEarlierRequestIsAnsweredFirst() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        // A second chooser request answers the first callback with null, so the page can't wait
        // forever on a stale callback.
        assertTrue(chrome.onShowFileChooser(web, first::add, chooser()));
        assertTrue(chrome.onShowFileChooser(web, second::add, chooser()));
        assertEquals(1, first.size());
        assertNull(first.get(0));

        Intent launched = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, launched.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The picked content URI comes back to the second callback as a one-element array.
        shadowOf(activity).receiveResult(launched, Activity.RESULT_OK, new Intent().setData(photo));
        Harness.idle();
        assertEquals(1, second.size());
        assertArrayEquals(new Uri[] {photo}, second.get(0));
    }

    private WebView openPopup(WebChromeClient chrome) {
        // A window request without a user gesture returns true and, once the looper runs, places a
        // popup WebView in the transport.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(web, false, false,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        Harness.idle();
        return transport.getWebView();
    }

    private static ShadowApplication application() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** What the WebView hands the client for a navigation or a resource load. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // Every request is a GET with a gesture, no redirect and no headers; only its URL and
        // main-frame flag vary.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            // A host lookup failure whose description the status text quotes.
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    /** What the WebView hands the chrome client for an {@code <input type=file>}. */
    private static WebChromeClient.FileChooserParams chooser() {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            // The chooser Intent that the app launches, with ACTION_GET_CONTENT checked by the
            // upload test.
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
            }
        };
    }
}
