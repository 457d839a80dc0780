/*
 * Applies one value to a WireGuard Peer.Builder as a u0.l_2. Kind 0 sets the preshared key and any
 * other kind sets the endpoint. Both return l0.f_2.a.
 */
package app.callbacks;

import com.wireguard.config.InetEndpoint;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;

/** Peer-builder adapter. */
public final class PeerConfigurator implements u0.l_2 {
    public final int kind;
    public final Peer.Builder builder;

    public PeerConfigurator(Peer.Builder builder, int kind) {
        this.kind = kind;
        this.builder = builder;
    }

    @Override
    public final Object c(Object value) {
        switch (kind) {
            case 0: {
                // The value must be a Key for kind 0 and an InetEndpoint otherwise, or the cast
                // throws.
                Key it = (Key) value;
                builder.setPreSharedKey(it);
                return l0.f_2.a;
            }
            default: {
                InetEndpoint it = (InetEndpoint) value;
                builder.setEndpoint(it);
                return l0.f_2.a;
            }
        }
    }
}
