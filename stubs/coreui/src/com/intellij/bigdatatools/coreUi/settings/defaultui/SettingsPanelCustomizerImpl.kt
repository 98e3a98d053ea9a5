// Stand-in for the shared connection-settings library (not available here): a small working replacement.
package com.intellij.bigdatatools.coreUi.settings.defaultui

import com.intellij.bigdatatools.coreUi.fields.WrappedComponent
import com.intellij.bigdatatools.coreUi.settings.connections.ConnectionData

abstract class SettingsPanelCustomizerImpl<T : ConnectionData> {
  abstract val defaultFields: List<WrappedComponent<in T>>

  /** Validates every field and writes them all into the connection only when none reports an error; returns the errors. */
  fun apply(conn: T): List<String> {
    val errors = defaultFields.mapNotNull { it.validate() }
    if (errors.isEmpty()) defaultFields.forEach { it.apply(conn) }
    return errors
  }
}
