/*
 * Forwards each raw console line from the managed Cloud SDK installer to an IDE progress
 * indicator.
 */
package com.jetbrains.bigdatatools.gcloud.sdk.model

import com.google.cloud.tools.managedcloudsdk.ConsoleListener
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.NlsSafe
import com.jetbrains.bigdatatools.gcloud.utils.GcloudMessagesBundle

class GCloudSdkInstallerConsoleListener(private val progressIndicator: ProgressIndicator) : ConsoleListener {
  /**
   * Each line makes the indicator indeterminate, sets a fixed install message as main text and the
   * raw line as secondary text.
   */
  override fun console(@NlsSafe rawString: String) {
    progressIndicator.isIndeterminate = true
    progressIndicator.text = GcloudMessagesBundle.message("install.console.listener")
    progressIndicator.text2 = rawString
  }
}
