/*
 * Starts MainActivity the way the launcher would, on a device with no screen lock or biometric and
 * with the test keystore provider registered. It lets the main looper settle, then prints the
 * resource name of each visible top-level screen (lock, setup, status, web) and the text of every
 * visible TextView under it. Finally it draws the decor view into an ARGB_8888 bitmap, using
 * native graphics mode so real pixels are rendered, and writes it as a PNG. Nothing is asserted;
 * the run fails only if a step throws.
 */
package ovh.emu.zion;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.hardware.biometrics.BiometricManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.AndroidKeyStore;

/**
 * The start (README): Android's part and no more. Creates MainActivity as the launcher would,
 * prints the screen that shows with its texts and buttons, and saves the window as
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // A device without an enrolled screen lock or biometric: the app starts unlocked.
        ShadowBiometricManager biometrics = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(false);
        // The provider is registered before the activity is built, so any keystore lookup during
        // onCreate finds it.
        AndroidKeyStore.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Running posted work first settles which screen is visible before anything is read or
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        for (int id : new int[] {R.id.lock, R.id.setup, R.id.status, R.id.web}) {
            View screen = activity.findViewById(id);
            if (screen.getVisibility() == View.VISIBLE) {
                System.out.println("screen: " + activity.getResources().getResourceEntryName(id));
                print(screen);
            }
        }
        // The size comes from the laid-out window. Bitmap.createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window saved to target/start.png");
    }

    private static void print(View view) {
        // Returning on GONE or INVISIBLE prunes the whole subtree, so hidden children are never
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons are TextViews, so their labels are printed too, each with its class's simple
        // name.
        if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
