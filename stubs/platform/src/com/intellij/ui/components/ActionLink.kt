// Stand-in for the IDE platform (host program, not available here): only the members this project calls.
package com.intellij.ui.components

import java.awt.Color
import java.awt.Cursor
import java.awt.event.ActionEvent
import javax.swing.JButton
import javax.swing.JLabel

class ActionLink(text: String, perform: (ActionEvent) -> Unit) : JButton(text) {
  init {
    isBorderPainted = false
    isContentAreaFilled = false
    foreground = Color(0x2470B3)
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    addActionListener { perform(it) }
  }
}

open class JBLabel(text: String) : JLabel(text)
