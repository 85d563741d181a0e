package com.daldatix.collector.helpers

object ObjectSizeFetcher {

  /**
    * Returns the number of bits the object takes.
    * This is not 100% accurate, and only for specific subsets of the type - but enough for our purposes.
    */
  def getObjectSizeInBits(o: Any): Long = {
    o match {
      case t: String => t.length * 16 // 2 bytes (16 bits) per char
      case t: Boolean => 1L
      case t: Int => 32L
      case t: Long => 64L
      case _ => 0L // We only care for big sized items - which are probably in one of the above.
    }
  }

  /**
   * Integer division truncates: a Boolean's 1 bit gives 0 bytes, a 3-char string's 48 bits give 6.
   */
  def convertBitsToBytes(bitsSized: Long): Long = bitsSized / BITS_TO_BYTES_CONVERSION

  val BITS_TO_BYTES_CONVERSION = 8
}
