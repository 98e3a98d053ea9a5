// Stand-in for the IDE platform (host program, not available here): only the members this project calls.
package com.intellij.icons

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

/** Blank placeholder art. */
object AllIcons {
  object General {
    val InlineRefresh: Icon = blank()
    val Warning: Icon = blank()
    val Error: Icon = blank()
  }

  private fun blank(): Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
}
