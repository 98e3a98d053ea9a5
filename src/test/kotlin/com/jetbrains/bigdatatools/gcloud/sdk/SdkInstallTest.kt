package com.jetbrains.bigdatatools.gcloud.sdk

import com.google.cloud.tools.managedcloudsdk.ManagedCloudSdk
import com.intellij.openapi.ui.Messages
import com.jetbrains.bigdatatools.gcloud.auth.GcloudAuthManager
import com.jetbrains.bigdatatools.gcloud.auth.GcloudAuthManager.CloudSdkValidationResult
import com.jetbrains.bigdatatools.gcloud.clickLater
import com.jetbrains.bigdatatools.gcloud.startEndpoints
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The install and update dialogs install the managed SDK from the served archive, and update it. */
@Tag("nosdk")
class SdkInstallTest {
  @Test
  fun `cancel installs nothing, install then update the managed SDK`(@TempDir home: File) {
    System.setProperty("user.home", home.path)
    val manager = GcloudAuthManager.getInstance()
    val sdk = ManagedCloudSdk.newManagedSdk().sdkHome.toFile()
    startEndpoints(File(home, "projects.json")).use {
      clickLater("Cancel")
      assertEquals(Messages.CANCEL, manager.showInstallDialog(null))
      assertFalse(sdk.exists())

      clickLater("Install")
      assertEquals(Messages.OK, manager.showInstallDialog(null))
      assertEquals(CloudSdkValidationResult.UP_TO_DATE, manager.validateCloudSdkInstallation())

      sdk.resolve("VERSION").writeText("300.0.0")
      clickLater("Update")
      manager.showUpdateDialog(null)
      assertEquals(File("stubs/google-cloud-sdk/VERSION").readText(), sdk.resolve("VERSION").readText())
    }
  }
}
