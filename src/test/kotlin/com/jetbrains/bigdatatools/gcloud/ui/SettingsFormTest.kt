package com.jetbrains.bigdatatools.gcloud.ui

import com.google.api.services.cloudresourcemanager.model.Project
import com.intellij.bigdatatools.coreUi.fields.BrowseTextField
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.components.JBLabel
import com.jetbrains.bigdatatools.gcloud.GCloudUiSettings
import com.jetbrains.bigdatatools.gcloud.allIn
import com.jetbrains.bigdatatools.gcloud.auth.GcloudAuthManager
import com.jetbrains.bigdatatools.gcloud.auth.GcloudAuthType
import com.jetbrains.bigdatatools.gcloud.auth.GcloudSdkAuthWrapper
import com.jetbrains.bigdatatools.gcloud.click
import com.jetbrains.bigdatatools.gcloud.clickLater
import com.jetbrains.bigdatatools.gcloud.connection.GCloudConnectionData
import com.jetbrains.bigdatatools.gcloud.form
import com.jetbrains.bigdatatools.gcloud.onEdt
import com.jetbrains.bigdatatools.gcloud.sdk.model.CloudSdkUser
import com.jetbrains.bigdatatools.gcloud.serviceAccountFile
import com.jetbrains.bigdatatools.gcloud.startEndpoints
import com.jetbrains.bigdatatools.gcloud.utils.GcloudUiComponents
import com.jetbrains.bigdatatools.gcloud.waitFor
import example.ExampleSettingsPanel
import java.awt.Dialog
import java.awt.Window
import java.io.File
import java.util.Collections
import javax.swing.JComponent
import javax.swing.RepaintManager
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.GlobalScope
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The settings form as the example lays it out, and its dialogs, driven through their own controls. */
class SettingsFormTest {
  @TempDir
  lateinit var dir: File

  private fun rows(form: ExampleSettingsPanel) = onEdt { listOf(form.credentialFileChooser.component.isVisible, form.googleProject.component.parent.isVisible) }

  private fun status(form: ExampleSettingsPanel) = onEdt { allIn(form.component, JBLabel::class.java).single().text }

  private fun accountForm(projects: String, account: String): Pair<ExampleSettingsPanel, File> {
    runCatching { GcloudSdkAuthWrapper().logout() }
    ProcessBuilder("gcloud", "auth", "login", account).start().waitFor()
    GcloudAuthManager.getInstance().refreshUserList()
    val file = File(dir, "projects.json").apply { writeText(projects) }
    startEndpoints(file)
    return form(GCloudConnectionData("c").apply { authType = GcloudAuthType.ACCOUNT.id }) to file
  }

  @Test
  fun `auth types offered, the rows each one shows, and Apply writes the fields laid out`() {
    val data = GCloudConnectionData("c")
    val form = form(data)
    assertEquals(listOf("ACCOUNT", "CREDENTIAL_FILE", "ANON"), form.authTypeChooser.items.toList())
    val noAnonymous = onEdt { GCloudUiSettings(GCloudConnectionData("d"), object : com.intellij.openapi.project.Project {}, {}, GlobalScope, false) }
    assertEquals(listOf("ACCOUNT", "CREDENTIAL_FILE"), noAnonymous.authTypeChooser.items.toList())
    assertEquals(listOf(true, false), rows(form))
    onEdt { form.authTypeChooser.selectItem("ANON") }
    assertEquals(listOf(false, false), rows(form))
    onEdt { form.urlField.textComponent.text = "https://storage.example.test" }
    assertEquals(emptyList<String>(), onEdt { form.apply(data) })
    assertEquals(listOf("ANON", "https://storage.example.test"), listOf(data.authType, data.customUrl))
  }

  @Test
  fun `credentials file is validated and gives the service account's project`() {
    val form = form(GCloudConnectionData("c"))
    val field = form.credentialFileChooser as BrowseTextField<*>
    val chooser = field.createChooser()
    assertEquals("Select Credentials JSON File", chooser.dialogTitle)
    assertEquals(listOf("json"), (chooser.fileFilter as FileNameExtensionFilter).extensions.toList())
    fun enter(path: String) = onEdt { field.textComponent.text = path; field.validate() }
    assertEquals("Credentials file is not selected", enter(""))
    assertEquals("Credentials file does not exist", enter("/no/such.json"))
    assertNull(enter(serviceAccountFile(dir, "demo-project").path))
    assertEquals(listOf("demo-project"), form.googleProject.items.toList())
    assertEquals("demo-project", form.googleProject.value)
    enter(File(dir, "other.json").apply { writeText("{}") }.path)
    assertEquals(listOf(""), form.googleProject.items.toList())
  }

  @Test
  fun `Google account shows its status and projects, reloads, and requires a project`() {
    val (form, projects) = accountForm("""[{"projectId": "zeta"}, {"projectId": "alpha"}]""", "user@example.com")
    assertEquals(listOf(false, true), rows(form))
    waitFor { status(form) == "Active account: user@example.com" }
    waitFor { form.googleProject.items.toList() == listOf("alpha", "zeta") }
    assertEquals("alpha", form.googleProject.value)

    projects.writeText("""[{"projectId": "zeta"}, {"projectId": "beta"}, {"projectId": "alpha"}]""")
    onEdt { allIn(form.component, ActionButton::class.java).single().doClick() }
    waitFor { form.googleProject.items.toList() == listOf("alpha", "beta", "zeta") }
    assertEquals("alpha", form.googleProject.value)
    assertEquals("Project must be selected", onEdt { form.googleProject.selectItem(""); form.googleProject.validate() })

    // A failed listing shows its error and gives the project controls back.
    projects.delete()
    val shown = onEdt { Window.getWindows().filter { it.isShowing } }
    onEdt { allIn(form.component, ActionButton::class.java).single().doClick() }
    val error = waitFor { onEdt { Window.getWindows().firstOrNull { it.isShowing && it !in shown } } }
    assertEquals(true, onEdt { error.dispose(); form.googleProject.component.isEnabled })
  }

  @Test
  fun `account dialog adds an account and switches the active one`() {
    val (form, _) = accountForm("[]", "other@example.com")
    waitFor { status(form) == "Active account: other@example.com" }
    // Records changes to the account dialog made off the Swing thread.
    val offEdt = Collections.synchronizedList(mutableListOf<JComponent>())
    RepaintManager.setCurrentManager(object : RepaintManager() {
      override fun addDirtyRegion(c: JComponent, x: Int, y: Int, w: Int, h: Int) {
        if (!SwingUtilities.isEventDispatchThread() && (SwingUtilities.getWindowAncestor(c) as? Dialog)?.title == "Select Google Account")
          offEdt += c
        super.addDirtyRegion(c, x, y, w, h)
      }
    })
    SwingUtilities.invokeLater { form.changeAccount.doClick() }
    click("Add account")
    waitFor { status(form) == "Active account: user@example.com" }
    @Suppress("UNCHECKED_CAST")
    val accounts = waitFor {
      onEdt { Window.getWindows().filter { it.isShowing }.flatMap { allIn(it, ComboBox::class.java) }.firstOrNull { it.itemCount == 2 } }
    } as ComboBox<CloudSdkUser>
    waitFor { onEdt { (accounts.selectedItem as CloudSdkUser).account == "user@example.com" } }
    onEdt { accounts.selectedItem = CloudSdkUser("other@example.com", "") }
    click("OK")
    waitFor { status(form) == "Active account: other@example.com" }
    RepaintManager.setCurrentManager(null)
    assertEquals(emptyList<String>(), offEdt.map { it.javaClass.simpleName })
  }

  @Test
  fun `project picker returns the chosen project or null`() {
    val projects = arrayOf(Project().setProjectId("a").setName("A"), Project().setProjectId("b").setName("B"))
    clickLater("OK")
    assertEquals("a", GcloudUiComponents.showAndGetGoogleProject(null, projects)?.projectId)
    clickLater("Cancel")
    assertNull(GcloudUiComponents.showAndGetGoogleProject(null, projects))
  }
}
