/*
 * Adapts a u0.l_2 to a java.util.function.Consumer. It passes each accepted value to the
 * delegate's c method and discards the result.
 */
package app.callbacks;

import java.util.function.Consumer;

/** Java Consumer adapter. */
public final class ConsumerAdapter implements Consumer {
    public final int kind;
    public final u0.l_2 delegate;

    public ConsumerAdapter(u0.l_2 delegate, int kind) {
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override
    public final void accept(Object value) {
        // Kinds 1 and 2 expect a PeerConfigurator delegate, and all other kinds expect a
        // TunnelConfigAction. A delegate of the other class makes the cast throw
        // ClassCastException.
        switch (kind) {
            case 2: {
                ((PeerConfigurator) delegate).c(value);
                break;
            }
            case 1: {
                ((PeerConfigurator) delegate).c(value);
                break;
            }
            case 0: {
                ((TunnelConfigAction) delegate).c(value);
                break;
            }
            default: {
                ((TunnelConfigAction) delegate).c(value);
                break;
            }
        }
    }
}
