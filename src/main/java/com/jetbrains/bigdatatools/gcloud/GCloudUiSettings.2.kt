package com.jetbrains.bigdatatools.gcloud

import com.intellij.bigdatatools.coreUi.fields.NullableComboBoxField
import com.intellij.bigdatatools.coreUi.fields.WrappedComboBox
import com.intellij.bigdatatools.coreUi.settings.withValidator
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.bigdatatools.gcloud.auth.GcloudAuthType
import com.jetbrains.bigdatatools.gcloud.connection.GCloudData
import com.jetbrains.bigdatatools.gcloud.utils.GcloudMessagesBundle
import java.lang.invoke.MethodHandles

private val log = Logger.getInstance(MethodHandles.lookup().lookupClass())

fun createGoogleProjectComponent(connectionData: GCloudData,
                                 uiDisposable: Disposable,
                                 authTypeChooser: NullableComboBoxField<GCloudData, String>): WrappedComboBox<GCloudData, String> {
  val field = NullableComboBoxField(GCloudData::projectId, GCloudUiSettings.PROJECT_ID, connectionData, arrayOf(), "").apply {
    component.enableWidePopup()
  }

  // Seed the combo with the stored project id; the item list otherwise starts empty and the saved
  // value would have nothing to match.
  connectionData.projectId?.let {
    field.items = arrayOf(it)
  }

  // A project id is required only for ACCOUNT auth. A null or unknown auth type resolves to
  // CREDENTIAL_FILE, so it passes with an empty project.
  return field.withValidator(uiDisposable) { projectId: String? ->
    val auth = GcloudAuthType.findById(authTypeChooser.value)
    if (auth == GcloudAuthType.ACCOUNT) {
      if (projectId.isNullOrEmpty())
        return@withValidator GcloudMessagesBundle.message("project.validation.empty")
    }
    return@withValidator null
  }
}
