// The host's part, as a short example: a window holding the Google Cloud connection settings form.
package example

import com.intellij.bigdatatools.coreUi.fields.WrappedComponent
import com.intellij.bigdatatools.coreUi.ui.row
import com.intellij.bigdatatools.coreUi.ui.wideRow
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.bigdatatools.gcloud.connection.GCloudConnectionData
import com.jetbrains.bigdatatools.gcloud.connection.GCloudSettingsPanelCustomizerBase
import java.awt.BorderLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The caller's subclass: lays out the form's fields and starts the Cloud SDK check. */
class ExampleSettingsPanel(project: Project, data: GCloudConnectionData, disposable: Disposable, scope: CoroutineScope) :
  GCloudSettingsPanelCustomizerBase<GCloudConnectionData>(project, data, disposable, scope) {
  val component: JPanel = panel {
    row(nameField)
    gCloudUiComponents.createUi(this)
    row(urlField)
    listOf(proxyEnableComboBox, proxyTypeComboBox, proxyHostField, proxyPortField, proxyAuthEnabledCheckbox, proxyLoginField,
           proxyPasswordField).forEach { row(it) }
    wideRow(bottomPanel)
  }

  override val defaultFields: List<WrappedComponent<in GCloudConnectionData>>
    get() = super.defaultFields + urlField

  init {
    coroutineScope.launch { updateCloudSdkMessage() }
  }
}

fun describe(data: GCloudConnectionData) = data::class.memberProperties.filter { it.visibility == KVisibility.PUBLIC }
  .joinToString("\n", postfix = "\nproxy = ${data.getProxy()}") { "${it.name} = ${it.getter.call(data)}" }

fun main() = SwingUtilities.invokeLater {
  val data = GCloudConnectionData("My Google Cloud connection")
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.EDT)
  val disposable = Disposable { scope.cancel() }
  val settings = ExampleSettingsPanel(object : Project {}, data, disposable, scope)
  JFrame("Google Cloud connection").apply {
    add(settings.component, BorderLayout.NORTH)
    add(JButton("Apply").apply {
      addActionListener {
        val errors = settings.apply(data)
        println(if (errors.isEmpty()) describe(data) else "Not applied: ${errors.joinToString("; ")}")
      }
    }, BorderLayout.SOUTH)
    addWindowListener(object : WindowAdapter() {
      override fun windowClosed(e: WindowEvent) = Disposer.dispose(disposable)
    })
    defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
    setSize(640, 560)
    isVisible = true
  }
}
