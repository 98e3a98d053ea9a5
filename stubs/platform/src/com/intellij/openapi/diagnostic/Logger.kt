// Stand-in for the IDE platform (host program, not available here): only the members this project calls.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  fun error(t: Throwable) = delegate.log(Level.SEVERE, t.message, t)

  fun warn(t: Throwable) = delegate.log(Level.WARNING, t.message, t)

  companion object {
    fun getInstance(c: Class<*>) = Logger(java.util.logging.Logger.getLogger(c.name))
  }
}
