// Stand-in for the IDE platform (host program, not available here): only the members this project calls.
package com.intellij.openapi.project

import java.awt.event.ActionEvent
import javax.swing.Icon

interface Project

abstract class DumbAwareAction(val text: String?, val icon: Icon?) {
  abstract fun actionPerformed(e: ActionEvent)

  companion object {
    fun create(text: String?, icon: Icon?, perform: (ActionEvent) -> Unit): DumbAwareAction =
      object : DumbAwareAction(text, icon) {
        override fun actionPerformed(e: ActionEvent) = perform(e)
      }
  }
}
