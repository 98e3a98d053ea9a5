// Stand-in for the IDE platform (host program, not available here): only the members this project calls.
package com.intellij.openapi.observable.properties

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingUtilities

interface ObservableProperty<T> {
  fun get(): T

  fun afterChange(listener: (T) -> Unit)

  /** Applies the value now and on every later change, on the EDT. */
  fun bind(apply: (T) -> Unit) {
    apply(get())
    afterChange { if (SwingUtilities.isEventDispatchThread()) apply(it) else SwingUtilities.invokeLater { apply(get()) } }
  }
}

class AtomicBooleanProperty(initial: Boolean) : ObservableProperty<Boolean> {
  private val value = AtomicBoolean(initial)
  private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

  override fun get() = value.get()

  fun set(newValue: Boolean) {
    value.set(newValue)
    listeners.forEach { it(newValue) }
  }

  override fun afterChange(listener: (Boolean) -> Unit) {
    listeners += listener
  }
}
