package com.jetbrains.bigdatatools.gcloud.client

import com.google.api.client.http.ByteArrayContent
import com.google.api.client.http.GenericUrl
import com.google.api.client.http.InputStreamContent
import com.intellij.bigdatatools.coreUi.connection.ProxySettings
import com.intellij.bigdatatools.coreUi.connection.ProxyType
import com.intellij.credentialStore.Credentials
import com.sun.net.httpserver.HttpServer
import java.io.DataInputStream
import java.net.Authenticator
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Requests through the Apache transport, directly, through an HTTP proxy and through a SOCKS proxy. */
class GcsApacheHttpTransportTest {
  private val seen = CopyOnWriteArrayList<String>()

  /** Answers every request with its method, URI, proxy login, transfer encoding and body. */
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/") { e ->
      val line = "${e.requestMethod} ${e.requestURI} ${e.requestHeaders.getFirst("Proxy-Authorization")} " +
                 "${e.requestHeaders.getFirst("Transfer-Encoding")} ${e.requestBody.readBytes().decodeToString()}"
      seen += line
      e.responseHeaders.add("X-Seen", e.requestMethod)
      val body = line.toByteArray()
      e.sendResponseHeaders(201, if (e.requestMethod == "HEAD") -1 else body.size.toLong())
      e.responseBody.use { if (e.requestMethod != "HEAD") it.write(body) }
    }
    start()
  }
  private val url = "http://127.0.0.1:${server.address.port}/o"

  @AfterEach
  fun stop() = server.stop(0)

  @Test
  fun `every method, with known and unknown body length`() {
    val transport = GcsApacheHttpTransport(null)
    val factory = transport.createRequestFactory()
    for (method in listOf("OPTIONS", "GET", "PUT", "HEAD", "POST", "TRACE", "DELETE", "PATCH")) {
      val response = factory.buildRequest(method, GenericUrl(url), null).execute()
      assertEquals(201, response.statusCode)
      assertEquals(method, response.headers.getFirstHeaderStringValue("X-Seen"))
    }
    val known = factory.buildPostRequest(GenericUrl(url), ByteArrayContent("text/plain", "abc".toByteArray())).execute()
    assertEquals("POST /o null null abc", known.parseAsString())
    val unknown = factory.buildPutRequest(GenericUrl(url), InputStreamContent("text/plain", "xyz".byteInputStream())).execute()
    assertEquals("PUT /o null chunked xyz", unknown.parseAsString())
    transport.dispose()
    assertThrows<IllegalStateException> { factory.buildGetRequest(GenericUrl(url)).execute() }
  }

  @Test
  fun `HTTP proxy gets the login on the first request`() {
    val proxy = ProxySettings(ProxyType.HTTP, "127.0.0.1", server.address.port, Credentials("u", "p"))
    val target = "http://storage.example.com/b"
    GcsApacheHttpTransport(proxy).createRequestFactory().buildGetRequest(GenericUrl(target)).execute()
    assertEquals("GET $target Basic ${Base64.getEncoder().encodeToString("u:p".toByteArray())} null ", seen.single())
  }

  @Test
  fun `SOCKS proxy with its login`() {
    val socks = socksServer("u", "p")
    val transport = GcsApacheHttpTransport(ProxySettings(ProxyType.SOCKS, "127.0.0.1", socks.localPort, Credentials("u", "p")))
    transport.createRequestFactory().buildGetRequest(GenericUrl(url)).execute()
    assertEquals(listOf("socks login u", "GET /o null null "), seen)
    transport.dispose()
    assertNull(Authenticator.requestPasswordAuthentication("127.0.0.1", null, socks.localPort, "SOCKS5", "", null))
    socks.close()
  }

  /** A SOCKS5 server on loopback that asks for this login, for one connection. */
  private fun socksServer(user: String, password: String) = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).also { listener ->
    thread(isDaemon = true) {
      val client = listener.accept()
      val input = DataInputStream(client.getInputStream())
      val out = client.getOutputStream()
      input.readNBytes(input.readUnsignedShort() and 0xff)
      out.write(byteArrayOf(5, 2))
      input.read()
      val login = String(input.readNBytes(input.read())) to String(input.readNBytes(input.read()))
      seen += "socks login ${login.first}"
      out.write(byteArrayOf(1, if (login == user to password) 0 else 1))
      input.readNBytes(4)
      val target = Socket(InetAddress.getByAddress(input.readNBytes(4)), input.readUnsignedShort())
      out.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
      thread(isDaemon = true) { target.getInputStream().transferTo(out) }
      input.transferTo(target.getOutputStream())
    }
  }
}
