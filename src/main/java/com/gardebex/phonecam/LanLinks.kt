/*
 * Lists the device's IPv4 addresses on private LAN networks. Each is tagged with a link kind and a
 * preference score, both guessed from its interface name, and the results are cut to a short
 * ranked list. status() turns the top entry into a one-line display string.
 */
package com.gardebex.phonecam

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

object LanLinks {
    /**
     * Returns at most two links, highest score first. An exception during the scan ends it but
     * keeps the links already added.
     */
    fun active(): List<LanLink> = buildList {
        try {
            for (network in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!network.isUp) continue
                if (network.isLoopback) continue
                val interfaceName = network.name.lowercase(Locale.ROOT)
                // Mobile data / VPN tunnels may use private addresses, but they are not LAN links.
                val nonLan = listOf("rmnet", "ccmni", "pdp", "wwan", "cell", "ril", "clat", "ipsec", "tun", "tap", "ppp", "dummy", "lo")
                if (nonLan.any { interfaceName.startsWith(it) }) continue
                val label = when {
                    interfaceName.startsWith("softap") || interfaceName.startsWith("hotspot") || interfaceName.startsWith("swlan") || interfaceName.startsWith("ap_br_") || interfaceName.matches(Regex("ap\\d+")) -> "HOTSPOT"
                    interfaceName.startsWith("wlan") || interfaceName.startsWith("wifi") || interfaceName.startsWith("wl") -> "WI-FI"
                    interfaceName.startsWith("eth") || interfaceName.startsWith("en") -> "ETHERNET"
                    // Names matching no prefix, such as "br0", fall through to LAN and get the
                    // lowest score.
                    interfaceName.startsWith("usb") || interfaceName.startsWith("rndis") -> "USB LAN"
                    else -> "LAN"
                }
                val score = when (label) {
                    "ETHERNET" -> 950
                    "WI-FI" -> 1100
                    "USB LAN" -> 900
                    "HOTSPOT" -> 1200
                    else -> 200
                }
                for (row in network.interfaceAddresses) {
                    val address = row.address as? Inet4Address ?: continue
                    if (address.isLoopbackAddress || address.isLinkLocalAddress || address.isAnyLocalAddress) continue
                    // Java bytes are signed, so masking turns 192 (stored as -64) back into 192.
                    val b = address.address.map { it.toInt() and 0xFF }
                    val privateLan =
                        b[0] == 10 ||
                            (b[0] == 172 && b[1] in 16..31) ||
                            (b[0] == 192 && b[1] == 168)
                    if (!privateLan) continue
                    // Without a reported broadcast address, assume a /24 network.
                    val broadcast = row.broadcast ?: InetAddress.getByName("${b[0]}.${b[1]}.${b[2]}.255")
                    add(LanLink(address, broadcast, interfaceName, label, score))
                }
            }
        } catch (_: Exception) {
        }
    }.sortedByDescending { it.score }.take(2)

    fun status(): String = active().firstOrNull()?.let { "${it.label} ${it.address.hostAddress}" } ?: "NO LAN · JOIN WI-FI / HOTSPOT"
}
