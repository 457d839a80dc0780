/*
 * Robolectric tests for portal downloads, run against a local HttpServer, a registered
 * MediaStoreProvider and the portal activity that PortalTest.portal opens over a UDP node.
 * Downloads start either through the WebView's DownloadListener or through messages the page posts
 * on the ZionDownloads bridge; controls and open requests go over the ZionApp channel. The app
 * reports progress by evaluating a `zion:download` CustomEvent script in the WebView, and event()
 * parses that script's detail JSON back out. Each test waits for a state in that JSON and then
 * checks the bytes stored in the MediaStore Downloads entry and any toast.
 */
package ovh.emu.zion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.MediaStoreProvider;
import standin.WebViewPage;

/** Downloads from the portal: the WebView's, the ZionDownloads bridge's, and their controls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebViewPage.Feature.class, WebViewPage.Compat.class}, instrumentedPackages = "androidx.webkit")
public class DownloadsTest {
    private static final String PORTAL = "https://portal.example";
    // 300,000 ASCII bytes: /slow sends the first 1,000 at once and the other 299,000 only after
    // the gate opens.
    private static final byte[] BODY = "z".repeat(300_000).getBytes(StandardCharsets.US_ASCII);

    private DatagramSocket node;
    private HttpServer server;
    // Opened once per test, by the test itself or at the latest in stop(), so the /slow handler
    // never waits out its 20 seconds after a test ends.
    private final CountDownLatch gate = new CountDownLatch(1);
    private MainActivity activity;
    private WebView web;

    @Before
    public void start() throws Exception {
        // Registers the provider under the MediaStore authority, so the app's saved files and the
        // queries in rowUri go through it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Port 0 lets the system pick a free loopback port; url() reads the real one back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool keeps a /slow handler blocked on the gate from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/go", exchange -> {
            exchange.getResponseHeaders().add("Location", "/report");
            // A 302 with length -1 sends no body; the saved name can only come from /report's
            // header, so the test confirms that the redirect is followed.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/report", exchange -> {
            // Gives both filename and filename*; the test expects the decoded filename* value
            // "résumé+1.txt", with the '+' kept as a literal character, not the plain.txt name.
            exchange.getResponseHeaders().add("Content-Disposition",
                    "attachment; filename=\"plain.txt\"; filename*=UTF-8''r%C3%A9sum%C3%A9+1.txt");
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(BODY); }
        });
        // The first part at once, the rest when the test opens the gate.
        server.createContext("/slow", exchange -> {
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"slow.bin\"");
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY, 0, 1000);
                out.flush();
                // await returns false on timeout, and the rest is then written anyway; an
                // exception here means the app closed the connection.
                gate.await(20, TimeUnit.SECONDS);
                out.write(BODY, 1000, BODY.length - 1000);
            } catch (Exception e) {
                // the app hung up (cancel)
            }
        });
        server.start();
        // The node socket and the portal activity have to exist before each test, since every
        // download is started from that activity's WebView.
        node = Harness.node("127.0.0.1");
        activity = PortalTest.portal(node);
        web = activity.findViewById(R.id.web);
    }

    @After
    public void stop() {
        // Releases a handler still blocked on the gate before the server stops.
        gate.countDown();
        server.stop(0);
        node.close();
    }

    @Test
    public void aDownloadFromTheWebViewIsSavedUnderItsContentDispositionName() throws Exception {
        // The content disposition is passed as null, so the file name must come from the server's
        // response after the redirect.
        shadowOf(web).getDownloadListener().onDownloadStart(
                url("/go"), web.getSettings().getUserAgentString(), null, "text/plain", BODY.length);
        JSONObject done = waitForState("completed");
        assertEquals("résumé+1.txt", done.getString("name"));
        assertEquals(BODY.length, done.getLong("received"));
        assertEquals(BODY.length, done.getLong("total"));
        assertTrue(done.getBoolean("openable"));
        // The completed event must report the full 300,000 bytes received out of 300,000 and mark
        // the file as openable and in a folder.
        assertTrue(done.getBoolean("folder"));
        assertArrayEquals(BODY, saved("résumé+1.txt"));
        Harness.waitFor(() -> ShadowToast.getLatestToast() != null, 5000);
        assertEquals("Saved to Download/résumé+1.txt", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPausedDownloadWaitsAndResumes() throws Exception {
        int id = startSlow();
        // The pause is sent while only the first 1,000 bytes have arrived, before the gate lets
        // the rest through.
        control(id, "pause");
        gate.countDown();
        waitForState("paused");
        // After 600 ms the state must still be paused, so no data kept flowing and no later event
        // replaced it.
        Thread.sleep(600);
        Harness.idle();
        assertEquals("paused", event().getString("state"));
        control(id, "resume");
        JSONObject done = waitForState("completed");
        assertEquals(id, done.getInt("id"));
        // The resumed download still ends with all 300,000 bytes in slow.bin.
        assertArrayEquals(BODY, saved("slow.bin"));
    }

    @Test
    public void aCancelledDownloadLeavesNoFileAndNoToast() throws Exception {
        int id = startSlow();
        control(id, "cancel");
        gate.countDown();
        assertEquals(id, waitForState("cancelled").getInt("id"));
        // After a cancel, no Downloads entry named slow.bin exists and no toast was shown.
        assertNull(saved("slow.bin"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void fileDataFromThePageIsSavedUnderTheLastPartOfItsName() throws Exception {
        byte[] text = "hello from a blob".getBytes(StandardCharsets.UTF_8);
        // NO_WRAP keeps the Base64 on one line; the name includes a folder part that must be
        // dropped.
        assertTrue(bridge(new JSONObject().put("data", Base64.encodeToString(text, Base64.NO_WRAP))
                .put("name", "notes/hello.txt").put("mime", "text/plain")));
        JSONObject done = waitForState("completed");
        assertEquals("hello.txt", done.getString("name"));
        assertArrayEquals(text, saved("hello.txt"));
    }

    @Test
    public void unreadableDataAndPageErrorsAreToasted() throws Exception {
        // Text that isn't Base64 can't be decoded, and the failure is reported by toast alone.
        bridge(new JSONObject().put("data", "***not base64***").put("name", "x.bin"));
        assertEquals("Download failed: unreadable file", ShadowToast.getTextOfLatestToast());
        bridge(new JSONObject().put("error", "the blob was revoked"));
        assertEquals("Download failed: the blob was revoked", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyHttpsPortalUrlsAreDownloaded() throws Exception {
        // The last script evaluated so far; if no new event follows the next two messages, the app
        // started no download for them.
        String before = shadowOf(web).getLastEvaluatedJavascript();
        bridge(new JSONObject().put("url", url("/report")).put("name", "a.txt"));
        // An http URL to the local server and an https URL on another host are both refused.
        bridge(new JSONObject().put("url", "https://elsewhere.example/a.txt").put("name", "a.txt"));
        assertEquals(before, shadowOf(web).getLastEvaluatedJavascript());
        // An https URL on a subdomain of the portal host is accepted and gets a progressing event
        // at once.
        bridge(new JSONObject().put("url", "https://files.portal.example/r.pdf").put("name", "r.pdf"));
        assertEquals("r.pdf", event().getString("name"));
        assertEquals("progressing", event().getString("state"));
        // The download can't reach that host, so it ends interrupted and a failure toast follows.
        assertEquals("r.pdf", waitForState("interrupted").getString("name")); // no network here
        Harness.waitFor(() -> ShadowToast.getLatestToast() != null, 5000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed: "));
    }

    @Test
    public void anImageIsCopiedToTheClipboardOrTheFailureToasted() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        bridge(new JSONObject().put("clipboard", true)
                .put("data", Base64.encodeToString(png, Base64.NO_WRAP)).put("mime", "image/png"));
        ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("image/png", clip.getDescription().getMimeType(0));
        Uri uri = clip.getItemAt(0).getUri();
        // The clip points at a cache file served through the app's own content authority, and that
        // URI reads back the same bytes.
        assertEquals("content://ovh.emu.zion.files/cache/clipboard.png", uri.toString());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(png, in.readAllBytes());
        }
        assertNull(ShadowToast.getLatestToast());
        bridge(new JSONObject().put("clipboard", true).put("data", "***not base64***").put("mime", "image/png"));
        // Undecodable data for the clipboard gives its own toast text.
        assertEquals("Couldn't copy the image", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDownloadsAppAndTheSavedFileOpenOrATextSaysWhyNot() throws Exception {
        bridge(new JSONObject().put("data", Base64.encodeToString(new byte[] {1, 2, 3}, Base64.NO_WRAP))
                .put("name", "three.bin").put("mime", "application/pdf"));
        int id = waitForState("completed").getInt("id");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Clears earlier starts so the next getNextStartedActivity returns the one that the portal
        // message caused.
        app.clearNextStartedActivities();

        portal(new JSONObject().put("type", "download-show"));
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, app.getNextStartedActivity().getAction());
        portal(new JSONObject().put("type", "download-open").put("id", id));
        Intent view = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The open intent must point at the MediaStore entry and keep the MIME type the page sent.
        assertEquals(rowUri("three.bin"), view.getData());

        // From here startActivity fails when no activity resolves the intent, and the app must
        // show a toast instead.
        app.checkActivities(true); // a phone without those apps
        portal(new JSONObject().put("type", "download-show"));
        Harness.idle();
        assertEquals("No Downloads app here", ShadowToast.getTextOfLatestToast());
        portal(new JSONObject().put("type", "download-open").put("id", id));
        Harness.idle();
        assertEquals("No app here opens this file", ShadowToast.getTextOfLatestToast());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the gated download as the WebView would; its id from the first event. */
    private int startSlow() throws Exception {
        shadowOf(web).getDownloadListener().onDownloadStart(
                url("/slow"), web.getSettings().getUserAgentString(), null, null, BODY.length);
        assertEquals("progressing", event().getString("state"));
        return event().getInt("id");
    }

    private void control(int id, String action) throws Exception {
        portal(new JSONObject().put("type", "download-control").put("id", id).put("action", action));
    }

    private static void portal(JSONObject message) {
        // Messages on the ZionApp channel must be delivered, so post's result is asserted here.
        assertTrue(WebViewPage.post("ZionApp", PORTAL, true, message.toString()));
    }

    private static boolean bridge(JSONObject message) {
        // Returns post's result without asserting it, since some tests send messages that the app
        // is expected to refuse.
        return WebViewPage.post("ZionDownloads", PORTAL, true, message.toString());
    }

    /** The detail of the last `zion:download` event the app sent to the page. */
    private JSONObject event() throws Exception {
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // The script is passed as the failure message, so a wrong script shows up in the test
        // output.
        assertTrue(js, js.startsWith("window.dispatchEvent(new CustomEvent('zion:download',"));
        // "{ detail: " is 10 characters long; for "…('zion:download', { detail: {"id":1} }))" the
        // substring keeps just {"id":1}.
        return new JSONObject(js.substring(js.indexOf("{ detail: ") + 10, js.lastIndexOf(" }))")));
    }

    private JSONObject waitForState(String state) throws Exception {
        Harness.waitFor(() -> {
            try {
                // A script that isn't a download event, or JSON without a state, makes event()
                // throw, which counts as not yet.
                return state.equals(event().getString("state"));
            } catch (Exception e) {
                return false;
            }
        }, 20_000);
        // Reads the last event again after the wait and returns it.
        return event();
    }

    /** The MediaStore Downloads entry named [name], or null. */
    private Uri rowUri(String name) {
        // The projection puts _ID at column 0 and DISPLAY_NAME at column 1; the first entry whose
        // name matches wins.
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            while (cursor.moveToNext()) {
                if (name.equals(cursor.getString(1))) {
                    return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                }
            }
        }
        return null;
    }

    /** The bytes saved in the Downloads entry named [name], or null. */
    private byte[] saved(String name) throws Exception {
        Uri uri = rowUri(name);
        // No entry means nothing was saved, which lets a test assert null after a cancel.
        if (uri == null) return null;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }
}
