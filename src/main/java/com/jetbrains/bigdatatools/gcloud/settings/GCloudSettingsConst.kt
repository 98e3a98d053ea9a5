/*
 * Holds the modification key for the custom GCS URL setting, labeled with a localized message.
 */
package com.jetbrains.bigdatatools.gcloud.settings

import com.intellij.bigdatatools.coreUi.settings.ModificationKey
import com.jetbrains.bigdatatools.gcloud.utils.GcloudMessagesBundle

object GCloudSettingsConst {
  val GCS_CUSTOM_URL = ModificationKey(GcloudMessagesBundle.message("gcs.custom.url"))
}
