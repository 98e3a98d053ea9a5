// Stand-in for the shared connection-settings library (not available here): a small working replacement.
package com.intellij.bigdatatools.coreUi.connection

import com.intellij.credentialStore.Credentials
import java.net.Authenticator
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Proxy
import java.net.ProxySelector
import java.net.Socket
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import org.apache.http.auth.AuthScope
import org.apache.http.auth.UsernamePasswordCredentials
import org.apache.http.config.RegistryBuilder
import org.apache.http.conn.socket.ConnectionSocketFactory
import org.apache.http.conn.socket.PlainConnectionSocketFactory
import org.apache.http.conn.ssl.SSLConnectionSocketFactory
import org.apache.http.impl.client.BasicCredentialsProvider
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager
import org.apache.http.protocol.HttpContext
import org.apache.http.ssl.SSLContexts

data class AuthStatusInfo(val msg: String, val isCorrect: Boolean = false)

enum class ProxyType { HTTP, SOCKS }

enum class ProxyEnableType(val title: String) {
  DISABLED("No proxy"), GLOBAL("IDE proxy settings"), CUSTOM("Custom proxy")
}

data class ProxySettings(val proxyType: ProxyType, val host: String, val port: Int, val proxyCredentials: Credentials?) {
  val type: ProxyType
    get() = proxyType
  val credentials: Credentials?
    get() = proxyCredentials
}

object BdtSystemProxy {
  /** The proxy that the JVM's ProxySelector picks for the URL, or null for a direct connection. */
  fun getIdeaProxySettings(url: String): ProxySettings? {
    val proxy = ProxySelector.getDefault().select(URI(url)).firstOrNull { it.type() != Proxy.Type.DIRECT } ?: return null
    val address = proxy.address() as InetSocketAddress
    return ProxySettings(if (proxy.type() == Proxy.Type.SOCKS) ProxyType.SOCKS else ProxyType.HTTP, address.hostString, address.port, null)
  }
}

/** Hands the login of a registered SOCKS proxy to the JVM's SOCKS client when that proxy asks for it. */
object BdtSocksProxyAuth {
  private val proxies = ConcurrentHashMap<String, ProxySettings>()

  private val authenticator = object : Authenticator() {
    override fun getPasswordAuthentication(): PasswordAuthentication? {
      val proxy = proxies.values.firstOrNull { it.port == requestingPort && it.host.equals(requestingHost, true) } ?: return null
      val credentials = proxy.credentials ?: return null
      return PasswordAuthentication(credentials.userName, credentials.password.orEmpty().toCharArray())
    }
  }

  fun addProxyAuth(proxy: ProxySettings?, key: String) {
    if (proxy?.type != ProxyType.SOCKS || proxy.credentials == null) return
    proxies[key] = proxy
    Authenticator.setDefault(authenticator)
  }

  fun removeProxyAuth(key: String) {
    proxies.remove(key)
  }
}

object BdtHttpClients {
  /**
   * HTTP proxy logins go to the client's credentials provider. With a SOCKS proxy, sockets go through the
   * address in the request context's "socks.address" attribute.
   */
  fun createHttpClient(proxy: ProxySettings?, customize: (HttpClientBuilder) -> HttpClientBuilder): CloseableHttpClient {
    val builder = HttpClientBuilder.create()
    val credentials = proxy?.credentials
    if (proxy?.type == ProxyType.HTTP && credentials != null) {
      builder.setDefaultCredentialsProvider(BasicCredentialsProvider().apply {
        setCredentials(AuthScope(proxy.host, proxy.port), UsernamePasswordCredentials(credentials.userName, credentials.password))
      })
    }
    if (proxy?.type == ProxyType.SOCKS) {
      val registry = RegistryBuilder.create<ConnectionSocketFactory>()
        .register("http", object : PlainConnectionSocketFactory() {
          override fun createSocket(context: HttpContext) = socksSocket(context)
        })
        .register("https", object : SSLConnectionSocketFactory(SSLContexts.createSystemDefault(), getDefaultHostnameVerifier()) {
          override fun createSocket(context: HttpContext) = socksSocket(context)
        })
        .build()
      builder.setConnectionManager(PoolingHttpClientConnectionManager(registry))
    }
    return customize(builder).build()
  }

  private fun socksSocket(context: HttpContext): Socket =
    (context.getAttribute("socks.address") as? InetSocketAddress)?.let { Socket(Proxy(Proxy.Type.SOCKS, it)) } ?: Socket()
}
