// Stand-in for the IDE platform (host program, not available here): only the members this project calls.
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

interface ProgressIndicator {
  var text: String?
  var text2: String?
  var fraction: Double
  var isIndeterminate: Boolean
}

fun <T> runBlockingMaybeCancellable(block: suspend CoroutineScope.() -> T): T = runBlocking(block = block)
