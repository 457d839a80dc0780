/*
 * Dialog button handler that passes the text typed into the EditText to activity.saveConfig. It
 * ignores which button was pressed, so any button wired to it saves.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.widget.EditText;

import ovh.emu.zion.MainActivity;

/** Alert dialog button handler. */
public final class TextSubmitListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText input;

    public TextSubmitListener(MainActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button1) {
        String text = input.getText().toString();
        activity.saveConfig(text);
    }
}
