package com.jetbrains.bigdatatools.gcloud

import com.intellij.bigdatatools.coreUi.util.invokeAndWaitSwing
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.jetbrains.bigdatatools.gcloud.connection.GCloudConnectionData
import example.ExampleSettingsPanel
import googleendpoints.GoogleEndpoints
import java.awt.Container
import java.awt.Window
import java.io.File
import java.security.KeyPairGenerator
import java.util.Base64
import javax.swing.AbstractButton
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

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

fun <T : Any> allIn(c: Container, type: Class<T>): List<T> =
  c.components.flatMap { listOfNotNull(type.takeIf { t -> t.isInstance(it) }?.cast(it)) + ((it as? Container)?.let { inner -> allIn(inner, type) } ?: emptyList()) }

fun <T> onEdt(task: () -> T): T = invokeAndWaitSwing(task)

/** Polls for up to 30 s until the value is neither null nor false. */
fun <T> waitFor(value: () -> T?): T {
  repeat(600) { value()?.takeIf { it != false }?.let { return it }; Thread.sleep(50) }
  error("timed out")
}

/** The settings form as the example lays it out. */
fun form(data: GCloudConnectionData): ExampleSettingsPanel {
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.EDT)
  return onEdt { ExampleSettingsPanel(object : Project {}, data, { scope.cancel() }, scope) }
}

/** Waits up to 30 s for a shown window with a button of this text, and clicks it. */
fun click(text: String) {
  repeat(600) {
    val button = onEdt { Window.getWindows().filter { it.isShowing }.flatMap { allIn(it, AbstractButton::class.java) }.firstOrNull { it.text == text } }
    button?.let { SwingUtilities.invokeLater(it::doClick); return }
    Thread.sleep(50)
  }
  error("no button $text")
}

/** Clicks the buttons one after another, on another thread. */
fun clickLater(vararg texts: String) = thread { texts.forEach(::click) }
