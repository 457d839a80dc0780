/*
 * Runnable jobs for the activity's WireGuard tunnel, picked by kind. Kind 0 starts biometric
 * authentication. Kinds 1 and 2 set the tunnel DOWN and ignore any failure. Any other kind tests
 * whether a fixed host inside the tunnel accepts a TCP connection on port 443 within 6 seconds,
 * then reports the outcome on the UI thread through a DelayedTask. Every kind except 0 needs
 * mainActivity.tunnel set; when it is null the code calls v0.c_2.g with the field name, and throw
 * null raises a NullPointerException.
 */
package app.callbacks;

import com.wireguard.android.backend.Tunnel;

import java.net.InetSocketAddress;
import java.net.Socket;

import ovh.emu.zion.MainActivity;

public final class TunnelProbeTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public TunnelProbeTask(MainActivity mainActivity, int i5) {
        this.kind = i5;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        WireGuardTunnel wireGuardTunnel;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                int i10 = MainActivity.DEFAULT_FLAGS;
                mainActivity.authenticateBiometric();
                return;
            case 1:
                wireGuardTunnel = mainActivity.tunnel;
                if (wireGuardTunnel != null) {
                    try {
                        // Any failure while stopping is ignored, so once a tunnel exists this task
                        // always returns normally.
                        wireGuardTunnel.backend.setState(wireGuardTunnel, Tunnel.State.DOWN, null);
                        return;
                    } catch (Throwable unused) {
                        return;
                    }
                }
                v0.c_2.g("tunnel");
                throw null;
            case 2:
                wireGuardTunnel = mainActivity.tunnel;
                if (wireGuardTunnel != null) {
                    try {
                        wireGuardTunnel.backend.setState(wireGuardTunnel, Tunnel.State.DOWN, null);
                        return;
                    } catch (Throwable unused2) {
                        return;
                    }
                }
                v0.c_2.g("tunnel");
                throw null;
            default:
                if (mainActivity.tunnel != null) {
                    // Checks whether a host inside the tunnel accepts connections.
                    Object finished;
                    try {
                        Socket socket = new Socket();
                        try {
                            // Android throws NetworkOnMainThreadException for a connect on the
                            // main thread, and this one can block for up to 6000 ms, so this kind
                            // has to run off the UI thread.
                            socket.connect(new InetSocketAddress("172.29.0.11", 443), 6000);
                        } catch (Throwable th2) {
                            try {
                                throw th2;
                            } catch (Throwable th3) {
                                // The socket is passed to D0.b_2.n whether or not the connect
                                // succeeded.
                                D0.b_2.n(socket, th2);
                                throw th3;
                            }
                        }
                        D0.b_2.n(socket, null);
                        finished = l0.f_2.a;
                    } catch (Throwable th4) {
                        finished = new l0.b_2(th4);
                    }
                    // reachable is true only when the connect and the close both finished without
                    // throwing.
                    boolean reachable = !(finished instanceof l0.b_2);
                    // DelayedTask kind 0 receives the result on the UI thread.
                    mainActivity.runOnUiThread(new DelayedTask(mainActivity, reachable, 0));
                    return;
                }
                v0.c_2.g("tunnel");
                throw null;
        }
    }
}
