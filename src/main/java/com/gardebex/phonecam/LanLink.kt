/*
 * One IPv4 link with its broadcast address, interface name, label and score.
 */
package com.gardebex.phonecam

import java.net.Inet4Address
import java.net.InetAddress

data class LanLink(
  val address: Inet4Address,
  val broadcast: InetAddress,
  val name: String,
  val label: String,
  val score: Int,
)
