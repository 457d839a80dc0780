/*
 * A single-argument callback used while preparing connections and tunnel settings, with the job
 * picked by kind and the target held in arg. Kind 0 sets a User-Agent taken from arg and the
 * timeouts on an HttpURLConnection. Kind 1 sets the MTU on an Interface.Builder held in arg. Any
 * other kind adds a resolved endpoint's IPv4 address to a Set held in arg. Checked exceptions,
 * such as a failed name lookup, are rethrown unchanged.
 */
package app.callbacks;

import com.wireguard.config.InetEndpoint;
import com.wireguard.config.Interface;

import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Set;

public final class TunnelConfigAction implements u0.l_2 {
    public final int kind;
    public final Object arg;

    public TunnelConfigAction(int kind, Object obj) {
        this.kind = kind;
        this.arg = obj;
    }

    @Override
    public final Object c(Object obj) {
        try {
            l0.f_2 unit = l0.f_2.a;
            switch (this.kind) {
                case 0:
                    HttpURLConnection httpURLConnection = (HttpURLConnection) obj;
                    v0.c_2.e("$this$openWithCookies", httpURLConnection);
                    httpURLConnection.setRequestProperty("User-Agent", (String) this.arg);
                    // The connection gets 15 seconds to connect and 60 seconds between reads, so a
                    // silent server ends in a timeout instead of hanging.
                    httpURLConnection.setConnectTimeout(15000);
                    httpURLConnection.setReadTimeout(60000);
                    return unit;
                case 1:
                    Integer mtu = (Integer) obj;
                    v0.c_2.e("it", mtu);
                    int intValue = mtu;
                    ((Interface.Builder) this.arg).setMtu(intValue);
                    return unit;
                default:
                    // Adds a resolved IPv4 endpoint as a single-host route.
                    InetEndpoint inetEndpoint = (InetEndpoint) obj;
                    v0.c_2.e("resolved", inetEndpoint);
                    // getByName may do a DNS lookup on the calling thread, and an
                    // UnknownHostException escapes through sneakyThrow.
                    InetAddress byName = InetAddress.getByName(inetEndpoint.getHost());
                    // IPv6 addresses are skipped, so only IPv4 hosts get a route. An address
                    // a.b.c.d is added as "a.b.c.d/32".
                    if (byName instanceof Inet4Address) {
                        String str = ((Inet4Address) byName).getHostAddress() + "/32";
                        ((Set) this.arg).add(str);
                    }
                    return unit;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged from a method that can't declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
