/*
 * Checks Subnet.isInRange for IPv4 and IPv6 prefixes and for a bare address, and that a prefix
 * longer than the 32 bits of IPv4 is refused.
 */
package com.daldatix.apidata

import com.daldatix.apidata.dataobjects.net.Subnet
import org.junit.Assert._
import org.junit.Test

class SubnetTest {

  @Test
  def addressIsInRangeOnlyWhenItsPrefixMatchesInTheSameIpVersion(): Unit = {
    val subnet = Subnet("192.168.4.0/22")
    assertTrue(subnet.isInRange("192.168.4.0"))
    assertTrue(subnet.isInRange("192.168.7.255"))
    assertFalse(subnet.isInRange("192.168.8.0"))
    assertFalse(subnet.isInRange("192.168.3.255"))
    assertTrue(Subnet("10.1.2.3").isInRange("10.1.2.3"))
    assertFalse(Subnet("10.1.2.3").isInRange("10.1.2.4"))
    assertTrue(Subnet("fd00::/8").isInRange("fd12::1"))
    assertFalse(Subnet("fd00::/8").isInRange("10.0.0.1"))
    assertFalse(Subnet("0.0.0.0/0").isInRange("router.local"))
  }

  @Test(expected = classOf[IllegalArgumentException])
  def prefixLongerThanTheAddressIsRejected(): Unit = Subnet("10.0.0.0/33")
}
