/*
 * Finds peers on the local network and exchanges JSON messages with them over UDP. After start(),
 * one thread receives datagrams on Protocol.PORT, and another joins the multicast group on each
 * active link and TCP-probes a rotating slice of each /24. Both paths filter messages through
 * accept() before onMessage. send() broadcasts on every link and sendTo() unicasts to one host,
 * both queued on one sender thread. close() shuts every executor down, so a closed instance cannot
 * be started again.
 */
package com.gardebex.phonecam

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class LanDiscovery(
  private val context: Context,
  val deviceId: String,
  private val onMessage: (JSONObject) -> Unit,
) {
  /**
   * Set by start() and cleared by close(). Every loop, send and probe checks it, and the
   * compareAndSet makes a second start() return at once.
   */
  private val alive = AtomicBoolean(false)
  private val receiver: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * One thread, so outgoing datagrams go out one at a time in submission order.
   */
  private val sender: ExecutorService = Executors.newSingleThreadExecutor()
  private val scanner: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Runs up to 8 TCP probes of a scan step at once.
   */
  private val probes = Executors.newFixedThreadPool(8)
  /**
   * Set by the receiver thread once bound and null before that, so early scanner passes skip group
   * joins.
   */
  private var socket: MulticastSocket? = null
  /**
   * Interface names whose group join succeeded. It is used only on the scanner thread.
   */
  private val joined = HashSet<String>()
  /**
   * Start of the next 30-address window, kept in 0..253.
   */
  private var scanCursor = 0

  /**
   * When true, the scanner waits 9 s between passes instead of 3 s.
   */
  @Volatile var discoverySatisfied = false

  fun start() {
    if (!alive.compareAndSet(false, true)) return
    receiver.execute {
      try {
        val s = MulticastSocket(null)
        s.reuseAddress = true
        s.bind(InetSocketAddress(Protocol.PORT))
        s.broadcast = true
        // The timeout wakes receive() regularly so the loop sees alive turn false.
        s.soTimeout = 1_500
        socket = s
        val buffer = ByteArray(8_192)
        while (alive.get()) {
          try {
            // A fresh packet each pass resets its length to the full buffer, which the previous
            // receive() shrank.
            val packet = DatagramPacket(buffer, buffer.size)
            s.receive(packet)
            val message = JSONObject(String(packet.data, 0, packet.length, Charsets.UTF_8))
            accept(message, packet.address.hostAddress ?: continue)
          } catch (_: SocketTimeoutException) {
          } catch (error: Exception) {
            // Bad JSON and other packet errors are dropped. They are logged only while running.
            if (alive.get()) Log.d("PhoneCam", "LAN packet ignored: ${error.javaClass.simpleName}")
          }
        }
        // Closed here too, for a close() that ran before the socket was stored.
        s.close()
      } catch (error: Exception) {
        if (alive.get()) Log.w("PhoneCam", "LAN listener", error)
      }
    }
    scanner.execute {
      while (alive.get()) {
        val links = LanLinks.active()
        // Until the receiver has bound the socket, only scanning runs.
        socket?.let { socket ->
          links.forEach { link ->
            if (joined.add(link.name)) {
              try {
                socket.joinGroup(
                  InetSocketAddress(
                    Protocol.GROUP,
                    Protocol.PORT,
                  ),
                  NetworkInterface.getByName(link.name),
                )
              } catch (_: Exception) {
                // Forgetting the name lets the next pass retry this interface.
                joined.remove(link.name)
              }
            }
          }
        }
        if (links.isNotEmpty()) scanStep(links)
        try {
          Thread.sleep(if (discoverySatisfied) 9_000 else 3_000)
        } catch (_: InterruptedException) {
          // shutdownNow() in close() interrupts the sleep and ends the loop.
          break
        }
      }
    }
  }

  private fun accept(message: JSONObject, host: String) {
    // Keeps only messages with the matching version, a non-blank sender of at most 128 characters
    // other than this device, and one of three types. onMessage can run on the receiver thread and
    // on probe threads at the same time.
    if (message.optInt("v") != Protocol.VERSION ||
      message.optString("sender") == deviceId ||
      message.optString("sender").isBlank() ||
      message.optString("sender").length > 128 ||
      message.optString("type") !in setOf(Protocol.ANNOUNCE, Protocol.STATUS, Protocol.COMMAND)
    ) return
    // The JSONObject is changed in place to carry the source address.
    message.put("_host", host)
    onMessage(message)
  }

  fun send(json: String) {
    if (!alive.get()) return
    sender.execute {
      val payload = json.toByteArray(Charsets.UTF_8)
      LanLinks.active().forEach { link ->
        try {
          // Binding to the link's own address sends each copy out through that interface. Failures
          // for one link are logged and the other links still get the message.
          DatagramSocket(0, link.address).use { socket ->
            socket.broadcast = true
            // distinct() drops a subnet broadcast equal to 255.255.255.255. An error on one target
            // does not stop the others.
            listOf(
              link.broadcast.hostAddress,
              "255.255.255.255",
              Protocol.GROUP,
            ).distinct().forEach { target ->
              try {
                socket.send(DatagramPacket(
                  payload,
                  payload.size,
                  InetAddress.getByName(target),
                  Protocol.PORT,
                ))
              } catch (_: Exception) {
              }
            }
          }
        } catch (error: Exception) {
          Log.d("PhoneCam", "LAN send ${link.name}: ${error.javaClass.simpleName}")
        }
      }
    }
  }

  fun sendTo(host: String, json: String) {
    if (!alive.get()) return
    sender.execute {
      val target = try {
        InetAddress.getByName(host)
      } catch (_: Exception) {
        // An unresolvable host drops the message silently.
        return@execute
      }
      // Pick the link on the same /24 as the target.
      val link = LanLinks.active().firstOrNull {
        val a = it.address.address
        val b = target.address
        // Only IPv4 targets whose first three octets match a link qualify. a.b.c.20 matches
        // a.b.c.77, and with no match nothing is sent.
        b.size == 4 && a[0] == b[0] && a[1] == b[1] && a[2] == b[2]
      } ?: return@execute
      try {
        DatagramSocket(0, link.address).use { socket ->
          val payload = json.toByteArray(Charsets.UTF_8)
          socket.send(DatagramPacket(
            payload,
            payload.size,
            target,
            Protocol.PORT,
          ))
        }
      } catch (_: Exception) {
      }
    }
  }

  /**
   * Each step probes .1, .254 and 30 consecutive hosts on every link's /24. With cursor 240, the
   * window is 241..254 then 1..16, and the next cursor is 16. The LinkedHashSet removes overlaps,
   * such as two links on one /24.
   */
  private fun scanStep(links: List<LanLink>) {
    val targets = LinkedHashSet<String>()
    links.forEach { link ->
      val bytes = link.address.address.map(Byte::toInt).map { it and 0xFF }
      val prefix = "${bytes[0]}.${bytes[1]}.${bytes[2]}."
      targets += "${prefix}1"
      targets += "${prefix}254"
      for (offset in 0 until 30) {
        targets += "${prefix}${((scanCursor + offset) % 254) + 1}"
      }
    }
    scanCursor = (scanCursor + 30) % 254
    // The device's own addresses are never probed.
    val owned = links.map { it.address.hostAddress }.toSet()
    val tasks = targets.filter { it !in owned }.map { host ->
      Callable { probe(host) }
    }
    try {
      // Blocks the scanner for at most 1.5 s, and probes still running then are cancelled.
      probes.invokeAll(tasks, 1_500, TimeUnit.MILLISECONDS)
    } catch (_: InterruptedException) {
      // Restoring the flag makes the following sleep throw at once, so the scan loop breaks.
      Thread.currentThread().interrupt()
    }
  }

  // Requests a length-prefixed JSON status frame from the peer's control port.
  private fun probe(host: String) {
    if (!alive.get()) return
    try {
      Socket().use { socket ->
        socket.connect(InetSocketAddress(host, FrameServer.PORT), 320)
        socket.soTimeout = 450
        DataOutputStream(socket.getOutputStream()).writeByte(3)
        val input = DataInputStream(socket.getInputStream())
        // Reads a big-endian length, then that many UTF-8 bytes.
        val count = input.readInt()
        // Rejecting lengths outside 1..4096 keeps the allocation small.
        if (count !in 1..4_096) return
        val bytes = ByteArray(count)
        input.readFully(bytes)
        // The reply gets the same checks as UDP messages, with the probed host as its source.
        accept(JSONObject(String(bytes, Charsets.UTF_8)), host)
      }
    } catch (_: Exception) {
    }
  }

  /**
   * Returns an acquired lock, or null without a Wi-Fi service. The caller keeps it, and because it
   * is not reference counted, one release() frees it.
   */
  fun multicastLock(): WifiManager.MulticastLock? =
    (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
      ?.createMulticastLock("phonecam-lan")
      ?.apply { setReferenceCounted(false); acquire() }

  fun close() {
    alive.set(false)
    // Closing the socket ends a receive() that is blocked.
    socket?.close()
    receiver.shutdownNow()
    sender.shutdownNow()
    scanner.shutdownNow()
    probes.shutdownNow()
  }
}
