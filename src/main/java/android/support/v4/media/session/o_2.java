package android.support.v4.media.session;

import java.util.concurrent.atomic.AtomicReference;

/** The extra session binder: b points at the session implementation until it is released. */
public final class o_2 {
    public final AtomicReference b = new AtomicReference();
}
