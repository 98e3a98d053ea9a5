// Stand-in for the IDE platform (host program, not available here): only the members this project calls.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.project.DumbAwareAction
import javax.swing.Icon
import javax.swing.JButton

class ActionButton(action: DumbAwareAction) : JButton(action.icon) {
  val presentation = Presentation()

  init {
    toolTipText = action.text
    addActionListener { action.actionPerformed(it) }
  }

  inner class Presentation {
    var icon: Icon?
      get() = this@ActionButton.icon
      set(value) {
        this@ActionButton.icon = value
      }
  }
}
