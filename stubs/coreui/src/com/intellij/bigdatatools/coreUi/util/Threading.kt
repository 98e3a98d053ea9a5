// Stand-in for the shared connection-settings library (not available here): a small working replacement.
package com.intellij.bigdatatools.coreUi.util

import com.intellij.DynamicBundle
import com.intellij.bigdatatools.coreUi.connection.exception.impl.toPresentableText
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.GridLayout
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import kotlin.concurrent.thread

object MessagesBundle : DynamicBundle("messages.CoreUiBundle") {
  fun message(key: String, vararg params: Any?) = getMessage(key, *params)
}

object NotificationUtils {
  private val log = Logger.getInstance(NotificationUtils::class.java)

  /** Logs the error and shows it in a window that does not block. */
  fun showExceptionMessage(project: Project?, t: Throwable) {
    log.warn(t)
    JOptionPane(t.toPresentableText(), JOptionPane.ERROR_MESSAGE).createDialog("Error").apply { isModal = false }.isVisible = true
  }
}

private val pool = Executors.newCachedThreadPool { r -> Thread(r, "pooled").apply { isDaemon = true } }

fun executeOnPooledThread(task: () -> Unit): Future<*> = pool.submit(task)

fun executeNotOnEdt(task: () -> Unit) {
  if (SwingUtilities.isEventDispatchThread()) executeOnPooledThread(task) else task()
}

/** Runs the task on the EDT, waits for it and returns its result; its exception is thrown here. */
fun <T> invokeAndWaitSwing(task: () -> T): T {
  if (SwingUtilities.isEventDispatchThread()) return task()
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(task) }
  return result!!.getOrThrow()
}

/**
 * Shows a modal progress dialog while the task runs on its own thread, and returns the task's result. Cancel
 * interrupts the task and returns null at once.
 */
fun <T> invokeAndWaitSwingModalTaskWithCancelableBackground(project: Project?, title: String, task: (ProgressIndicator) -> T): T? =
  invokeAndWaitSwing {
    val progress = ModalProgress(title)
    var result: Result<T>? = null
    val worker = thread(name = title) {
      result = runCatching { task(progress) }
      SwingUtilities.invokeLater { progress.dialog.dispose() }
    }
    progress.cancel.addActionListener {
      worker.interrupt()
      progress.dialog.dispose()
    }
    progress.dialog.isVisible = true
    result?.getOrThrow()
  }

private class ModalProgress(title: String) : ProgressIndicator {
  private val label = JLabel(title)
  private val label2 = JLabel(" ")
  private val bar = JProgressBar(0, 1000)
  val cancel = JButton("Cancel")
  val dialog = JDialog().apply {
    this.title = title
    isModal = true
    defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
    contentPane = JPanel(BorderLayout(0, 8)).apply {
      border = BorderFactory.createEmptyBorder(12, 12, 12, 12)
      add(JPanel(GridLayout(3, 1, 0, 4)).apply { add(label); add(bar); add(label2) }, BorderLayout.CENTER)
      add(cancel, BorderLayout.EAST)
    }
    setSize(460, 130)
    setLocationRelativeTo(null)
  }

  private fun ui(update: () -> Unit) = SwingUtilities.invokeLater(update)

  override var text: String? = title
    set(value) {
      field = value
      ui { label.text = value }
    }
  override var text2: String? = null
    set(value) {
      field = value
      ui { label2.text = value }
    }
  override var fraction: Double = 0.0
    set(value) {
      field = value
      ui { bar.value = (value * 1000).toInt() }
    }
  override var isIndeterminate: Boolean = true
    set(value) {
      field = value
      ui { bar.isIndeterminate = value }
    }
}
