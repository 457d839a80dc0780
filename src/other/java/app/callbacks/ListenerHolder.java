/*
 * Holds an enabled flag, a listener list, and an owner stored in target. kind records the owner
 * type: 0 for a MainActivity, 1 for a fragment.
 */
package app.callbacks;

import java.util.concurrent.CopyOnWriteArrayList;

import ovh.emu.zion.MainActivity;

/** Enabled flag with its listeners and the owner it was made for. */
public final class ListenerHolder {
    public boolean enabled;
    public final CopyOnWriteArrayList listeners;
    public androidx.activity.z_2 callback;
    public int kind;
    public Object target;

    public ListenerHolder(boolean enabled) {
        this.enabled = enabled;
        // A CopyOnWriteArrayList lets the listeners be iterated while others are added or removed.
        this.listeners = new CopyOnWriteArrayList<>();
    }

    /**
     * An activity owner starts enabled, while the fragment constructor starts disabled.
     */
    public ListenerHolder(MainActivity activity) {
        this(true);
        this.kind = 0;
        this.target = activity;
    }

    public ListenerHolder(androidx.fragment.app.B_2 fragment) {
        this(false);
        this.kind = 1;
        this.target = fragment;
    }
}
