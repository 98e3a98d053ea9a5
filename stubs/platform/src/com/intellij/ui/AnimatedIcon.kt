// Stand-in for the IDE platform (host program, not available here): only the members this project calls.
package com.intellij.ui

import java.awt.Color
import java.awt.image.BufferedImage
import javax.swing.BorderFactory
import javax.swing.ImageIcon
import javax.swing.border.Border

/** Blank placeholder art. */
open class AnimatedIcon : ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)) {
  class Default : AnimatedIcon()
}

object IdeBorderFactory {
  /** A line on each side named by the flags: 1 left, 2 top, 4 right, 8 bottom. */
  fun createBorder(sides: Int): Border =
    BorderFactory.createMatteBorder(sides shr 1 and 1, sides and 1, sides shr 3 and 1, sides shr 2 and 1, Color.GRAY)
}
