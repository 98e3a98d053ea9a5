// Stand-in for the IDE platform (host program, not available here): only the members this project calls.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.project.DumbAwareAction
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ItemEvent
import javax.swing.Icon
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.HyperlinkEvent
import javax.swing.text.JTextComponent

enum class AlignX { LEFT, FILL }

enum class RightGap { SMALL, COLUMNS }

/** Lays the rows out in a grid: one grid row for each row, one column for each cell. */
fun panel(init: Panel.() -> Unit): JPanel = JPanel(GridBagLayout()).also { Panel(it, 0, intArrayOf(0)).init() }

class Panel internal constructor(private val target: JPanel, private val indent: Int, private val rows: IntArray) {
  fun row(label: String? = null, init: Row.() -> Unit = {}): Row {
    val row = Row(target, rows[0]++, indent)
    label?.let { row.cell(JLabel(it)) }
    return row.apply(init)
  }

  fun indent(init: Panel.() -> Unit) = Panel(target, indent + 1, rows).init()
}

class Row internal constructor(private val target: JPanel, private val y: Int, private val indent: Int) {
  private val cells = mutableListOf<JComponent>()

  fun <T : JComponent> cell(component: T): Cell<T> {
    val constraints = GridBagConstraints().apply {
      gridx = cells.size
      gridy = y
      anchor = GridBagConstraints.WEST
      insets = Insets(2, if (gridx == 0) indent * 20 else 0, 2, 8)
    }
    cells += component
    target.add(component, constraints)
    return Cell(component, target, constraints)
  }

  /** An empty cell that keeps its column. */
  fun cell(): Cell<JLabel> = cell(JLabel())

  fun icon(icon: Icon): Cell<JLabel> = cell(JLabel(icon))

  /** HTML text; a click on one of its links runs the action. */
  fun text(text: String, action: ((HyperlinkEvent) -> Unit)? = null): Cell<JEditorPane> = cell(JEditorPane("text/html", text).apply {
    isEditable = false
    isOpaque = false
    addHyperlinkListener { if (it.eventType == HyperlinkEvent.EventType.ACTIVATED) action?.invoke(it) }
  })

  /**
   * Only the cells added before this call follow the property in this stub, whereas the UI DSL's
   * Row.visibleIf shows or hides the whole row.
   */
  fun visibleIf(property: ObservableProperty<Boolean>): Row = apply { property.bind { visible -> cells.forEach { it.isVisible = visible } } }
}

class Cell<T : JComponent> internal constructor(val component: T, private val target: JPanel, private val constraints: GridBagConstraints) {
  private fun update() = (target.layout as GridBagLayout).setConstraints(component, constraints)

  fun align(align: AlignX) = apply {
    constraints.fill = if (align == AlignX.FILL) GridBagConstraints.HORIZONTAL else GridBagConstraints.NONE
    update()
  }

  fun resizableColumn() = apply {
    constraints.weightx = 1.0
    update()
  }

  /** Lets the cell take the rest of its row. */
  fun spanRow() = apply {
    constraints.gridwidth = GridBagConstraints.REMAINDER
    update()
  }

  fun gap(gap: RightGap) = apply {
    constraints.insets.right = if (gap == RightGap.SMALL) 4 else 16
    update()
  }

  fun enabledIf(property: ObservableProperty<Boolean>) = apply { property.bind { component.isEnabled = it } }

  fun visibleIf(property: ObservableProperty<Boolean>) = apply { property.bind { component.isVisible = it } }

  /** Calls the listener on each edit of the cell's text, or each selection of its combo box. */
  fun onChanged(listener: (T) -> Unit) = apply {
    when (val editor = findEditor(component)) {
      is JTextComponent -> editor.document.addDocumentListener(object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = listener(component)
        override fun removeUpdate(e: DocumentEvent) = listener(component)
        override fun changedUpdate(e: DocumentEvent) = listener(component)
      })
      is JComboBox<*> -> editor.addItemListener { if (it.stateChange == ItemEvent.SELECTED) listener(component) }
    }
  }

  private fun findEditor(c: java.awt.Component): java.awt.Component? =
    if (c is JTextComponent || c is JComboBox<*>) c else (c as? java.awt.Container)?.components?.firstNotNullOfOrNull { findEditor(it) }
}

fun Row.actionButton(action: DumbAwareAction): Cell<ActionButton> = cell(ActionButton(action))
