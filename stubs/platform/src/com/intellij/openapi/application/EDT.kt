// Stand-in for the IDE platform (host program, not available here): only the members this project calls.
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlin.coroutines.CoroutineContext

val Dispatchers.EDT: CoroutineContext
  get() = Dispatchers.Swing
