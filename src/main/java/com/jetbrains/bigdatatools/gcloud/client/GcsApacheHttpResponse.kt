/*
 * Exposes an Apache HttpResponse through the Google HTTP client's LowLevelHttpResponse interface,
 * mapping an absent status line or entity to null, 0 or -1.
 */
package com.jetbrains.bigdatatools.gcloud.client

import com.google.api.client.http.LowLevelHttpResponse
import java.io.InputStream
import org.apache.http.Header
import org.apache.http.HttpResponse
import org.apache.http.client.methods.HttpRequestBase

class GcsApacheHttpResponse(private val request: HttpRequestBase,
                            private val response: HttpResponse) : LowLevelHttpResponse() {

  /**
   * Headers are read once at construction, so the index-based header methods see a fixed array,
   * and an index outside it throws.
   */
  private val allHeaders: Array<Header> = response.allHeaders

  override fun getStatusCode(): Int {
    return response.statusLine?.statusCode ?: 0
  }

  @Suppress("RESOURCE_LEAK_WARNING")
  override fun getContent(): InputStream? {
    return response.entity?.content
  }

  override fun getContentEncoding(): String? {
    return response.entity?.contentEncoding?.value
  }

  override fun getContentLength(): Long {
    return response.entity?.contentLength ?: -1L
  }

  override fun getContentType(): String? {
    return response.entity?.contentType?.value
  }

  override fun getReasonPhrase(): String? {
    return response.statusLine?.reasonPhrase

  }

  override fun getStatusLine(): String? = response.statusLine?.toString()

  override fun getHeaderCount(): Int {
    return allHeaders.size
  }

  override fun getHeaderName(index: Int): String {
    return allHeaders[index].name
  }

  override fun getHeaderValue(index: Int): String {
    return allHeaders[index].value
  }

  override fun disconnect() {
    // Aborting the request releases its connection even if the body was not fully read.
    request.abort()
  }
}
