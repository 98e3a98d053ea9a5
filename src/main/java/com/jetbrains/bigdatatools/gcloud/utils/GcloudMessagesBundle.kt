/*
 * Reads localized strings from the messages.GcloudBundle resource bundle, filling each message's
 * parameters through DynamicBundle.getMessage.
 */
package com.jetbrains.bigdatatools.gcloud.utils

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE: String = "messages.GcloudBundle"

object GcloudMessagesBundle : DynamicBundle(BUNDLE) {
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = getMessage(key, *params)
}
