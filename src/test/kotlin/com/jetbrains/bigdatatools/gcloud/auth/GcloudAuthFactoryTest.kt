package com.jetbrains.bigdatatools.gcloud.auth

import com.google.auth.oauth2.ServiceAccountCredentials
import com.google.auth.oauth2.UserCredentials
import com.google.cloud.NoCredentials
import com.intellij.bigdatatools.coreUi.connection.exception.BdtConfigurationException
import com.jetbrains.bigdatatools.gcloud.connection.GCloudConnectionData
import com.jetbrains.bigdatatools.gcloud.serviceAccountFile
import com.jetbrains.bigdatatools.gcloud.startEndpoints
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class GcloudAuthFactoryTest {
  @Test
  fun `anonymous auth gives no credentials`() {
    val data = GCloudConnectionData("c").apply { authType = GcloudAuthType.ANON.id }
    assertSame(NoCredentials.getInstance(), GcloudAuthFactory.createCredentialProvider(null, data, false).credentials)
  }

  @Test
  fun `unset or missing credentials file names the path`() {
    val data = GCloudConnectionData("c")
    assertTrue(assertThrows<BdtConfigurationException> { GcloudAuthFactory.createCredentialProvider(null, data, false) }.message!!.endsWith("null"))
    data.jsonLocation = "/no/such/creds.json"
    assertTrue(assertThrows<BdtConfigurationException> { GcloudAuthFactory.createCredentialProvider(null, data, false) }.message!!.contains("/no/such/creds.json"))
  }
}

class GcloudAuthFactoryTokenTest {
  @Test
  fun `credentials file and Google account give access tokens`(@TempDir dir: File) {
    val data = GCloudConnectionData("c").apply { jsonLocation = serviceAccountFile(dir, "demo").path }
    val gcloud = GcloudSdkAuthWrapper()
    runCatching { gcloud.logout() }
    gcloud.login()
    startEndpoints(File(dir, "none.json")).use {
      val file = GcloudAuthFactory.createCredentialProvider(null, data, false).credentials as ServiceAccountCredentials
      assertTrue(file.accessToken!!.tokenValue.startsWith("ya29.stub-"))
      assertEquals(listOf("https://www.googleapis.com/auth/cloud-platform"), file.scopes.toList())

      data.authType = GcloudAuthType.ACCOUNT.id
      val account = GcloudAuthFactory.createCredentialProvider(null, data, false).credentials as UserCredentials
      assertEquals(gcloud.getCredentialForUser("user@example.com").refreshToken, account.refreshToken)
      // The CLI's token has no known expiry, so it is renewed with the refresh token before use.
      assertTrue(account.requestMetadata["Authorization"]!!.single().startsWith("Bearer ya29.stub-"))
    }
  }
}
