package ovh.emu.zion;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import android.hardware.biometrics.BiometricManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartShowsTheSetupScreenWithItsThreeWays() {
        // A device without an enrolled screen lock or biometric: the app starts unlocked.
        ShadowBiometricManager biometrics = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(false);
        MainActivity activity = Harness.start().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setup).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.web).getVisibility());
        assertEquals("Scan QR code", ((Button) activity.findViewById(R.id.scan_qr)).getText().toString());
        assertEquals("Choose file", ((Button) activity.findViewById(R.id.choose_file)).getText().toString());
        assertEquals("Paste text", ((Button) activity.findViewById(R.id.paste_text)).getText().toString());
    }
}
