// Stand-in for the IDE platform (host program, not available here): only the members this project calls.
package com.intellij.openapi.observable.util

import com.intellij.openapi.observable.properties.ObservableProperty
import javax.swing.JComponent

fun <T : JComponent> T.bindVisible(property: ObservableProperty<Boolean>): T = apply { property.bind { isVisible = it } }

operator fun ObservableProperty<Boolean>.not(): ObservableProperty<Boolean> {
  val source = this
  return object : ObservableProperty<Boolean> {
    override fun get() = !source.get()

    override fun afterChange(listener: (Boolean) -> Unit) = source.afterChange { listener(!it) }
  }
}
