/*
 * Starts MainActivity with a WireGuard config already stored and fake nodes made from local UDP
 * sockets, then checks how the app brings the tunnel up. The GoBackend used here counts a
 * handshake only when an endpoint answers a datagram, so a closed port is a dead node and a socket
 * from Harness.node or answering() is a live one. Each test stores its config, VPN consent and
 * chosen node through store() before start. It then waits on the web view or the retry button with
 * Harness.waitFor and reads the app's node state with node(). Sockets passed through keep() are
 * closed after each test, which frees their ports.
 */
package ovh.emu.zion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.wireguard.config.Config;
import com.wireguard.config.InetNetwork;
import com.wireguard.config.Peer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.AndroidKeyStore;
import standin.WebViewPage;

/** Bringing the tunnel up: VPN consent, node candidates, retry, failover, the portal's node messages. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {WebViewPage.Feature.class, WebViewPage.Compat.class},
        instrumentedPackages = "androidx.webkit")
public class TunnelTest {
    private static final String PORTAL = "https://portal.example";
    // Filled by keep() and emptied only by closeNodes. A fresh instance is created for each test.
    private final List<DatagramSocket> nodes = new ArrayList<>();

    @Before
    public void noLockEnrolled() {
        Harness.noScreenLock();
    }

    @After
    public void closeNodes() {
        for (DatagramSocket node : nodes) node.close();
    }

    @Test
    public void refusedVpnConsentShowsThePermissionError() {
        store(Harness.config("127.0.0.1:51820"), null);
        Intent consent = new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
        // A non-null prepare result means consent is still needed, so the app starts this intent
        // for a result.
        ShadowVpnService.setPrepareResult(consent);
        MainActivity activity = Harness.start().get();
        IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(consent.getComponent(), asked.intent.getComponent());

        // Cancelling the consent dialog leads to the permission error text and the error buttons.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        Harness.idle();
        assertEquals("zion needs permission to set up its WireGuard tunnel.", text(activity, R.id.status_text));
        assertErrorButtons(activity);
    }

    @Test
    public void connectsPastADeadChosenNodeWithASplitTunnelAndReportsTheNode() throws Exception {
        DatagramSocket node = keep(Harness.node("127.0.0.1"));
        int port = node.getLocalPort();
        store(Harness.config("127.0.0.1:" + port)
                .replace("Address = 10.66.0.2/32\n", "Address = 10.66.0.2/32\nDNS = 10.66.0.53\n"), "127.0.0.2");
        MainActivity activity = Harness.start().get();
        assertEquals(activity.getString(R.string.connecting), text(activity, R.id.status_text));
        WebView web = activity.findViewById(R.id.web);
        // The handshake happens off the main thread, so the test polls for up to 20 s.
        Harness.waitFor(() -> web.getVisibility() == View.VISIBLE, 20_000);
        assertEquals(PORTAL + "/", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.status).getVisibility());

        // The backend holds the config ZionTunnel built: only this app, the server routes, the
        // DNS server and the endpoint it settled on go through the tunnel.
        Config built = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity, "tunnel"), "backend"), "config");
        assertEquals(Set.of("ovh.emu.zion"), built.getInterface().getIncludedApplications());
        Peer peer = built.getPeers().get(0);
        assertEquals("127.0.0.1:" + port, peer.getEndpoint().get().toString());
        Set<String> routes = new HashSet<>();
        for (InetNetwork network : peer.getAllowedIps()) routes.add(network.toString());
        // Besides the config's two server routes, the DNS server and the chosen endpoint are each
        // routed as a single /32 address.
        assertEquals(Set.of("172.29.0.11/32", "172.29.0.16/32", "10.66.0.53/32", "127.0.0.1/32"), routes);

        // current is the node that answered; preferred still holds the stored choice.
        assertEquals("{\"current\":\"127.0.0.1\",\"preferred\":\"127.0.0.2\"}", node(web));
    }

    @Test
    public void noHandshakeShowsTheErrorAndRetryStartsAgain() throws Exception {
        // Binding and then closing the socket yields a port that nothing listens on, so the node
        // is dead.
        DatagramSocket dead = Harness.node("127.0.0.1");
        int port = dead.getLocalPort();
        dead.close();
        store(Harness.config("127.0.0.1:" + port), "127.0.0.1");
        MainActivity activity = Harness.start().get();
        View retry = activity.findViewById(R.id.retry);
        // This waits longer than the 20 s connect waits, because the app first has to give up on
        // the handshake.
        Harness.waitFor(() -> retry.getVisibility() == View.VISIBLE, 25_000);
        assertEquals("The WireGuard server doesn't answer. Check your internet connection, or the config.",
                text(activity, R.id.status_text));
        assertErrorButtons(activity);

        // Now a node answers on the same port. The click switches to "connecting" and hides retry
        // synchronously, before any handshake.
        keep(answering("127.0.0.1", port));
        retry.performClick();
        assertEquals(activity.getString(R.string.connecting), text(activity, R.id.status_text));
        assertEquals(View.GONE, retry.getVisibility());
        WebView web = activity.findViewById(R.id.web);
        Harness.waitFor(() -> web.getVisibility() == View.VISIBLE, 20_000);
        assertEquals(PORTAL + "/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void twoMissedProbesSwitchToAnotherNodeWithTheCurrentOneLast() throws Exception {
        // zion.gateway points the probe at a closed port (surefire sets it), so every probe misses.
        System.setProperty("zion.gateway", "127.0.0.1:9");
        int port = keep(Harness.node("127.0.0.1")).getLocalPort();
        keep(answering("127.0.0.2", port));
        store(Harness.config("127.0.0.2:" + port), "127.0.0.1");
        MainActivity activity = Harness.start().get();
        WebView web = activity.findViewById(R.id.web);
        Harness.waitFor(() -> web.getVisibility() == View.VISIBLE, 20_000);
        assertEquals("{\"current\":\"127.0.0.1\",\"preferred\":\"127.0.0.1\"}", node(web));

        String switching = activity.getString(R.string.switching_node);
        String switched = activity.getString(R.string.switched_node);
        // Advancing the main looper's clock by 30 s fires the first probe. After one miss there is
        // no switch toast, so a single missed probe is tolerated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(500); // the first probe meets a closed port at once
        Harness.idle();
        assertFalse(ShadowToast.showedToast(switching));
        // A second 30 s brings the second miss, which triggers the "switching" toast and then the
        // "switched" toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Harness.waitFor(() -> ShadowToast.showedToast(switching), 5_000);
        Harness.waitFor(() -> ShadowToast.showedToast(switched), 20_000);
        // Exactly one reload happens after the switch, and the web view stays shown throughout.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(View.VISIBLE, web.getVisibility());
        // The chosen node 127.0.0.1 would come first; as the node that failed it goes last.
        assertEquals("{\"current\":\"127.0.0.2\",\"preferred\":\"127.0.0.1\"}", node(web));
    }

    @Test
    public void setNodeReconnectsToTheChosenNodeAndIgnoresABadAddress() throws Exception {
        int port = keep(Harness.node("127.0.0.1")).getLocalPort();
        keep(answering("127.0.0.2", port));
        store(Harness.config("127.0.0.1:" + port), "127.0.0.1");
        MainActivity activity = Harness.start().get();
        WebView web = activity.findViewById(R.id.web);
        Harness.waitFor(() -> web.getVisibility() == View.VISIBLE, 20_000);

        // set-node stores the preference and pushes the new preferred node to the page
        // synchronously. The reconnect comes later, so the test polls for current to follow.
        assertTrue(WebViewPage.post("ZionApp", PORTAL, true, "{\"type\":\"set-node\",\"address\":\"127.0.0.2\"}"));
        assertEquals("127.0.0.2", prefs().getString("preferredNode", null));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"preferred\":\"127.0.0.2\""));
        Harness.waitFor(() -> node(web).equals("{\"current\":\"127.0.0.2\",\"preferred\":\"127.0.0.2\"}"), 20_000);

        // The script from before the bad message is kept. An unchanged last script proves that a
        // host name triggers no reply and no reconnect.
        String last = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(WebViewPage.post("ZionApp", PORTAL, true, "{\"type\":\"set-node\",\"address\":\"node.portal.example\"}"));
        Harness.idle();
        assertEquals("127.0.0.2", prefs().getString("preferredNode", null));
        assertEquals(last, shadowOf(web).getLastEvaluatedJavascript());
        assertEquals("{\"current\":\"127.0.0.2\",\"preferred\":\"127.0.0.2\"}", node(web));
    }

    /** Asks the app for its node as the portal does; the detail of the `zion:node` event. */
    private static String node(WebView web) {
        // Example: for the script window.dispatchEvent(new CustomEvent('zion:node', { detail:
        // {"current":"a","preferred":"b"} })), the head and the four-character tail " }))" are
        // cut, leaving the JSON object. If the shape differs, the assert message shows the script.
        WebViewPage.post("ZionApp", PORTAL, true, "{\"type\":\"get-node\"}");
        String script = shadowOf(web).getLastEvaluatedJavascript();
        String head = "window.dispatchEvent(new CustomEvent('zion:node', { detail: ";
        assertTrue(script, script.startsWith(head) && script.endsWith(" }))"));
        return script.substring(head.length(), script.length() - 4);
    }

    /** A stored config, the VPN consent and the chosen node (null: none), as an earlier run left them. */
    private static void store(String config, String chosenNode) {
        // A null prepare result means VPN consent has already been given.
        ShadowVpnService.setPrepareResult(null);
        AndroidKeyStore.install();
        // ConfigStore needs the keystore provider, which is why install() runs first.
        new ConfigStore(RuntimeEnvironment.getApplication()).setConfig(config);
        // commit writes synchronously, so the activity sees the chosen node as soon as it starts.
        if (chosenNode != null) prefs().edit().putString("preferredNode", chosenNode).commit();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("zion", Context.MODE_PRIVATE);
    }

    private DatagramSocket keep(DatagramSocket node) {
        nodes.add(node);
        return node;
    }

    /** A node on a given address and port (Harness.node picks its own port). */
    private static DatagramSocket answering(String address, int port) throws Exception {
        DatagramSocket socket = new DatagramSocket(port, InetAddress.getByName(address));
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[64];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    // One byte back is enough, because the backend accepts any reply datagram as
                    // an answer.
                    socket.send(new DatagramPacket(buffer, 1, packet.getSocketAddress()));
                }
            } catch (Exception closed) {
                // the test closed the node
            }
        }, "node " + address);
        // As a daemon, a leftover listener thread cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    private static void assertErrorButtons(Activity activity) {
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retry).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.change_config).getVisibility());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
