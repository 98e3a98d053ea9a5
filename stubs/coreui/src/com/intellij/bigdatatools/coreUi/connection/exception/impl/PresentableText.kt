// Stand-in for the shared connection-settings library (not available here): a small working replacement.
package com.intellij.bigdatatools.coreUi.connection.exception.impl

/** The first message along the cause chain, or the exception's class name when none has one. */
fun Throwable.toPresentableText(): String =
  generateSequence(this) { it.cause }.firstNotNullOfOrNull { it.message?.takeIf(String::isNotBlank) } ?: javaClass.simpleName

@JvmName("presentableTextOf")
fun toPresentableText(t: Throwable): String = t.toPresentableText()
