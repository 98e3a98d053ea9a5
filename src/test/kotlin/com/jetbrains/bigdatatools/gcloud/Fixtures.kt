package com.jetbrains.bigdatatools.gcloud

import googleendpoints.GoogleEndpoints
import java.awt.Container
import java.awt.Window
import java.io.File
import java.security.KeyPairGenerator
import java.util.Base64
import javax.swing.AbstractButton
import javax.swing.SwingUtilities
import kotlin.concurrent.thread

/** Starts the endpoints stand-in serving these projects, with this JVM pointed at it. */
fun startEndpoints(projects: File) =
  GoogleEndpoints(projects, File("stubs/google-cloud-sdk"), File("target/google-endpoints")).also { it.useInThisJvm() }

/** A service-account key file with a fresh RSA key. */
fun serviceAccountFile(dir: File, projectId: String): File {
  val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair().private
  val pem = "-----BEGIN PRIVATE KEY-----\\n" + Base64.getEncoder().encodeToString(key.encoded) + "\\n-----END PRIVATE KEY-----\\n"
  return File(dir, "$projectId.json").apply {
    writeText("""{"type": "service_account", "project_id": "$projectId", "private_key_id": "k1", "private_key": "$pem",
      "client_email": "sa@$projectId.iam.gserviceaccount.com", "client_id": "1", "token_uri": "https://oauth2.googleapis.com/token"}""")
  }
}

fun <T : Any> findIn(c: Container, type: Class<T>, test: (T) -> Boolean): T? = c.components.firstNotNullOfOrNull {
  if (type.isInstance(it) && test(type.cast(it))) type.cast(it) else (it as? Container)?.let { inner -> findIn(inner, type, test) }
}

/** Waits up to 30 s for a shown window with a button of this text, and clicks it. */
fun click(text: String) {
  repeat(600) {
    var button: AbstractButton? = null
    SwingUtilities.invokeAndWait {
      button = Window.getWindows().filter { it.isShowing }.firstNotNullOfOrNull { findIn(it, AbstractButton::class.java) { b -> b.text == text } }
    }
    button?.let { SwingUtilities.invokeLater(it::doClick); return }
    Thread.sleep(50)
  }
  error("no button $text")
}

/** Clicks the buttons one after another, on another thread. */
fun clickLater(vararg texts: String) = thread { texts.forEach(::click) }
