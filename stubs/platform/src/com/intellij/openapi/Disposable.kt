// Stand-in for the IDE platform (host program, not available here): only the members this project calls.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
