/*
 * Adapts one Apache HttpClient request to the Google HTTP client's LowLevelHttpRequest. Headers go
 * straight onto the wrapped request, and execute attaches any streaming body and sends the request
 * with a fresh context. That context carries the proxy: an HTTP proxy goes into the request
 * config, a SOCKS proxy becomes a context attribute, and an HTTP proxy with credentials gets
 * preemptive basic auth.
 */
package com.jetbrains.bigdatatools.gcloud.client

import com.google.api.client.http.LowLevelHttpRequest
import com.google.api.client.http.LowLevelHttpResponse
import com.intellij.bigdatatools.coreUi.connection.ProxySettings
import com.intellij.bigdatatools.coreUi.connection.ProxyType
import java.net.InetSocketAddress
import org.apache.http.HttpEntityEnclosingRequest
import org.apache.http.HttpHost
import org.apache.http.client.HttpClient
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.HttpRequestBase
import org.apache.http.client.protocol.HttpClientContext
import org.apache.http.impl.auth.BasicScheme
import org.apache.http.impl.client.BasicAuthCache
import org.apache.http.message.BasicHeader

class GcsApacheHttpRequest(private val httpClient: HttpClient,
                           private val request: HttpRequestBase,
                           private val proxy: ProxySettings?) : LowLevelHttpRequest() {

  /**
   * Null when there is no proxy or its host is blank; the host is trimmed and a missing port
   * becomes 0.
   */
  private val proxyHost: HttpHost? = if (proxy?.host.isNullOrBlank()) null else {
    HttpHost(proxy?.host?.trim(), proxy?.port ?: 0)
  }

  override fun addHeader(name: String, value: String) {
    request.addHeader(name, value)
  }

  override fun execute(): LowLevelHttpResponse {
    if (streamingContent != null) {
      // Only entity-enclosing methods such as POST and PUT can carry a body; for example, a PATCH
      // built by the transport's fallback branch fails here.
      if (request !is HttpEntityEnclosingRequest) {
        throw IllegalArgumentException("Apache HTTP client does not support ${request.requestLine.method} requests with content.")
      }
      val entity = GcsContentEntity(contentLength, streamingContent)
      entity.setContentEncoding(contentEncoding)
      entity.setContentType(contentType)
      // A length of -1 means the size is unknown, so the body is sent with chunked transfer
      // encoding.
      if (contentLength == -1L) {
        entity.isChunked = true
      }
      request.entity = entity
    }
    return GcsApacheHttpResponse(request, httpClient.execute(
      request, getContext()
    ))
  }

  private fun getContext(): HttpClientContext {
    val context = HttpClientContext.create()
    if (proxy == null)
      return context

    when (proxy.type) {
      ProxyType.HTTP -> {
        if (proxyHost != null) {
          val configBuilder = RequestConfig.copy(context.requestConfig).setProxy(proxyHost)
          context.requestConfig = configBuilder.build()
        }

      }
      // Stores the SOCKS address under a context attribute rather than in the request config.
      ProxyType.SOCKS -> context.setAttribute("socks.address", InetSocketAddress(proxyHost?.hostName, proxyHost?.port ?: 0))
    }

    if (proxy.type == ProxyType.HTTP && proxy.credentials != null) {
      // Priming a basic scheme with a challenge and caching it for the proxy host makes the client
      // send proxy credentials on the first request instead of waiting for a 407 response.
      val proxyAuth = BasicScheme()
      proxyAuth.processChallenge(BasicHeader("Proxy-Authenticate", "BASIC realm=default"))
      val authCache = BasicAuthCache()
      authCache.put(HttpHost(proxy.host, proxy.port), proxyAuth)
      context.authCache = authCache
    }

    return context
  }
}
