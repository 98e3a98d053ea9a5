// Stand-in for the shared connection-settings library (not available here): a small working replacement.
package com.intellij.bigdatatools.coreUi.fields

import com.intellij.bigdatatools.coreUi.settings.ModificationKey
import com.intellij.bigdatatools.coreUi.settings.connections.ConnectionData
import com.intellij.bigdatatools.coreUi.settings.connections.CredentialId
import com.intellij.credentialStore.Credentials
import com.intellij.openapi.Disposable
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.ui.ComboBox
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Window
import java.awt.event.ItemEvent
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.DefaultComboBoxModel
import javax.swing.DefaultListCellRenderer
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JTextField
import javax.swing.UIManager
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.filechooser.FileNameExtensionFilter
import javax.swing.text.JTextComponent
import kotlin.reflect.KMutableProperty1
import kotlinx.coroutines.CoroutineScope

/** A settings field: its label, its component, and the connection property it is bound to. */
abstract class WrappedComponent<in D>(val key: ModificationKey) {
  abstract val component: JComponent
  val labelComponent = JLabel(key.label)
  private val validators = CopyOnWriteArrayList<() -> String?>()

  /** Writes the edited value into the connection. */
  abstract fun apply(conn: D)

  internal abstract fun onEdit(action: () -> Unit)

  internal fun addValidator(validator: () -> String?) {
    validators += validator
    onEdit { validate() }
  }

  /** Runs the validators of a shown field and shows the first message (red label, tooltip); returns it. */
  fun validate(): String? {
    val shown = generateSequence(component as Component) { it.parent }.takeWhile { it !is Window }.all { it.isVisible }
    val message = if (shown) validators.firstNotNullOfOrNull { it() } else null
    labelComponent.foreground = if (message != null) Color.RED else UIManager.getColor("Label.foreground")
    component.toolTipText = message
    return message
  }
}

abstract class WrappedValueComponent<in D, out V>(key: ModificationKey) : WrappedComponent<D>(key) {
  abstract val value: V
}

abstract class WrappedTextComponent<in D, out C : JTextComponent>(key: ModificationKey, val textComponent: C) : WrappedValueComponent<D, String>(key) {
  override val component: JComponent
    get() = textComponent
  override val value: String
    get() = textComponent.text

  override fun onEdit(action: () -> Unit) = textComponent.document.addDocumentListener(object : DocumentListener {
    override fun insertUpdate(e: DocumentEvent) = action()
    override fun removeUpdate(e: DocumentEvent) = action()
    override fun changedUpdate(e: DocumentEvent) = action()
  })
}

class StringNamedField<D>(private val property: KMutableProperty1<D, String>, key: ModificationKey, conn: D) :
  WrappedTextComponent<D, JTextField>(key, JTextField(property.get(conn))) {
  override fun apply(conn: D) = property.set(conn, value)
}

/** A blank text is written as null. */
class StringNonRequiredField<D>(private val property: KMutableProperty1<D, String?>, key: ModificationKey, conn: D) :
  WrappedTextComponent<D, JTextField>(key, JTextField(property.get(conn).orEmpty())) {
  override fun apply(conn: D) = property.set(conn, value.ifBlank { null })
}

class IntNamedField<D>(private val property: KMutableProperty1<D, Int>, key: ModificationKey, conn: D) :
  WrappedTextComponent<D, JTextField>(key, JTextField(property.get(conn).toString())) {
  override fun apply(conn: D) {
    value.trim().toIntOrNull()?.let { property.set(conn, it) }
  }
}

/** A path field with a button that opens a file chooser for the descriptor's extension; a blank path is written as null. */
class BrowseTextField<D>(private val property: KMutableProperty1<D, String?>, key: ModificationKey,
                         private val descriptor: FileChooserDescriptor, conn: D) :
  WrappedTextComponent<D, HintTextField>(key, HintTextField(property.get(conn).orEmpty())) {
  val browseButton = JButton("\u2026").apply { addActionListener { browse() } }
  override val component: JComponent = JPanel(BorderLayout()).apply {
    add(textComponent, BorderLayout.CENTER)
    add(browseButton, BorderLayout.EAST)
  }

  fun setEmptyText(text: String) {
    textComponent.hint = text
  }

  fun createChooser() = JFileChooser(File(value).parentFile).apply {
    dialogTitle = descriptor.title
    fileFilter = FileNameExtensionFilter("${descriptor.extension.uppercase()} files", descriptor.extension)
  }

  private fun browse() {
    val chooser = createChooser()
    if (chooser.showOpenDialog(component) == JFileChooser.APPROVE_OPTION) textComponent.text = chooser.selectedFile.path
  }

  override fun apply(conn: D) = property.set(conn, value.ifBlank { null })
}

/** A text field that shows a grey hint while it is empty. */
class HintTextField(text: String) : JTextField(text) {
  var hint: String? = null

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    val hint = hint
    if (text.isEmpty() && hint != null) {
      g.color = Color.GRAY
      g.drawString(hint, insets.left + 2, (height + g.fontMetrics.ascent - g.fontMetrics.descent) / 2)
    }
  }
}

class CheckBoxField<D>(private val property: KMutableProperty1<D, Boolean>, key: ModificationKey, conn: D) :
  WrappedValueComponent<D, Boolean>(key) {
  override val component = JCheckBox("", property.get(conn))
  override val value: Boolean
    get() = component.isSelected

  override fun onEdit(action: () -> Unit) = component.addItemListener { action() }

  override fun apply(conn: D) = property.set(conn, value)
}

/**
 * A combo box whose selection may be a value outside its items (set through the model, which does not check):
 * setting new items keeps the selection.
 */
open class WrappedComboBox<D, T>(key: ModificationKey, items: Array<T>, selected: T?, renderer: ((T) -> String?)?,
                                 private val write: (D, T?) -> Unit) : WrappedValueComponent<D, T?>(key) {
  override val component = ComboBox(items).apply {
    model.selectedItem = selected
    @Suppress("UNCHECKED_CAST")
    if (renderer != null) this.renderer = CustomListCellRenderer { renderer(it as T) }
  }

  @Suppress("UNCHECKED_CAST")
  override val value: T?
    get() = component.selectedItem as T?

  var items: Array<T>
    get() = Array<Any?>(component.itemCount) { component.getItemAt(it) } as Array<T>
    set(newItems) {
      val current = component.selectedItem
      component.model = DefaultComboBoxModel(newItems)
      component.model.selectedItem = current
    }

  fun selectItem(item: T) {
    component.model.selectedItem = item
  }

  override fun onEdit(action: () -> Unit) = component.addItemListener { if (it.stateChange == ItemEvent.SELECTED) action() }

  override fun apply(conn: D) = write(conn, value)
}

/** Starts from the connection's value, or from defaultValue when that is null. */
class NullableComboBoxField<D, T>(property: KMutableProperty1<D, T?>, key: ModificationKey, conn: D, items: Array<T>, defaultValue: T?,
                                  renderer: ((T) -> String?)? = null) :
  WrappedComboBox<D, T>(key, items, property.get(conn) ?: defaultValue, renderer, { c, v -> property.set(c, v) })

class ComboBoxField<D, T : Any>(property: KMutableProperty1<D, T>, key: ModificationKey, conn: D, items: Array<T>,
                                renderer: ((T) -> String?)? = null) :
  WrappedComboBox<D, T>(key, items, property.get(conn), renderer, { c, v -> if (v != null) property.set(c, v) })

/** Renders each non-null item as the text the function gives. */
class CustomListCellRenderer(private val text: (Any) -> String?) : DefaultListCellRenderer() {
  override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focus: Boolean): Component =
    super.getListCellRendererComponent(list, value?.let(text).orEmpty(), index, selected, focus)
}

/** The login and password of one credential id of a connection, shared by the username and password fields. */
class CredentialsHolder(conn: ConnectionData, private val id: CredentialId,
                        @Suppress("UNUSED_PARAMETER") disposable: Disposable, @Suppress("UNUSED_PARAMETER") scope: CoroutineScope) {
  private val stored = conn.getCredentials(id)
  var userName: String? = stored?.userName
  var password: String? = stored?.password

  fun store(conn: ConnectionData) = conn.setCredentials(id, Credentials(userName, password).takeIf { userName != null || password != null })
}

class UsernameNamedField<D : ConnectionData>(key: ModificationKey, private val holder: CredentialsHolder) :
  WrappedTextComponent<D, JTextField>(key, JTextField(holder.userName.orEmpty())) {
  override fun apply(conn: D) {
    holder.userName = value.ifEmpty { null }
    holder.store(conn)
  }
}

class PasswordNamedField<D : ConnectionData>(key: ModificationKey, private val holder: CredentialsHolder) :
  WrappedTextComponent<D, JPasswordField>(key, JPasswordField(holder.password.orEmpty())) {
  override fun apply(conn: D) {
    holder.password = value.ifEmpty { null }
    holder.store(conn)
  }
}
