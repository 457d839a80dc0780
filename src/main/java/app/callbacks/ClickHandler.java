package app.callbacks;

import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;

import com.journeyapps.barcodescanner.ScanOptions;

import ovh.emu.zion.AlarmActivity;
import ovh.emu.zion.MainActivity;

/**
 * One click listener for several buttons, chosen by kind. target must be a MainActivity for kinds
 * 0 to 5 and a u0.a_2 for any other kind.
 */
public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Object target = this.target;
        switch (this.kind) {
            case 0:
                int i5 = MainActivity.DEFAULT_FLAGS;
                ((MainActivity) target).authenticateBiometric();
                return;
            case 1:
                ((MainActivity) target).scanLauncher.I(new ScanOptions().setDesiredBarcodeFormats("QR_CODE").setPrompt("Scan the WireGuard QR code").setBeepEnabled(false).setOrientationLocked(false));
                return;
            case 2:
                ((MainActivity) target).fileChooserLauncher.I(new String[]{"*/*"});
                return;
            case 3:
                // Dialog for pasting a config as text.
                int i10 = MainActivity.DEFAULT_FLAGS;
                MainActivity mainActivity = (MainActivity) target;
                mainActivity.getClass();
                EditText editText = new EditText(mainActivity);
                editText.setHint("[Interface]\nPrivateKey = …");
                editText.setTypeface(Typeface.MONOSPACE);
                editText.setTextSize(13.0f);
                editText.setMinLines(8);
                // setPadding takes pixels, not dp, so the padding looks smaller on denser screens.
                editText.setPadding(40, 32, 40, 32);
                Y.a_2 builder = new Y.a_2(mainActivity);
                g.c_2 params = (g.c_2) builder.b;
                params.d = "Paste WireGuard config";
                params.p = editText;
                TextSubmitListener textSubmitListener = new TextSubmitListener(mainActivity, editText);
                params.g = "Connect";
                params.h = textSubmitListener;
                params.i = "Cancel";
                params.j = null;
                builder.a().show();
                return;
            case 4:
                int i11 = MainActivity.DEFAULT_FLAGS;
                ((MainActivity) target).onRetryClicked();
                return;
            case 5:
                int i12 = MainActivity.DEFAULT_FLAGS;
                ((MainActivity) target).onResetClicked();
                return;
            default:
                AlarmActivity alarmActivity = AlarmActivity.current;
                ((u0.a_2) target).a();
                return;
        }
    }
}
