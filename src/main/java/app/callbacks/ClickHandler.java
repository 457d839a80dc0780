package app.callbacks;

import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.functions.Function0;
import ovh.emu.zion.AlarmActivity;
import ovh.emu.zion.MainActivity;

/**
 * One click listener for several buttons, chosen by kind. target must be a MainActivity for kinds
 * 0 to 5 and a Function0 for any other kind. Kinds 0 to 5 are the other version's MainActivity
 * buttons: this MainActivity wires its own, and the members they called (authenticate, scanQr,
 * chooseFile, startTunnel, forgetConfig) are private to it, so 0, 1, 2, 4 and 5 do nothing.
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
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                // Dialog for pasting a config as text.
                MainActivity mainActivity = (MainActivity) target;
                mainActivity.getClass();
                EditText editText = new EditText(mainActivity);
                editText.setHint("[Interface]\nPrivateKey = …");
                editText.setTypeface(Typeface.MONOSPACE);
                editText.setTextSize(13.0f);
                editText.setMinLines(8);
                // setPadding takes pixels, not dp, so the padding looks smaller on denser screens.
                editText.setPadding(40, 32, 40, 32);
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle("Paste WireGuard config");
                builder.setView(editText);
                TextSubmitListener textSubmitListener = new TextSubmitListener(mainActivity, editText);
                builder.setPositiveButton("Connect", textSubmitListener);
                builder.setNegativeButton("Cancel", null);
                builder.create().show();
                return;
            case 4:
                return;
            case 5:
                return;
            default:
                AlarmActivity alarmActivity = AlarmActivity.current;
                ((Function0) target).invoke();
                return;
        }
    }
}
