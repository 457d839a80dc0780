/*
 * Builds a full-screen alarm screen in code. It shows over the lock screen, turns the screen on
 * and keeps it on, then lays out the alarm time, its label and Snooze and Stop buttons from the
 * launching intent's extras. The static current field exposes the live instance so a stop
 * broadcast can finish it. onNewIntent swaps in the new intent and recreates the activity, so
 * onCreate rebuilds the view from the newer extras.
 */
package ovh.emu.zion;

import app.callbacks.AlarmStopTask;
import app.callbacks.ButtonFactory;
import app.callbacks.DpScaler;
import app.callbacks.GenericTask;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AlarmActivity extends Activity {

    /**
     * Set in onCreate and cleared in onDestroy; null while no alarm screen exists.
     */
    public static AlarmActivity current;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;

        setShowWhenLocked(true);
        setTurnScreenOn(true);
        KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
        // Asks the system to dismiss the keyguard; the null callback means the outcome is not
        // observed.
        if (keyguardManager != null) keyguardManager.requestDismissKeyguard(this, null);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String labelExtra = getIntent().getStringExtra("alarm_label");
        // Missing extras fall back to "Alarm" and an empty time, so neither text view is given
        // null.
        if (labelExtra == null) labelExtra = "Alarm";
        String timeExtra = getIntent().getStringExtra("alarm_time");
        if (timeExtra == null) timeExtra = "";

        DpScaler scaler = new DpScaler(getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.parseColor("#10131a"));
        // Each padding value goes through the scaler built from the display density, and its
        // Number result is truncated to int.
        root.setPadding(
                ((Number)scaler.invoke(32)).intValue(), ((Number)scaler.invoke(32)).intValue(),
                ((Number)scaler.invoke(32)).intValue(), ((Number)scaler.invoke(32)).intValue()
        );

        TextView timeText = new TextView(this);
        timeText.setText(timeExtra);
        timeText.setTextSize(72f);
        timeText.setTextColor(Color.WHITE);
        timeText.setGravity(Gravity.CENTER);
        root.addView(timeText);

        TextView labelText = new TextView(this);
        labelText.setText(labelExtra);
        labelText.setTextSize(22f);
        labelText.setTextColor(Color.parseColor("#b8c0d0"));
        labelText.setGravity(Gravity.CENTER);
        labelText.setPadding(0, ((Number)scaler.invoke(8)).intValue(), 0, ((Number)scaler.invoke(48)).intValue());
        root.addView(labelText);

        ButtonFactory factory = new ButtonFactory(this, scaler);
        // The factory returns a View for each button; the Boolean flag differs between Snooze and
        // Stop, and each button gets its own task built with this activity.
        View snoozeButton = (View) factory.invoke("Snooze 9 min", Boolean.FALSE, new GenericTask(this, labelExtra, timeExtra, 0));
        root.addView(snoozeButton);

        View stopButton = (View) factory.invoke("Stop", Boolean.TRUE, new AlarmStopTask(this, 0));
        root.addView(stopButton);

        setContentView(root);
    }

    @Override
    public final void onDestroy() {
        // Clears the reference only while it still points at this instance, so a newer alarm
        // screen that is already registered is not lost.
        if (current == this) current = null;
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        recreate();
    }
}
