/*
 * Robolectric tests that drive MainActivity's setup screen through its three ways in (pasted text,
 * a picked document and a scanned QR result) and check what ends up in ConfigStore and which
 * screen shows. Each test starts the activity through Harness, acts on real views, then calls
 * Harness.idle() so posted work has run before it asserts. Tests that need a stored config call
 * AndroidKeyStore.install() and write through ConfigStore before the activity starts, so the
 * activity finds the config at launch. The helpers pick, scan, dialog, read and text wrap the
 * result intents, the topmost dialog, and the file and view text the tests check.
 */
package ovh.emu.zion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.client.android.Intents;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;

import standin.AndroidKeyStore;
import standin.WebViewPage;

/** The config comes in by paste, file or QR code, is kept encrypted, and can be changed. */
@RunWith(RobolectricTestRunner.class)
public class ConfigImportTest {

    /** The device has no authenticator enrolled (Robolectric's default has one): the app starts unlocked. */
    @Before
    public void unlockedDevice() {
        LockAndBackTest.enrol(false);
    }

    @Test
    public void pastedConfigIsStoredEncryptedAndTheTunnelStarts() throws Exception {
        MainActivity activity = Harness.start().get();
        String config = Harness.config("127.0.0.1:9");
        // Opens the paste dialog; the idle call lets it show before dialog() fetches the latest
        // one.
        activity.findViewById(R.id.paste_text).performClick();
        Harness.idle();
        AlertDialog dialog = dialog("Paste WireGuard config");
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(config);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();
        // The tunnel start waits on Android's VPN consent here, so the connecting text stays.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.status).getVisibility());
        assertEquals("Connecting to zion…", text(activity, R.id.status_text));

        File xml = new File(activity.getDataDir(), "shared_prefs/wireguard.xml");
        // read() returns "" until the prefs file exists, so the split gives one part; three string
        // entries give four parts, which is the first count above 3.
        Harness.waitFor(() -> read(xml).split("<string ").length > 3, 5000); // two keysets and the config
        assertFalse(read(xml).contains("PrivateKey"));
        // Takes the config's second line, which this test treats as the PrivateKey line, and drops
        // the "PrivateKey = " prefix, so only the bare key value is searched for in the file.
        assertFalse(read(xml).contains(config.split("\n")[1].substring("PrivateKey = ".length())));
        // A new ConfigStore over the same prefs must decrypt back to exactly the pasted text.
        assertEquals(config, new ConfigStore(activity).getConfig());
    }

    @Test
    public void chosenFileWithoutPeerIsRefusedAndAnUnreadableFileIsReported() throws Exception {
        MainActivity activity = Harness.start().get();
        String config = Harness.config("127.0.0.1:9");
        File file = new File(activity.getCacheDir(), "zion.conf");
        // Writes only the text before "[Peer]", so the file is a config with no peer section.
        Files.write(file.toPath(), config.substring(0, config.indexOf("[Peer]")).getBytes(StandardCharsets.UTF_8));

        pick(activity, Uri.fromFile(file));
        assertEquals("The config has no [Peer] (server) section.", text(activity, R.id.setup_error));

        // This file is never written, so opening it fails and the error text takes the "Can't read
        // that file: " form.
        pick(activity, Uri.fromFile(new File(activity.getCacheDir(), "gone.conf")));
        assertTrue(text(activity, R.id.setup_error).startsWith("Can't read that file: "));
        // After both failures the setup screen is still the one shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setup).getVisibility());
    }

    @Test
    public void scannedTextThatIsNoConfigIsRefusedAndACancelledScanChangesNothing() {
        MainActivity activity = Harness.start().get();
        IntentForResult scan = scan(activity);
        // The scan intent must carry this prompt and limit the scan to QR codes.
        assertEquals("Scan the WireGuard QR code", scan.intent.getStringExtra(Intents.Scan.PROMPT_MESSAGE));
        assertEquals("QR_CODE", scan.intent.getStringExtra(Intents.Scan.FORMATS));
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "hello zion"));
        Harness.idle();
        // The refusal text is kept so the cancelled scan below can be shown to leave it unchanged.
        String refusal = text(activity, R.id.setup_error);
        assertTrue(refusal.startsWith("That isn't a valid WireGuard config: "));

        // A cancelled scan returns no data intent; the error text and the setup screen must stay
        // as they were.
        shadowOf(activity).receiveResult(scan(activity).intent, Activity.RESULT_CANCELED, null);
        Harness.idle();
        assertEquals(refusal, text(activity, R.id.setup_error));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setup).getVisibility());
    }

    @Test
    @Config(shadows = {WebViewPage.Feature.class, WebViewPage.Compat.class}, instrumentedPackages = "androidx.webkit")
    public void restartWithStoredConfigConnectsAndThePortalsChangeConfigRemovesIt() throws Exception {
        // The socket from Harness.node supplies the port the stored config points at;
        // try-with-resources closes it when the test ends.
        try (DatagramSocket node = Harness.node("127.0.0.1")) {
            ShadowVpnService.setPrepareResult(null); // the VPN consent was given on an earlier run
            AndroidKeyStore.install();
            new ConfigStore(RuntimeEnvironment.getApplication())
                    .setConfig(Harness.config("127.0.0.1:" + node.getLocalPort()));
            MainActivity activity = Harness.start().get();
            // With a stored config the setup screen is hidden right from the start.
            assertEquals(View.GONE, activity.findViewById(R.id.setup).getVisibility());
            WebView web = activity.findViewById(R.id.web);
            // The WebView only becomes visible once the connection is up, so this waits up to 20
            // seconds.
            Harness.waitFor(() -> web.getVisibility() == View.VISIBLE, 20000);
            assertEquals("https://portal.example/", shadowOf(web).getLastLoadedUrl());

            // The page posts on the ZionApp channel from the portal origin; post must report that
            // the message was delivered.
            assertTrue(WebViewPage.post("ZionApp", "https://portal.example", true, "change-wireguard-config"));
            Harness.idle();
            dialog("Change WireGuard config?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Harness.idle();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.setup).getVisibility());
            assertEquals(View.GONE, web.getVisibility());
            // Removing the config also clears the WebView by loading about:blank.
            assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
            assertNull(new ConfigStore(activity).getConfig());
        }
    }

    @Test
    public void errorScreensChangeConfigCancelKeepsItAndTheExitDialogsRemoveClearsIt() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        AndroidKeyStore.install();
        String config = Harness.config("[::1]:51820"); // no IPv4 address: the connect fails at once
        new ConfigStore(RuntimeEnvironment.getApplication()).setConfig(config);
        MainActivity activity = Harness.start().get();
        // Waits for the connection failure text, so the error screen with its change-config button
        // is showing.
        Harness.waitFor(() -> text(activity, R.id.status_text).startsWith("Couldn't start the WireGuard tunnel"), 5000);

        activity.findViewById(R.id.change_config).performClick();
        Harness.idle();
        // The negative button keeps the config and the status screen.
        dialog("Change WireGuard config?").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.status).getVisibility());
        assertEquals(config, new ConfigStore(activity).getConfig());

        // Back opens the "Close zion?" dialog, whose neutral button leads to the same
        // change-config dialog.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Harness.idle();
        dialog("Close zion?").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Harness.idle();
        dialog("Change WireGuard config?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setup).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.status).getVisibility());
        // Confirming this time removes the stored config and returns to setup.
        assertNull(new ConfigStore(activity).getConfig());
    }

    @Test
    public void anUnreadableStoreIsStartedAfreshAndTheSetupShows() throws Exception {
        AndroidKeyStore.install();
        ConfigStore store = new ConfigStore(RuntimeEnvironment.getApplication());
        // The config is stored while the keystore still holds its keys, so the prefs contain
        // encrypted data.
        store.setConfig(Harness.config("127.0.0.1:9"));
        // The master key is gone (a restored backup, a reset keystore): both opens fail.
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        for (String alias : Collections.list(keys.aliases())) keys.deleteEntry(alias);

        MainActivity activity = Harness.start().get();
        // When the store can't be opened the activity shows setup and the store reads back as
        // empty.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setup).getVisibility());
        assertNull(new ConfigStore(activity).getConfig());
    }

    /** Choose file, and the document picker answers with [uri]. */
    private static void pick(MainActivity activity, Uri uri) {
        activity.findViewById(R.id.choose_file).performClick();
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("*/*", picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)[0]);
        // Answers the picker with RESULT_OK and the URI as the intent's data.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Harness.idle();
    }

    private static IntentForResult scan(MainActivity activity) {
        activity.findViewById(R.id.scan_qr).performClick();
        // Returns the scanner intent the click started, so a test can check its extras and answer
        // it.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The dialog on top, which must have [title]. */
    static AlertDialog dialog(String title) {
        // Takes the dialog Robolectric saw shown last; it must still be showing and carry the
        // expected title.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }

    private static String read(File file) {
        try {
            // A missing file reads as "" rather than failing, so a waitFor poll can run before the
            // file exists.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            // Read errors become an AssertionError so the test fails instead of needing a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    static String text(Activity activity, int id) {
        // Package-visible like dialog(), so other tests in this package can use it.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
