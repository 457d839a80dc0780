package app.callbacks;

import android.view.View;

import kotlin.jvm.functions.Function0;

/**
 * One click listener for several buttons. target must be a Function0, which runs on each click.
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
        ((Function0) this.target).invoke();
    }
}
