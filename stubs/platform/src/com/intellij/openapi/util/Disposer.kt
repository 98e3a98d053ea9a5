// Stand-in for the IDE platform (host program, not available here): only the members this project calls.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

annotation class NlsSafe

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()

  @Synchronized
  fun register(parent: Disposable, child: Disposable) {
    children.getOrPut(parent) { mutableListOf() }.add(child)
  }

  /** Disposes the children last registered first, then the parent itself. */
  fun dispose(disposable: Disposable) {
    val registered = synchronized(this) { children.remove(disposable) }.orEmpty()
    registered.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }
}
