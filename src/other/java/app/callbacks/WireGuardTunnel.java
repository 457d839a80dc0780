/*
 * Implements a WireGuard Tunnel for GoBackend. buildConfig rewrites a parsed config so that only
 * this app uses the tunnel, and gives the first peer routes for DNS, two fixed internal addresses
 * and its own resolved endpoint. resolveEndpoints turns the first peer's endpoint host into an
 * ordered list of IPv4 "ip:port" candidates and caches the last non-empty result. latestHandshake
 * reads the handshake time for peerKey from backend statistics. onStateChange stores backend state
 * changes, and the volatile fields make writes visible across threads.
 */
package app.callbacks;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.BadConfigException;
import com.wireguard.config.Config;
import com.wireguard.config.InetEndpoint;
import com.wireguard.config.InetNetwork;
import com.wireguard.config.Interface;
import com.wireguard.config.ParseException;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.text.Regex;
import ovh.emu.zion.MainActivity;

public final class WireGuardTunnel implements Tunnel {
   public static final Regex IPV4_PATTERN = new Regex("^\\d{1,3}(\\.\\d{1,3}){3}$");
   public final GoBackend backend;
   public final ConnectivityManager connectivityManager;
   /**
    * latestHandshake returns 0 while this is null.
    */
   public volatile Key peerKey;
   public final String packageName;
   /**
    * Starts empty. It holds the last non-empty IPv4 list and is reused when a later lookup fails
    * or finds no IPv4 address.
    */
   public volatile List<String> resolvedAddresses;
   public volatile State state;
   public volatile boolean running;
   /**
    * buildConfig always adds these /32 host routes to the first peer's allowed IPs.
    */
   public static final Set<String> INTERNAL_ADDRESSES = SetsKt.setOf("172.29.0.11/32", "172.29.0.16/32");

   public WireGuardTunnel(MainActivity context) {
      this.backend = new GoBackend(context.getApplicationContext());
      this.packageName = context.getPackageName();
      this.connectivityManager = context.getApplicationContext().getSystemService(ConnectivityManager.class);
      this.resolvedAddresses = CollectionsKt.emptyList();
      this.state = State.DOWN;
   }

   @Override
   public final String getName() {
      return "zion";
   }

   @Override
   public final void onStateChange(State newState) {
      this.state = newState;
   }

   // Resolves the first peer's endpoint to "ip:port" strings (IPv4 only), preferred address first.
   public final ArrayList<String> resolveEndpoints(Config config, String preferredIp) {
      List<Peer> peers = config.getPeers();
      List<String> addresses = null;
      // Only the first peer is considered, and the endpoints of other peers are ignored here.
      Peer peer = peers.isEmpty() ? null : peers.get(0);
      if (peer != null) {
         Optional<InetEndpoint> endpointOptional = peer.getEndpoint();
         if (endpointOptional != null) {
            InetEndpoint endpoint = endpointOptional.orElse(null);
            if (endpoint != null) {
               InetAddress[] resolved;
               try {
                  String host = endpoint.getHost();
                  ConnectivityManager cm = this.connectivityManager;
                  Network network = null;
                  if (cm != null) {
                     Network[] allNetworks = cm.getAllNetworks();
                     if (allNetworks != null) {
                        // First network with internet capability that is not a VPN (12 = INTERNET, 4 = VPN)
                        for (Network candidate : allNetworks) {
                           NetworkCapabilities capabilities = cm.getNetworkCapabilities(candidate);
                           // Picking a non-VPN network sends the lookup over a physical network
                           // rather than through any VPN, including this tunnel.
                           if (capabilities != null && capabilities.hasCapability(12) && !capabilities.hasTransport(4)) {
                              network = candidate;
                              break;
                           }
                        }
                     }
                  }

                  if (network != null) {
                     resolved = network.getAllByName(host);
                     if (resolved == null) {
                        resolved = InetAddress.getAllByName(host);
                     }
                  } else {
                     resolved = InetAddress.getAllByName(host);
                  }
               } catch (Throwable e) {
                  resolved = null;
               }

               if (resolved != null) {
                  ArrayList<Inet4Address> ipv4Addresses = new ArrayList<>();
                  for (InetAddress address : resolved) {
                     if (address instanceof Inet4Address) {
                        ipv4Addresses.add((Inet4Address) address);
                     }
                  }

                  ArrayList<String> hostAddresses = new ArrayList<>();
                  for (Inet4Address address : ipv4Addresses) {
                     String hostAddress = address.getHostAddress();
                     if (hostAddress != null) {
                        hostAddresses.add(hostAddress);
                     }
                  }

                  // LinkedHashSet drops duplicates but keeps resolver order, so [a, b, a] becomes
                  // [a, b].
                  List<String> list = CollectionsKt.toList(new LinkedHashSet<>(hostAddresses));
                  if (!list.isEmpty()) {
                     addresses = list;
                  }

                  // Remember the last successful resolution, fall back to it otherwise
                  if (addresses != null) {
                     this.resolvedAddresses = addresses;
                  } else {
                     addresses = this.resolvedAddresses;
                  }
               } else {
                  addresses = this.resolvedAddresses;
               }

               ArrayList<String> targets = new ArrayList<>(addresses);
               if (preferredIp != null && IPV4_PATTERN.matches(preferredIp) && targets.contains(preferredIp)) {
                  targets.remove(preferredIp);
                  targets.add(0, preferredIp);
               }

               // This is reached when both the fresh resolution and the cache are empty.
               if (targets.isEmpty()) {
                  throw new IllegalStateException(endpoint.getHost() + " has no IPv4 address.");
               } else {
                  ArrayList<String> result = new ArrayList<>(targets.size());
                  for (String candidateHost : targets) {
                     result.add(candidateHost + ":" + endpoint.getPort());
                  }

                  return result;
               }
            }
         }
      }

      // Reached when there are no peers or the first peer has no endpoint.
      throw new IllegalStateException("The config has no Endpoint.");
   }

   public final long latestHandshake() {
      try {
         Statistics statistics = this.backend.getStatistics(this);
         Key key = this.peerKey;
         Statistics.PeerStats stats;
         // Returns 0 when no key is set, when the peer has no stats, or when reading the
         // statistics throws.
         if (key != null && (stats = statistics.peer(key)) != null) {
            return stats.latestHandshakeEpochMillis();
         }
         return 0L;
      } catch (Throwable e) {
         return 0L;
      }
   }

   // Rebuilds the config: only this app goes through the tunnel, DNS and internal hosts are routed via the first peer.
   public final Config buildConfig(Config config, String preferredIp) throws BadConfigException, ParseException, UnknownHostException {
      Interface iface = config.getInterface();
      Set<InetAddress> usableDns = iface.getDnsServers();
      if (usableDns.isEmpty()) {
         usableDns = Collections.singleton(InetAddress.getByName("172.29.0.16"));
      }

      // Only addresses, key pair, DNS and MTU are carried over from the source interface.
      // includeApplication limits the tunnel to this package.
      Interface.Builder ifaceBuilder = new Interface.Builder().addAddresses(iface.getAddresses()).setKeyPair(iface.getKeyPair()).addDnsServers(usableDns).includeApplication(this.packageName);
      Optional<Integer> mtu = iface.getMtu();
      if (mtu.isPresent()) {
         ifaceBuilder.setMtu(mtu.get());
      }

      ArrayList<String> dnsRoutes = new ArrayList<>(usableDns.size());
      for (InetAddress dns : usableDns) {
         // Each DNS server becomes a host route: /32 for IPv4 and /128 for IPv6.
         dnsRoutes.add(dns.getHostAddress() + (dns instanceof Inet4Address ? "/32" : "/128"));
      }

      Set<String> addressRoutes = INTERNAL_ADDRESSES;
      LinkedHashSet<String> merged = new LinkedHashSet<>(MapsKt.mapCapacity(addressRoutes.size() + dnsRoutes.size()));
      merged.addAll(addressRoutes);
      merged.addAll(dnsRoutes);
      Set<String> allowed = new LinkedHashSet<>(merged);
      List<Peer> peers = config.getPeers();
      ArrayList<Peer> rebuiltPeers = new ArrayList<>(peers.size());
      int index = 0;

      for (Peer source : peers) {
         int nextIndex = index + 1;
         // index turns negative only after int overflow, that is, after more than
         // Integer.MAX_VALUE peers.
         if (index < 0) {
            throw new ArithmeticException("Index overflow has happened.");
         }

         // Every rebuilt peer gets a 25-second keepalive, whatever the source config said.
         Peer.Builder peerBuilder = new Peer.Builder().setPublicKey(source.getPublicKey()).setPersistentKeepalive(25);
         source.getPreSharedKey().ifPresent(value -> peerBuilder.setPreSharedKey(value));
         Peer rebuilt;
         // Peers after the first keep their own endpoint and allowed IPs.
         if (index > 0) {
            source.getEndpoint().ifPresent(value -> peerBuilder.setEndpoint(value));
            peerBuilder.addAllowedIps(source.getAllowedIps());
            rebuilt = peerBuilder.build();
         } else {
            // The first peer's configured allowed IPs are discarded and replaced by the internal
            // and DNS routes.
            Set<String> configuredRoutes = new LinkedHashSet<>(allowed);
            InetEndpoint endpoint;
            // preferredIp is parsed as a "host:port" endpoint. When it is null, the peer's
            // configured endpoint is used instead.
            if (preferredIp == null || (endpoint = InetEndpoint.parse(preferredIp)) == null) {
               endpoint = source.getEndpoint().orElse(null);
            }

            if (endpoint != null) {
               peerBuilder.setEndpoint(endpoint);
               // When the endpoint resolves, its address is added as a /32 route, on the first
               // peer only.
               endpoint.getResolved().ifPresent(value -> configuredRoutes.add(value.getHost() + "/32"));
            }

            for (String route : configuredRoutes) {
               peerBuilder.addAllowedIp(InetNetwork.parse(route));
            }

            rebuilt = peerBuilder.build();
         }

         rebuiltPeers.add(rebuilt);
         index = nextIndex;
      }

      // Peers keep their source order, so the first rebuilt peer is still the one carrying the
      // special routes.
      return new Config.Builder().setInterface(ifaceBuilder.build()).addPeers(rebuiltPeers).build();
   }
}
