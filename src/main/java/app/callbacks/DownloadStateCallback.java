/*
 * Turns download progress reports, each a received count and a state text, into calls on the
 * Downloads listener. It adds the id, name and total fixed when the callback was built, and does
 * nothing when no listener is set.
 */
package app.callbacks;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadStateCallback implements kotlin.jvm.functions.Function2<Long, String, kotlin.Unit> {
    public final int id;
    public final String name;
    public final Long total;

    public DownloadStateCallback(int id, String name, Long total) {
        this.id = id;
        this.name = name;
        this.total = total;
    }

    @Override
    public final kotlin.Unit invoke(Long received, String state) {
        // Unboxing makes a null received count throw NullPointerException before the listener is
        // reached.
        long longValue = received;
        Intrinsics.checkNotNullParameter(state, "state");
        kotlin.jvm.functions.Function5<Integer, String, Long, Long, String, kotlin.Unit> listener = ovh.emu.zion.Downloads.INSTANCE.getListener();
        if (listener != null) {
            listener.invoke(id, name, longValue, total, state);
        }
        return kotlin.Unit.INSTANCE;
    }
}
