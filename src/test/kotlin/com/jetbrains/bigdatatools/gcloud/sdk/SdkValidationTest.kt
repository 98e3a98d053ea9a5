package com.jetbrains.bigdatatools.gcloud.sdk

import com.google.cloud.tools.managedcloudsdk.ManagedCloudSdk
import com.intellij.bigdatatools.coreUi.rfs.exception.RfsAuthRequiredError
import com.jetbrains.bigdatatools.gcloud.auth.GcloudAuthManager
import com.jetbrains.bigdatatools.gcloud.auth.GcloudAuthManager.CloudSdkValidationResult
import java.io.File
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** Auth manager without gcloud on PATH: no SDK, then a managed SDK whose version is checked against 279.0.0. */
@Tag("nosdk")
class SdkValidationTest {
  @Test
  fun `missing, older and minimum SDK versions`(@TempDir home: Path) {
    System.setProperty("user.home", home.toString())
    val manager = GcloudAuthManager.getInstance()
    assertEquals(CloudSdkValidationResult.NOT_FOUND, manager.validateCloudSdkInstallation())

    val sdk = ManagedCloudSdk.newManagedSdk().sdkHome.toFile()
    File("stubs/google-cloud-sdk").copyRecursively(sdk)
    sdk.resolve("bin/gcloud").setExecutable(true)
    sdk.resolve("VERSION").writeText("278.9.9")
    assertEquals(CloudSdkValidationResult.OUT_OF_DATE, manager.validateCloudSdkInstallation())
    assertThrows<RfsAuthRequiredError> { manager.getExtendedCredentials(null, false) }
    sdk.resolve("VERSION").writeText("279.0.0")
    assertEquals(CloudSdkValidationResult.UP_TO_DATE, manager.validateCloudSdkInstallation())
  }
}
