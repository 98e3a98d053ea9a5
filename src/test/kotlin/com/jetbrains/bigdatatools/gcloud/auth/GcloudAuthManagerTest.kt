package com.jetbrains.bigdatatools.gcloud.auth

import com.intellij.bigdatatools.coreUi.rfs.exception.RfsAuthRequiredError
import com.jetbrains.bigdatatools.gcloud.sdk.model.CloudSdkUser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Auth manager: status, credentials and their cache, and background callers without an account. */
class GcloudAuthManagerTest {
  private val manager = GcloudAuthManager.getInstance()
  private val gcloud = GcloudSdkAuthWrapper()

  @Test
  fun `status and credentials follow the active account`() {
    runCatching { gcloud.logout() }
    gcloud.login()
    assertEquals(GcloudAuthManager.CloudSdkValidationResult.UP_TO_DATE, manager.validateCloudSdkInstallation())
    assertEquals("Active account: user@example.com", manager.getStatus().msg)
    val extended = manager.getExtendedCredentials(null, false)
    assertSame(extended, manager.getExtendedCredentials(null, false))
    val credentials = manager.getCredentials(null, false)
    assertEquals(extended.refreshToken, credentials.refreshToken)
    assertEquals(extended.accessToken, credentials.accessToken?.tokenValue)

    manager.changeAccount(CloudSdkUser("user@example.com", ""))
    assertEquals("user@example.com", manager.getActiveUser()?.account)
  }

  @Test
  fun `without an active account background callers must sign in`() {
    runCatching { gcloud.logout() }
    manager.refreshUserList()
    assertEquals("No active account", manager.getStatus().msg)
    assertThrows<RfsAuthRequiredError> { manager.getExtendedCredentials(null, false) }
  }
}
