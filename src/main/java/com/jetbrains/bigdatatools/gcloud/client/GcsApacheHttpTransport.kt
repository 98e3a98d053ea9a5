/*
 * Google HTTP client transport backed by a pooled Apache HttpClient built for the given proxy
 * settings. buildRequest maps each HTTP method name to an Apache request object and wraps it,
 * together with the shared client and proxy, in a GcsApacheHttpRequest. SOCKS proxy authentication
 * is registered under this instance's identity hash on creation and removed on dispose, which also
 * closes the client.
 */
package com.jetbrains.bigdatatools.gcloud.client

import com.google.api.client.http.HttpMethods
import com.google.api.client.http.HttpTransport
import com.google.api.client.http.LowLevelHttpRequest
import com.intellij.bigdatatools.coreUi.connection.BdtHttpClients
import com.intellij.bigdatatools.coreUi.connection.BdtSocksProxyAuth
import com.intellij.bigdatatools.coreUi.connection.ProxySettings
import com.intellij.openapi.Disposable
import java.net.URI
import org.apache.http.client.methods.HttpDelete
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpHead
import org.apache.http.client.methods.HttpOptions
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.methods.HttpPut
import org.apache.http.client.methods.HttpRequestBase
import org.apache.http.client.methods.HttpTrace
import org.apache.http.impl.client.CloseableHttpClient

class GcsApacheHttpTransport(val proxy: ProxySettings?) : HttpTransport(), Disposable {
  private val httpClient: CloseableHttpClient = BdtHttpClients.createHttpClient(proxy) {
    // Allows at most 200 pooled connections overall and 20 per host, with Apache's redirect
    // handling and automatic retries turned off.
    it.setMaxConnTotal(200).setMaxConnPerRoute(20)
      .disableRedirectHandling()
      .disableAutomaticRetries()
  }


  init {
    BdtSocksProxyAuth.addProxyAuth(proxy, System.identityHashCode(this).toString())
  }

  override fun dispose() {
    BdtSocksProxyAuth.removeProxyAuth(System.identityHashCode(this).toString())
    httpClient.close()
  }

  override fun buildRequest(method: String, url: String): LowLevelHttpRequest {
    val base = when (method) {
      HttpMethods.OPTIONS -> HttpOptions(url)
      HttpMethods.GET -> HttpGet(url)
      HttpMethods.PUT -> HttpPut(url)
      HttpMethods.HEAD -> HttpHead(url)
      HttpMethods.POST -> HttpPost(url)
      HttpMethods.TRACE -> HttpTrace(url)
      HttpMethods.DELETE -> HttpDelete(url)
      else -> object : HttpRequestBase() {
        override fun getMethod(): String = method
      }.apply { uri = URI.create(url) }
    }
    return GcsApacheHttpRequest(httpClient, base, proxy)
  }
}
