package com.jetbrains.bigdatatools.gcloud.ui

import com.jetbrains.bigdatatools.gcloud.allIn
import com.jetbrains.bigdatatools.gcloud.clickLater
import com.jetbrains.bigdatatools.gcloud.connection.GCloudConnectionData
import com.jetbrains.bigdatatools.gcloud.form
import com.jetbrains.bigdatatools.gcloud.onEdt
import com.jetbrains.bigdatatools.gcloud.startEndpoints
import com.jetbrains.bigdatatools.gcloud.waitFor
import java.io.File
import javax.swing.JEditorPane
import javax.swing.SwingUtilities
import javax.swing.event.HyperlinkEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** With no SDK the form shows the install hint; its link opens the dialog and then checks again. */
@Tag("nosdk")
class SdkHintTest {
  @Test
  fun `install hint, cancelled once, then installed`(@TempDir home: File) {
    System.setProperty("user.home", home.path)
    startEndpoints(File(home, "projects.json")).use {
      val form = form(GCloudConnectionData("c"))
      fun hints() = onEdt { allIn(form.component, JEditorPane::class.java) }
      fun follow(link: JEditorPane) = SwingUtilities.invokeLater {
        link.fireHyperlinkUpdate(HyperlinkEvent(link, HyperlinkEvent.EventType.ACTIVATED, null, "install"))
      }
      val first = waitFor { hints().singleOrNull() }
      assertEquals(true, first.text.contains("Google Cloud SDK is not installed."))
      clickLater("Cancel")
      follow(first)
      waitFor { hints().any { it !== first } }
      val second = hints().single()

      clickLater("Install")
      follow(second)
      waitFor { hints().isEmpty() }
    }
  }
}
