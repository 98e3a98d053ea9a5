// Stand-in for Google's HTTPS endpoints that the libraries call (OAuth token, Cloud Resource Manager v1
// projects.list, the Cloud SDK archive download), which can't be reached here. It is an HTTPS proxy on loopback:
// a JVM whose https.proxyHost / https.proxyPort point at it, and whose trust store is the one it makes with keytool,
// reaches these endpoints here with no code change.
package googleendpoints

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

/** Serves on 127.0.0.1:[port] (0 picks a free one) the projects of [projectsFile] and an archive packed from [sdkDir]. */
class GoogleEndpoints(private val projectsFile: File, private val sdkDir: File, workDir: File, port: Int = 0) : Closeable {
  private val keyStore = File(workDir, "endpoints.p12")
  val trustStore = File(workDir, "truststore.p12")
  private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
  val port: Int
    get() = server.localPort
  private val pool = Executors.newCachedThreadPool { Thread(it, "google-endpoints").apply { isDaemon = true } }
  private val json = Moshi.Builder().build()
  private val projectList = json.adapter<List<Map<String, Any?>>>(Types.newParameterizedType(List::class.java, Map::class.java))
  private val anyJson = json.adapter(Any::class.java)

  init {
    workDir.mkdirs()
    if (!trustStore.exists()) makeKeys()
    val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
    val tls = SSLContext.getInstance("TLS").apply {
      init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, PASSWORD.toCharArray()) }.keyManagers, null, null)
    }
    pool.execute {
      while (!server.isClosed) {
        val client = runCatching { server.accept() }.getOrNull() ?: break
        pool.execute { client.use { tunnel(it, tls) } }
      }
    }
  }

  /** Points this JVM's HTTPS connections at the stand-in. */
  fun useInThisJvm() = jvmSettings().forEach { (k, v) -> System.setProperty(k, v) }

  fun jvmSettings() = mapOf("https.proxyHost" to "127.0.0.1", "https.proxyPort" to "$port",
                            "javax.net.ssl.trustStore" to trustStore.absolutePath, "javax.net.ssl.trustStorePassword" to PASSWORD)

  override fun close() {
    server.close()
    pool.shutdownNow()
  }

  private fun makeKeys() {
    val keytool = File(System.getProperty("java.home"), "bin/keytool").path
    val cert = File(keyStore.parentFile, "endpoints.cer")
    fun run(vararg args: String) = check(ProcessBuilder(keytool, *args).inheritIO().start().waitFor() == 0) { "keytool ${args[0]} failed" }
    run("-genkeypair", "-alias", "endpoints", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=Google endpoints stand-in",
        "-ext", "SAN=" + HOSTS.joinToString(",") { "dns:$it" }, "-keystore", keyStore.path, "-storetype", "PKCS12", "-storepass", PASSWORD)
    run("-exportcert", "-alias", "endpoints", "-keystore", keyStore.path, "-storepass", PASSWORD, "-file", cert.path)
    run("-importcert", "-noprompt", "-alias", "endpoints", "-file", cert.path, "-keystore", trustStore.path, "-storetype", "PKCS12",
        "-storepass", PASSWORD)
  }

  /** Answers CONNECT for the hosts it serves, then speaks TLS as that host and serves one request. */
  private fun tunnel(socket: Socket, tls: SSLContext) {
    val request = readHead(socket.getInputStream()) ?: return
    val target = request.first().split(" ")
    val host = target.getOrNull(1)?.substringBefore(":")
    if (target[0] != "CONNECT" || host !in HOSTS) {
      respond(socket.getOutputStream(), 403, "text/plain", "only CONNECT to ${HOSTS.joinToString()}".toByteArray())
      return
    }
    socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
    val ssl = tls.socketFactory.createSocket(socket, host, 443, true) as SSLSocket
    ssl.useClientMode = false
    ssl.use { serve(it, host!!) }
  }

  private fun serve(socket: Socket, host: String) {
    val input = socket.getInputStream()
    val head = readHead(input) ?: return
    val (method, target) = head.first().split(" ")
    val headers = head.drop(1).associate { it.substringBefore(":").lowercase() to it.substringAfter(":").trim() }
    val body = input.readNBytes(headers["content-length"]?.toInt() ?: 0).decodeToString()
    val uri = URI(target)
    val out = socket.getOutputStream()
    when {
      // A token comes back for a POST to any path ending in /token on each of the three hosts, not
      // only on oauth2.googleapis.com as with Google.
      method == "POST" && uri.path.endsWith("/token") -> token(out, form(body))
      method == "GET" && host == "cloudresourcemanager.googleapis.com" && uri.path == "/v1/projects" ->
        projects(out, headers["authorization"], form(uri.rawQuery.orEmpty()))
      // Every .tar.gz path here gets the same archive, packed from sdkDir, whatever SDK version or
      // platform its name asks for.
      method == "GET" && host == "dl.google.com" && uri.path.endsWith(".tar.gz") -> archive(out)
      else -> error(out, 404, "NOT_FOUND", "no $method ${uri.path} on $host here")
    }
  }

  /** Issues an access token for a refresh-token grant or a service-account JWT grant. */
  private fun token(out: OutputStream, params: Map<String, String>) {
    // Only the shape of the grant is checked; Google's token endpoint also verifies the refresh
    // token and the client secret, and the JWT's signature, none of which happens here.
    val valid = when (params["grant_type"]) {
      "refresh_token" -> !params["refresh_token"].isNullOrBlank() && !params["client_id"].isNullOrBlank()
      "urn:ietf:params:oauth:grant-type:jwt-bearer" -> params["assertion"]?.split(".")?.takeIf { it.size == 3 }?.let { parts ->
        val claims = anyJson.fromJson(Base64.getUrlDecoder().decode(parts[1]).decodeToString()) as? Map<*, *>
        claims?.get("iss") != null && claims["aud"] != null
      } ?: false
      else -> false
    }
    if (!valid) return respond(out, 400, JSON, """{"error": "invalid_grant"}""".toByteArray())
    respond(out, 200, JSON, """{"access_token": "ya29.stub-${UUID.randomUUID()}", "expires_in": 3600, "token_type": "Bearer"}""".toByteArray())
  }

  /** Pages the data file's projects by pageSize and pageToken (the offset of the page). */
  private fun projects(out: OutputStream, authorization: String?, params: Map<String, String>) {
    // Any non-blank bearer token passes, where Google rejects a token it did not issue or that has
    // expired; a filter parameter is ignored.
    if (authorization?.removePrefix("Bearer ")?.takeIf { it != authorization }.isNullOrBlank())
      return error(out, 401, "UNAUTHENTICATED", "Request is missing a bearer token.")
    val all = projectList.fromJson(projectsFile.readText()).orEmpty()
    // The page token is the decimal offset of the page's first project, unlike Google's opaque
    // tokens: 5 projects with pageSize 2 give tokens 2 and 4, and none after the last page.
    val from = params["pageToken"]?.toIntOrNull() ?: 0
    val to = minOf(all.size, from + (params["pageSize"]?.toIntOrNull() ?: 500))
    val page = mutableMapOf<String, Any>("projects" to all.subList(from, to))
    if (to < all.size) page["nextPageToken"] = "$to"
    respond(out, 200, JSON, anyJson.toJson(page).toByteArray())
  }

  private fun archive(out: OutputStream) {
    val tar = ProcessBuilder("tar", "-czf", "-", "-C", sdkDir.absoluteFile.parent, sdkDir.name).start()
    respond(out, 200, "application/gzip", tar.inputStream.use { it.readBytes() }.also { check(tar.waitFor() == 0) })
  }

  private fun error(out: OutputStream, code: Int, status: String, message: String) =
    respond(out, code, JSON, anyJson.toJson(mapOf("error" to mapOf("code" to code, "message" to message, "status" to status))).toByteArray())

  private fun respond(out: OutputStream, code: Int, type: String, body: ByteArray) {
    out.write("HTTP/1.1 $code ${if (code < 300) "OK" else "Error"}\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
    out.write(body)
    out.flush()
  }

  private fun form(text: String) = text.split("&").filter { "=" in it }
    .associate { URLDecoder.decode(it.substringBefore("="), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8) }

  /** Reads a request's head byte by byte, so nothing past it is consumed; null at end of stream. */
  private fun readHead(input: InputStream): List<String>? {
    val lines = mutableListOf<String>()
    val line = ByteArrayOutputStream()
    while (true) {
      val b = input.read()
      if (b < 0) return null
      if (b != '\n'.code) { if (b != '\r'.code) line.write(b); continue }
      if (line.size() == 0) return lines
      lines += line.toString(Charsets.UTF_8)
      line.reset()
    }
  }

  companion object {
    const val PASSWORD = "changeit"
    private const val JSON = "application/json; charset=UTF-8"
    val HOSTS = listOf("oauth2.googleapis.com", "cloudresourcemanager.googleapis.com", "dl.google.com")

    /** Arguments: the projects file, the port, the folder for its keys. Prints the JVM settings that reach it. */
    @JvmStatic
    fun main(args: Array<String>) {
      val endpoints = GoogleEndpoints(File(args[0]), File("stubs/google-cloud-sdk"), File(args.getOrElse(2) { "target/google-endpoints" }),
                                      args.getOrElse(1) { "0" }.toInt())
      println(endpoints.jvmSettings().entries.joinToString(" ") { "-D${it.key}=${it.value}" })
      Thread.currentThread().join()
    }
  }
}
