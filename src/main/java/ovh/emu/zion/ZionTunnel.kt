package ovh.emu.zion

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.InetEndpoint
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Drives the userspace WireGuard tunnel that reaches the Zion server.
 *
 * The profile is rewritten before it is brought up: only this app is routed
 * through the tunnel, and only to the server's routes, its DNS servers and
 * the resolved endpoint address.
 */
class ZionTunnel(context: Context) : Tunnel {

    private val backend = GoBackend(context.applicationContext)
    private val packageName = context.packageName

    /**
     * Written from onStateChange and read by other callers, so every thread sees the latest state.
     */
    @Volatile
    var state: Tunnel.State = Tunnel.State.DOWN
        private set

    override fun getName(): String = "zion"

    override fun onStateChange(newState: Tunnel.State) {
        state = newState
    }

    fun up(config: Config, endpoint: String? = null) {
        backend.setState(this, Tunnel.State.UP, splitConfig(config, endpoint))
    }

    /**
     * The IPv4 addresses the first peer's endpoint host resolves to, as
     * "address:port", with [preferred] first when it is an IPv4 address.
     */
    fun endpointCandidates(config: Config, preferred: String?): List<String> {
        val peer = config.peers.firstOrNull()
            ?: throw IllegalStateException("The config has no Endpoint.")
        val endpoint = peer.endpoint?.orElse(null)
            ?: throw IllegalStateException("The config has no Endpoint.")
        val resolved = InetAddress.getAllByName(endpoint.host)
            .filterIsInstance<Inet4Address>()
            .mapNotNull { it.hostAddress }
            .distinct()
            .toMutableList()
        if (preferred != null && preferred.matches(IPV4)) {
            // Removed before reinserting at the front so it is never listed twice.
            resolved.remove(preferred)
            resolved.add(0, preferred)
        }
        // The check comes after the preferred address is inserted, so a well-formed preferred
        // address avoids the throw even when the host resolves to no IPv4 address.
        if (resolved.isEmpty()) {
            throw IllegalStateException("${endpoint.host} has no IPv4 address.")
        }
        return resolved.map { "$it:${endpoint.port}" }
    }

    /**
     * Whether the server's HTTPS port behind the tunnel accepts a connection
     * within [timeoutMs].
     */
    fun gatewayReachable(timeoutMs: Int): Boolean = runCatching {
        // A run away from the server (tests, the start on a build machine) points the probe at
        // this machine with the system property zion.gateway=host:port.
        val gateway = System.getProperty("zion.gateway")?.split(':')
        // Any failure, including a timeout, counts as unreachable, and the socket is closed as
        // soon as it connects.
        Socket().use { it.connect(InetSocketAddress(gateway?.get(0) ?: SERVER_HTTPS,
            gateway?.get(1)?.toInt() ?: 443), timeoutMs) }
    }.isSuccess

    fun down() {
        // A failure while lowering the tunnel is ignored, so down() never throws.
        runCatching { backend.setState(this, Tunnel.State.DOWN, null) }
    }

    fun latestHandshakeMillis(): Long = runCatching {
        val stats = backend.getStatistics(this)
        // 0 means no peer has completed a handshake or the statistics could not be read.
        stats.peers().maxOfOrNull { stats.peer(it)?.latestHandshakeEpochMillis() ?: 0L } ?: 0L
    }.getOrDefault(0L)

    private fun splitConfig(config: Config, override: String?): Config {
        val iface = config.`interface`
        // toSet drops duplicate DNS servers before they become host routes.
        val dns = iface.dnsServers.ifEmpty { listOf(InetAddress.getByName(SERVER_DNS)) }.toSet()
        val builder = Interface.Builder()
            .addAddresses(iface.addresses)
            .setKeyPair(iface.keyPair)
            .addDnsServers(dns)
            .includeApplication(packageName)
        iface.mtu.ifPresent { builder.setMtu(it) }

        // Each DNS server becomes a host route (/32, or /128 for IPv6) next to the server routes,
        // so DNS queries travel through the tunnel.
        val allowedIps = (SERVER_ROUTES + dns.map {
            "${it.hostAddress}/${if (it is Inet4Address) 32 else 128}" }).toMutableSet()

        val peers = config.peers.map { peer ->
            val peerBuilder = Peer.Builder()
                .setPublicKey(peer.publicKey)
                .setPersistentKeepalive(KEEPALIVE_SECONDS)
            peer.preSharedKey.ifPresent { peerBuilder.setPreSharedKey(it) }

            // An explicit endpoint takes the place of the peer's own.
            (override?.let { InetEndpoint.parse(it) } ?: peer.endpoint.orElse(null))?.let { endpoint ->
                peerBuilder.setEndpoint(endpoint)
                // The endpoint's resolved IPv4 address is added to the allowed IPs as well.
                endpoint.resolved.ifPresent { resolved ->
                    val address = InetAddress.getByName(resolved.host)
                    if (address is Inet4Address) allowedIps.add("${address.hostAddress}/32")
                }
            }
            // The set is shared across peers, so each peer also receives endpoint addresses added
            // for earlier peers.
            allowedIps.forEach { peerBuilder.addAllowedIp(InetNetwork.parse(it)) }
            peerBuilder.build()
        }

        return Config.Builder()
            .setInterface(builder.build())
            .addPeers(peers)
            .build()
    }

    companion object {
        // DNS server used when the profile names none.
        private const val SERVER_DNS = "172.29.0.16"
        // Only reachable behind the tunnel; used to tell that it is carrying
        // traffic, not just that it has been raised.
        private const val SERVER_HTTPS = "172.29.0.11"

        // Keeps the NAT mapping open.
        private const val KEEPALIVE_SECONDS = 25

        private val IPV4 = Regex("""^\d{1,3}(\.\d{1,3}){3}$""")

        private val SERVER_ROUTES = setOf("$SERVER_HTTPS/32", "172.29.0.16/32")
    }
}
