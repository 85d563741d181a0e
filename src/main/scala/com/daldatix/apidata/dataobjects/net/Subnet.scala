package com.daldatix.apidata.dataobjects.net

import com.google.common.net.InetAddresses

import scala.util.Try

/**
 * An IPv4 or IPv6 address range in CIDR notation ("10.0.0.0/24"); a bare address is a range of
 * that single address. An invalid range throws IllegalArgumentException when built.
 */
case class Subnet(cidr: String) {

  private val (network, prefixLength) = {
    val (address, prefix) = cidr.trim.split("/") match {
      case Array(a) => (a, None)
      case Array(a, p) => (a, Some(p))
      case _ => throw new IllegalArgumentException(s"Invalid subnet: $cidr")
    }
    val bytes = InetAddresses.forString(address).getAddress
    val length = prefix.map(p => Try(p.toInt).getOrElse(-1)).getOrElse(bytes.length * 8)
    require(length >= 0 && length <= bytes.length * 8, s"Invalid subnet prefix length: $cidr")
    (bytes, length)
  }

  /**
   * Whether the address lies in this range. An address that is not an IP literal, or of the other
   * IP version, is not in range.
   */
  def isInRange(ipAddress: String): Boolean =
    Try(InetAddresses.forString(ipAddress).getAddress).toOption.exists { address =>
      address.length == network.length && (0 until prefixLength).forall(bit => bitAt(address, bit) == bitAt(network, bit))
    }

  private def bitAt(bytes: Array[Byte], index: Int): Int = (bytes(index / 8) >> (7 - index % 8)) & 1
}
