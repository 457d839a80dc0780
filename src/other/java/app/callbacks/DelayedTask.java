/*
 * Runnable whose behaviour is chosen by kind. Kind 0 counts missed tunnel checks on the main
 * activity and reconnects to the current node once enough pile up. Any other kind passes target
 * and force to CameraInstance.a.
 */
package app.callbacks;

import android.widget.Toast;

import com.journeyapps.barcodescanner.camera.CameraInstance;

import ovh.emu.zion.MainActivity;
import ovh.emu.zion.R;

/** Simple message runnable. */
public final class DelayedTask implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean force;

    public DelayedTask(Object target, boolean force, int kind) {
        this.kind = kind;
        this.target = target;
        this.force = force;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                boolean reset = this.force;
                // A negative pendingFlags means counting is suspended, so the run does nothing. A
                // destroyed or finishing activity is skipped the same way.
                if (activity.pendingFlags < 0
                        || activity.isDestroyed()
                        || activity.isFinishing()) {
                    return;
                }
                // force restarts the count at 0; otherwise each run adds one. For example, 0
                // becomes 1 and then 2, and reaching 2 triggers the reconnect.
                activity.pendingFlags = reset ? 0 : activity.pendingFlags + 1;
                if (activity.pendingFlags >= 2) {
                    // Setting -1 makes later runs return early until pendingFlags is set back to
                    // zero or above.
                    activity.pendingFlags = -1;
                    // pendingFlag limits the feedback toast to the first reconnect this path
                    // triggers.
                    if (!activity.pendingFlag) {
                        activity.pendingFlag = true;
                        Toast.makeText(
                                activity,
                                R.string.tunneldown_feedback,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    activity.connectTunnel(activity.currentNode);
                }
                break;
            }
            default: {
                CameraInstance.a((CameraInstance) this.target, this.force);
                break;
            }
        }
    }
}
