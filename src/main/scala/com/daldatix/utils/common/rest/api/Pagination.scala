/*
 * Builds response headers for a paged result: a total-count header, plus a Link header whose
 * first, prev, next and last entries reuse the request URI with the page and per_page query values
 * set. createLinkHeader relies on PageResult's derived page numbers. An MD5 hex helper is also
 * offered.
 */
package com.daldatix.utils.common.rest.api

import java.security.MessageDigest

import akka.http.scaladsl.model.Uri.Query
import akka.http.scaladsl.model.headers.{Link, LinkParams, LinkValue}
import akka.http.scaladsl.model.{HttpHeader, Uri}

trait Pagination extends CustomHeaders {

  /**
   * Being a def, each call gets a new MessageDigest instance.
   */
  private def md: MessageDigest = MessageDigest.getInstance("MD5")

  def paginationHeaders(uri: Uri, pagesResult: PageResult[_]): List[HttpHeader] =
    `X-Total-Count`(pagesResult.total) ::
      createLinkHeader(uri, pagesResult).toList

  private def createLinkHeader(uri: Uri, pagesResult: PageResult[_]): Option[HttpHeader] = {
    val first =
      if (pagesResult.isFirst) None
      else
        // Map addition replaces any existing page and per_page values, and toMap keeps one value
        // for each repeated query key.
        Some(
          LinkValue(
            uri.withQuery(
              Query(
                uri.query().toMap +
                  (Pagination.PAGE_PARAMETER_NAME -> 1.toString) + (Pagination.PER_PAGE_PARAMETER_NAME -> pagesResult.pageSize.toString))),
            LinkParams.first))
    val prev =
      if (pagesResult.isFirst) None
      else
        Some(
          LinkValue(
            uri.withQuery(
              Query(
                uri.query().toMap +
                  (Pagination.PAGE_PARAMETER_NAME -> (pagesResult.pageNumber - 1).toString) + (Pagination.PER_PAGE_PARAMETER_NAME -> pagesResult.pageSize.toString))),
            LinkParams.prev))
    val next =
      if (pagesResult.hasMore)
        Some(
          LinkValue(uri.withQuery(
                      Query(
                        uri.query().toMap +
                          (Pagination.PAGE_PARAMETER_NAME -> (pagesResult.pageNumber + 1).toString)
                          + (Pagination.PER_PAGE_PARAMETER_NAME -> pagesResult.pageSize.toString))),
                    LinkParams.next))
      else None
    // The last page is the ceiling of total over pageSize, so a total of 25 with a size of 10
    // gives page 3.
    val last =
      if (pagesResult.hasMore)
        Some(
          LinkValue(uri.withQuery(
                      Query(
                        uri.query().toMap +
                          (Pagination.PAGE_PARAMETER_NAME -> pagesResult.lastPageNumber.toString) + (Pagination.PER_PAGE_PARAMETER_NAME -> pagesResult.pageSize.toString))),
                    LinkParams.last))
      else None
    // A single page yields no Link header; otherwise only the defined entries are joined.
    if (pagesResult.isSinglePage) None else Option(Link(Seq(first, prev, next, last).flatten: _*))
  }

  /**
   * getBytes uses the platform default charset, and each byte becomes two lowercase hex digits.
   */
  def md5Hex(str: String): String = md.digest(str.getBytes).map("%02x".format(_)).mkString
}

object Pagination {
  val PAGE_PARAMETER_NAME = "page"
  val PER_PAGE_PARAMETER_NAME = "per_page"
}
