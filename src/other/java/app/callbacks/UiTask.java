/*
 * Performs one small job picked by kind, with first and second as its two inputs. The jobs are a
 * long toast, showing a dialog at most once, posting an R.h task after a random delay, wiring an
 * androidx.activity.h into a g.h, applying camera parameters, running a task and then calling a()
 * on a g.l_2, and handing a Typeface to a k.T_2. The constructor that takes a
 * ProfileInstallerInitializer always builds kind 2.
 */
package app.callbacks;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.profileinstaller.ProfileInstallerInitializer;

import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraParametersCallback;

import java.util.Random;

public final class UiTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public UiTask(ProfileInstallerInitializer profileInstallerInitializer, Context context) {
        this.kind = 2;
        this.first = context;
        this.second = profileInstallerInitializer;
    }

    public UiTask(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object variable = this.first;
        Object variable2 = this.second;
        switch (this.kind) {
            case 0:
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText((Context) variable, (String) variable2, 1).show();
                return;
            case 1:
                // Shows the dialog only once.
                v0.f_2 f = (v0.f_2) variable;
                // For the once-only rule to hold, every task for the same dialog must share one
                // v0.f_2 flag.
                if (!f.a) {
                    f.a = true;
                    ((Dialog) variable2).show();
                    return;
                }
                return;
            case 2:
                ProfileInstallerInitializer profileInstallerInitializer = (ProfileInstallerInitializer) variable2;
                profileInstallerInitializer.getClass();
                Handler handler = R.k_2.a(Looper.getMainLooper());
                // nextInt(1000) gives 0 to 999, so the R.h task runs 5000 to 5999 ms after
                // posting. For example, 437 gives a delay of 5437 ms.
                int nextInt = new Random().nextInt(Math.max(1000, 1));
                handler.postDelayed(new R.h((Context) variable, 0), nextInt + 5000);
                return;
            case 3:
                g.h hVar = (g.h) variable;
                androidx.activity.A_2 owner = (androidx.activity.A_2) variable2;
                int i5 = androidx.activity.n_2.t;
                androidx.activity.h hVar2 = new androidx.activity.h(owner, hVar);
                hVar.a.a(hVar2);
                return;
            case 4:
                CameraInstance.d((CameraInstance) variable, (CameraParametersCallback) variable2);
                return;
            case 5:
                Runnable task = (Runnable) variable2;
                g.l_2 executor = (g.l_2) variable;
                executor.getClass();
                try {
                    // executor.a() runs in the finally block, so it is called even when the task
                    // throws.
                    task.run();
                    return;
                } finally {
                    executor.a();
                }
            default:
                ((k.T_2) variable).b((Typeface) variable2);
                return;
        }
    }
}
