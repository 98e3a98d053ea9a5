// Stand-in for the IDE platform (host program, not available here): only the members this project calls.
package com.intellij.util.ui

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.Border
import javax.swing.border.EmptyBorder

object JBUI {
  object Borders {
    fun emptyLeft(offset: Int): Border = EmptyBorder(0, offset, 0, 0)
  }
}

object UI {
  object PanelFactory {
    fun panel(component: JComponent) = PanelBuilder(component)
  }

  class PanelBuilder(private val component: JComponent) {
    private var label: String? = null

    fun withLabel(label: String) = apply { this.label = label }

    fun createPanel(): JPanel = JPanel(BorderLayout(8, 0)).apply {
      label?.let { add(JLabel(it), BorderLayout.WEST) }
      add(component, BorderLayout.CENTER)
    }
  }
}
