// Stand-in for the IDE platform (host program, not available here): only the members this project calls.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

open class DynamicBundle(private val bundleName: String) {
  fun getMessage(key: String, vararg params: Any?): String =
    MessageFormat.format(ResourceBundle.getBundle(bundleName).getString(key), *params)
}
