/*
 * On a first start with no screen lock, MainActivity shows the setup screen with the web view
 * gone, and offers three buttons labelled Scan QR code, Choose file and Paste text.
 */
package ovh.emu.zion;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartShowsTheSetupScreenWithItsThreeWays() {
        // This must run before start() so the activity opens without a lock screen.
        Harness.noScreenLock();
        MainActivity activity = Harness.start().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setup).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.web).getVisibility());
        assertEquals("Scan QR code", ((Button) activity.findViewById(R.id.scan_qr)).getText().toString());
        assertEquals("Choose file", ((Button) activity.findViewById(R.id.choose_file)).getText().toString());
        assertEquals("Paste text", ((Button) activity.findViewById(R.id.paste_text)).getText().toString());
    }
}
