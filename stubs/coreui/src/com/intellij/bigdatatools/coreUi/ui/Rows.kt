// Stand-in for the shared connection-settings library (not available here): a small working replacement.
package com.intellij.bigdatatools.coreUi.ui

import com.intellij.bigdatatools.coreUi.fields.WrappedComponent
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import javax.swing.JComponent

fun Panel.row(field: WrappedComponent<*>): Row = row {
  cell(field.labelComponent)
  cell(field.component).align(AlignX.FILL).resizableColumn()
}

fun Panel.wideRow(component: JComponent): Row = row { cell(component).align(AlignX.FILL).spanRow() }
