/*
 * Drives MainActivity through its lock screen, back handling and window insets. Each test chooses
 * whether an authenticator is enrolled before Harness.start. With one enrolled, the lock view and
 * a BiometricPrompt appear at once. ShadowBiometricPrompt then plays the user's answer, and
 * Harness.idle lets the activity react. The back test needs a connected portal, so it brings up a
 * local node and stores a config for it first.
 */
package ovh.emu.zion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;

import java.net.DatagramSocket;
import java.time.Duration;

import standin.AndroidKeyStore;

/** The app lock, back and exit, and the insets. */
@RunWith(RobolectricTestRunner.class)
public class LockAndBackTest {

    /** Whether the device has an authenticator enrolled. */
    static void enrol(boolean enrolled) {
        // Passing false gives the same device as Harness.noScreenLock, on which the app starts
        // unlocked.
        ShadowBiometricManager manager = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        manager.setCanAuthenticate(enrolled);
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void lockedStartAsksAtOnceAndTheFirstUnlockStartsTheSession() {
        enrol(true);
        MainActivity activity = Harness.start().get();
        assertEquals(View.VISIBLE, visibility(activity, R.id.lock));
        assertEquals(View.GONE, visibility(activity, R.id.setup));
        // The prompt already exists right after start, with no tap on unlock.
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("zion is locked", prompt.getTitle().toString());
        assertEquals("Confirm it's you to open zion", prompt.getSubtitle().toString());
        // Either a weak biometric or the device credential is accepted.
        assertEquals(BiometricManager.Authenticators.BIOMETRIC_WEAK
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL, prompt.getAllowedAuthenticators());

        // A single success hides the lock and shows the setup screen behind it.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Harness.idle();
        assertEquals(View.GONE, visibility(activity, R.id.lock));
        assertEquals(View.VISIBLE, visibility(activity, R.id.setup));
    }

    @Test
    public void anErrorShowsItsTextAndACancellationShowsNone() {
        enrol(true);
        MainActivity activity = Harness.start().get();
        // The lockout error's text is shown verbatim under the lock.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        Harness.idle();
        assertEquals(View.VISIBLE, visibility(activity, R.id.lock_error));
        assertEquals("Too many attempts", ConfigImportTest.text(activity, R.id.lock_error));

        // Tapping unlock raises a new prompt; cancelling that one clears the earlier error text
        // but leaves the app locked.
        activity.findViewById(R.id.unlock).performClick();
        Harness.idle();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        Harness.idle();
        assertEquals(View.GONE, visibility(activity, R.id.lock_error));
        assertEquals(View.VISIBLE, visibility(activity, R.id.lock));
    }

    @Test
    public void relocksAfter61SecondsInTheBackgroundButNotAfter30OrOnARotation() {
        enrol(true);
        ActivityController<MainActivity> controller = Harness.start();
        MainActivity activity = controller.get();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Harness.idle();

        // The manifest keeps the activity, and so the open session, across a rotation.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Setting the width to the height turns the portrait configuration into a landscape one.
        landscape.screenWidthDp = landscape.screenHeightDp;
        controller.configurationChange(landscape);
        Harness.idle();
        // assertSame shows that the activity was not recreated, so the unlocked session survives.
        assertSame(activity, controller.get());
        assertEquals(View.GONE, visibility(activity, R.id.lock));

        controller.pause().stop();
        // idleFor moves the looper clock on by 30 seconds while the activity is stopped; that is
        // too short to relock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        controller.restart().resume();
        Harness.idle();
        assertEquals(View.GONE, visibility(controller.get(), R.id.lock));

        controller.pause().stop();
        // After 61 seconds in the background the lock returns along with a fresh prompt, so the
        // relock threshold lies between 30 and 61 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        controller.restart().resume();
        Harness.idle();
        assertEquals(View.VISIBLE, visibility(controller.get(), R.id.lock));
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void backWhileLockedClosesTheApp() {
        enrol(true);
        MainActivity activity = Harness.start().get();
        // Back while locked finishes the activity directly, without any confirmation dialog.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnThePortalAsksThePageThenTheHistoryThenCloses() throws Exception {
        enrol(false);
        ShadowVpnService.setPrepareResult(null); // the VPN consent was given on an earlier run
        try (DatagramSocket node = Harness.node("127.0.0.1")) {
            AndroidKeyStore.install();
            new ConfigStore(RuntimeEnvironment.getApplication())
                    .setConfig(Harness.config("127.0.0.1:" + node.getLocalPort()));
            MainActivity activity = Harness.start().get();
            WebView web = activity.findViewById(R.id.web);
            // The WebView becomes visible only once the tunnel is up and the portal shows.
            Harness.waitFor(() -> web.getVisibility() == View.VISIBLE, 20000);
            ShadowWebView page = shadowOf(web);
            page.setCanGoBack(true); // the page went on: one step of history

            activity.getOnBackPressedDispatcher().onBackPressed();
            // Back first asks the page through a JavaScript hook; the double negation turns a
            // missing hook into false.
            assertEquals("!!(window.__zionBack && window.__zionBack())", page.getLastEvaluatedJavascript());
            // A "true" answer means the page used the back press itself, so the WebView history is
            // left alone.
            page.getLastEvaluatedJavascriptCallback().onReceiveValue("true"); // the page closed a panel
            assertEquals(0, page.getGoBackInvocations());

            activity.getOnBackPressedDispatcher().onBackPressed();
            // A "false" answer with history available steps back once.
            page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
            assertEquals(1, page.getGoBackInvocations());

            page.setCanGoBack(false);
            // With no history left, a "false" answer brings up the close dialog; confirming it
            // finishes the activity without any further goBack.
            activity.getOnBackPressedDispatcher().onBackPressed();
            page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
            Harness.idle();
            ConfigImportTest.dialog("Close zion?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Harness.idle();
            assertEquals(1, page.getGoBackInvocations());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void theRootIsPaddedForTheSystemBarsAndTheKeyboard() {
        enrol(false);
        MainActivity activity = Harness.start().get();
        View root = activity.findViewById(R.id.root);
        // The system bars take 63 at the top and 42 at the bottom, and the keyboard takes 700 at
        // the bottom.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 63, 0, 42))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 700))
                .build());
        assertEquals(63, root.getPaddingTop());
        // The bottom padding is the keyboard's 700, not the bars' 42 and not their sum of 742.
        assertEquals(700, root.getPaddingBottom());
    }
}
