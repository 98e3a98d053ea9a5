// Stand-in for the IDE platform (host program, not available here): only the members this project calls.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.UIManager

/** A modal dialog; call it on the EDT. */
class DialogBuilder(@Suppress("UNUSED_PARAMETER") project: Project?) {
  /**
   * The project argument is ignored in this stub, so the dialog gets no owner window, unlike the
   * platform's DialogBuilder, which opens over the project's frame.
   */
  private val dialog = JDialog().apply { isModal = true }
  private val buttons = JPanel(FlowLayout(FlowLayout.RIGHT))
  private var ok = false

  private fun addButton(text: String, close: Boolean) = buttons.add(JButton(text).apply {
    addActionListener {
      ok = close
      dialog.dispose()
    }
  })

  fun addOkAction() = addButton("OK", true)

  fun addCancelAction() = addButton("Cancel", false)

  fun setTitle(title: String) {
    dialog.title = title
  }

  fun setNorthPanel(panel: JComponent) = dialog.contentPane.add(panel, BorderLayout.NORTH)

  fun showAndGet(): Boolean {
    dialog.contentPane.add(buttons, BorderLayout.SOUTH)
    dialog.minimumSize = Dimension(420, 0)
    dialog.pack()
    dialog.setLocationRelativeTo(null)
    dialog.isVisible = true
    return ok
  }
}

object Messages {
  const val OK = 0
  const val CANCEL = 2

  @Retention(AnnotationRetention.SOURCE)
  annotation class OkCancelResult

  fun getCancelButton() = "Cancel"

  fun getQuestionIcon(): Icon? = UIManager.getIcon("OptionPane.questionIcon")

  @OkCancelResult
  fun showOkCancelDialog(project: Project?, message: String, title: String, okText: String, cancelText: String, icon: Icon?): Int {
    // The project is ignored and the parent is null in this stub, unlike the platform's Messages,
    // which places the dialog over the project's window.
    val choice = JOptionPane.showOptionDialog(null, message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, icon,
                                              arrayOf(okText, cancelText), okText)
    return if (choice == 0) OK else CANCEL
  }
}
