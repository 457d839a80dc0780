/*
 * Checks the tunnel every 30 seconds by reposting itself on the main web view. It does nothing
 * while the app is locked, the page is not ready, or pendingFlags is negative. A tunnel that is
 * down is restarted only if the page is visible; a tunnel that is up gets a TunnelProbeTask on the
 * worker executor.
 */
package app.callbacks;

import android.view.View;

import com.wireguard.android.backend.Tunnel;

import ovh.emu.zion.MainActivity;

/** Periodic tunnel check. */
public final class TunnelPoller implements Runnable {
    public final MainActivity activity;

    public TunnelPoller(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        View web = this.activity.web;
        // Reposting first keeps the 30-second cycle running even when the checks below do nothing.
        web.postDelayed(this, 30000L);
        MainActivity activity = this.activity;
        if (!activity.locked && activity.webReady && activity.pendingFlags >= 0) {
            WireGuardTunnel tunnel = activity.tunnel;
            if (tunnel.state != Tunnel.State.UP) {
                // Reconnect only while the page is visible and no connect is under way.
                View webView = this.activity.web;
                boolean visibleWeb = webView.getVisibility() == 0;
                if (visibleWeb) {
                    WireGuardTunnel tunnelCheck = this.activity.tunnel;
                    if (!tunnelCheck.connecting && !this.activity.wasPaused) {
                        // Setting -1 stops this poller, and kind-0 DelayedTask runs, from acting
                        // again until pendingFlags is reset.
                        this.activity.pendingFlags = -1;
                        this.activity.startTunnel();
                    }
                }
            } else {
                this.activity.workerExecutor.execute(new TunnelProbeTask(this.activity, 3));
            }
        }
    }
}
