/*
 * Reacts to biometric prompt results for the main activity. t shows or hides the error message on
 * the lock error view, depending on the code. u unlocks and then starts the tunnel. On the first
 * success this happens only if a saved config exists, and a setup error is shown otherwise. On
 * later successes it happens only if the page is ready and the tunnel is down.
 */
package app.callbacks;

import android.content.SharedPreferences;
import android.view.View;

import com.wireguard.android.backend.Tunnel;

import ovh.emu.zion.MainActivity;

/** Biometric result listener. */
public final class BiometricAuthCallback extends X.a_2 {
    public final MainActivity activity;

    public BiometricAuthCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void t(int errorCode, CharSequence errString) {
        // Error codes 10, 13 and 5 hide the message instead of showing it.
        boolean recoverable = errorCode == 10
                || errorCode == 13
                || errorCode == 5;
        // The text is set even for the hidden codes, so it is already in place if the view is
        // shown later.
        this.activity.lockErrorView.setText(errString);
        this.activity.lockErrorView.setVisibility(recoverable ? View.GONE : View.VISIBLE);
    }

    @Override
    public final void u(androidx.biometric.q_2 result) {
        this.activity.locked = false;
        this.activity.lockView.setVisibility(View.GONE);
        // The first success sets lockRequired, so the config check runs once. Later successes take
        // the webReady branch instead.
        if (!this.activity.lockRequired) {
            this.activity.lockRequired = true;
            Z.h store = this.activity.store;
            SharedPreferences subject;
            String config;
            // A failing read counts as a missing config.
            try {
                subject = (SharedPreferences) store.b;
                config = subject.getString("config", null);
            } catch (Throwable e) {
                config = null;
            }
            if (config == null) {
                this.activity.showSetupError(null);
            } else {
                this.activity.startTunnel();
            }
        } else if (this.activity.webReady) {
            WireGuardTunnel tunnel = this.activity.tunnel;
            if (tunnel.state != Tunnel.State.UP) {
                this.activity.startTunnel();
            }
        }
    }
}
