/*
 * Holds one page of results with its offset, size and total, and derives 1-based page positions
 * from them.
 */
package com.daldatix.utils.common.rest.api

case class PageRequest(pageSize: Int, pageNumber: Int)

case class PageResult[T](pageSize: Int, offset: Int, total: Int, values: Seq[T]) {
  /**
   * An offset of 20 with a size of 10 gives page 3.
   */
  def pageNumber: Int = offset / pageSize + 1

  def isSinglePage: Boolean = (pageNumber == 1) && !hasMore

  def isFirst: Boolean = pageNumber == 1

  def hasMore: Boolean = (offset + pageSize) < total

  def nextPage: Option[PageRequest] = if (hasMore) Some(PageRequest(pageSize, pageNumber + 1)) else None

  def lastPageNumber: Int = math.ceil(total.toDouble / pageSize.toDouble).asInstanceOf[Int]

  def checksum(): String = s"${hashCode()}"
}
