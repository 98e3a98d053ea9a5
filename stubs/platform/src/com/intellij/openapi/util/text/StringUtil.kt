// Stand-in for the IDE platform (host program, not available here): only the members this project calls.
package com.intellij.openapi.util.text

object StringUtil {
  /** Keeps the first characters and the last suffixLength ones, joined by an ellipsis, in maxLength characters. */
  fun shortenTextWithEllipsis(text: String, maxLength: Int, suffixLength: Int): String {
    if (text.length <= maxLength) return text
    return text.substring(0, maxLength - suffixLength - 1) + "\u2026" + text.substring(text.length - suffixLength)
  }
}
