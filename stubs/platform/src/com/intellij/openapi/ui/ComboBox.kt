// Stand-in for the IDE platform (host program, not available here): only the members this project calls.
package com.intellij.openapi.ui

import java.awt.Dimension
import javax.swing.JComboBox
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener
import javax.swing.plaf.basic.ComboPopup

open class ComboBox<T>(items: Array<T>) : JComboBox<T>(items) {
  fun setItem(item: T?) {
    selectedItem = item
  }

  /** Lets the popup grow wider than the combo box, to show long items whole. */
  fun enableWidePopup() = addPopupMenuListener(object : PopupMenuListener {
    override fun popupMenuWillBecomeVisible(e: PopupMenuEvent) {
      val popup = ui.getAccessibleChild(this@ComboBox, 0) as? ComboPopup ?: return
      val list = popup.list
      (popup as? javax.swing.JPopupMenu)?.let {
        it.preferredSize = Dimension(maxOf(width, list.preferredSize.width + 24), it.preferredSize.height)
      }
    }

    override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent) = Unit

    override fun popupMenuCanceled(e: PopupMenuEvent) = Unit
  })
}
