package com.jetbrains.bigdatatools.gcloud.sdk

import com.jetbrains.bigdatatools.gcloud.auth.GcloudSdkAuthWrapper
import com.jetbrains.bigdatatools.gcloud.sdk.model.CloudSdkUser
import com.jetbrains.bigdatatools.gcloud.sdk.model.GcloudCliException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The gcloud CLI found on PATH, driven through the service and the auth wrapper. */
class GcloudCliTest {
  private val wrapper = GcloudSdkAuthWrapper()

  @Test
  fun `finds gcloud on PATH, logs in, lists, describes, switches and revokes`() {
    assertTrue(wrapper.getSdkPath().endsWith("stubs/google-cloud-sdk/bin/gcloud"))
    wrapper.validate()
    runCatching { wrapper.logout() }
    wrapper.login()
    assertEquals(listOf(CloudSdkUser("user@example.com", "ACTIVE")), wrapper.listUsers())
    val credential = wrapper.getCredentialForUser("user@example.com")
    assertTrue(credential.refreshToken.isNotEmpty())
    assertEquals(credential.accessToken, credential.credential.accessToken)
    wrapper.setActiveUser("user@example.com")
    wrapper.logoutAdc()
    wrapper.logout()
    assertEquals(emptyList<CloudSdkUser>(), wrapper.listUsers())
  }

  @Test
  fun `a failing command reports command, exit code, stderr and stdout`() {
    val e = assertThrows<GcloudCliException> { wrapper.setActiveUser("nobody@example.com") }
    assertTrue(e.message.contains("config set account nobody@example.com --format json"), e.message)
    assertTrue(e.message.contains("Exit code: 1"))
    assertTrue(e.message.contains("[nobody@example.com] has no credentials"))
    assertThrows<Exception> { wrapper.getCredentialForUser("nobody@example.com") }
  }
}
