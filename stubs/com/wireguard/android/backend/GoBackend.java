/*
 * Stand-in for WireGuard's GoBackend (tests and the start only; the app ships the real one).
 * The real backend loads the native library wg-go and needs Android's VPN device, neither of
 * which exists on a build machine. This one raises and lowers the tunnel through
 * Tunnel.onStateChange and reports a handshake only when the peer's endpoint really answers a UDP
 * datagram on this machine: a closed port or a silent address is a dead node.
 */
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;
import com.wireguard.config.InetEndpoint;
import com.wireguard.config.Peer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Set;

public final class GoBackend implements Backend {
    private Tunnel current;
    private Config config;
    private Statistics statistics = new Statistics();

    /**
     * The context is ignored here, whereas the real GoBackend uses it to load its native library
     * and keeps it to start its VPN service.
     */
    public GoBackend(Context context) {
    }

    @Override
    public synchronized Set<String> getRunningTunnelNames() {
        return current == null ? Collections.emptySet() : Collections.singleton(current.getName());
    }

    @Override
    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return tunnel == current ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    /** Each peer whose endpoint answers now counts as a handshake at this moment. */
    @Override
    public synchronized Statistics getStatistics(Tunnel tunnel) {
        if (tunnel != current) return new Statistics();
        for (Peer peer : config.getPeers()) {
            InetEndpoint endpoint = peer.getEndpoint().orElse(null);
            if (endpoint != null && answers(endpoint)) {
                statistics.add(peer.getPublicKey(), 0, 0, System.currentTimeMillis());
            }
        }
        return statistics;
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public boolean isAlwaysOn() {
        return false;
    }

    @Override
    public boolean isLockdownEnabled() {
        return false;
    }

    /**
     * This stub never fails, whereas the real setState throws a BackendException, for example when
     * VPN permission has not been granted.
     */
    @Override
    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        if (state == Tunnel.State.UP) {
            current = tunnel;
            this.config = config;
            statistics = new Statistics();
        } else if (tunnel == current) {
            current = null;
        }
        tunnel.onStateChange(state);
        return state;
    }

    /** One datagram out, any datagram back within 200 ms. */
    private static boolean answers(InetEndpoint endpoint) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(200);
            socket.connect(new InetSocketAddress(endpoint.getHost(), endpoint.getPort()));
            socket.send(new DatagramPacket(new byte[] {1}, 1));
            socket.receive(new DatagramPacket(new byte[64], 64));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
