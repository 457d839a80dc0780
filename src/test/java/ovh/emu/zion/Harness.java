/*
 * Gives the Robolectric tests a shared setup: a WireGuard config built on freshly generated keys,
 * a local UDP node that answers on its own port, MainActivity started the way the launcher starts
 * it, and a wait loop. The tests that need a live portal start a node, store a config whose
 * endpoint is that node's port, call start, then use waitFor until the worker threads' results
 * have reached the main thread.
 */
package ovh.emu.zion;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import com.wireguard.crypto.KeyPair;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import standin.AndroidKeyStore;
import standin.WebViewPage;

/** What the tests share: made-up configs, a node that answers, the app's start, waiting. */
final class Harness {
    private Harness() {
    }

    /** A WireGuard config with a fresh key pair and one peer at [endpoint]. */
    static String config(String endpoint) {
        // Two separate key pairs are generated, so the peer's public key is never the interface's
        // own, and every call yields different keys.
        return "[Interface]\nPrivateKey = " + new KeyPair().getPrivateKey().toBase64()
                + "\nAddress = 10.66.0.2/32\n\n[Peer]\nPublicKey = "
                + new KeyPair().getPublicKey().toBase64() + "\nAllowedIPs = 0.0.0.0/0\nEndpoint = "
                + endpoint + "\n";
    }

    /** A node: answers every UDP datagram on [address], on a port of its own. Close it after. */
    static DatagramSocket node(String address) throws Exception {
        // Port 0 lets the system pick a free port; callers read it back with getLocalPort.
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(address));
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[64];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    // Only the first byte of the received buffer goes back, to whichever address
                    // sent the datagram.
                    socket.send(new DatagramPacket(buffer, 1, packet.getSocketAddress()));
                } catch (Exception e) {
                    // Closing the socket makes receive throw, which ends the thread; any other
                    // failure ends it as well.
                    return;
                }
            }
        }, "node");
        // A daemon thread cannot keep the test JVM alive if a node is never closed.
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    /** The app's start as the launcher does it, with the device's keystore stood in for. */
    static ActivityController<MainActivity> start() {
        AndroidKeyStore.install();
        WebViewPage.reset();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        // Runs whatever setup posted to the main looper, so callers see the settled activity.
        idle();
        return controller;
    }

    /** A device without an enrolled screen lock or biometric: the app starts unlocked. */
    static void noScreenLock() {
        ShadowBiometricManager biometrics = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(false);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until [done] holds (work on the app's worker threads). */
    static void waitFor(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // Polls every 50 ms. Each round idles the looper first, so callbacks posted from worker
        // threads run before the check. A condition that already holds returns after one idle, and
        // passing the deadline throws AssertionError.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }
}
