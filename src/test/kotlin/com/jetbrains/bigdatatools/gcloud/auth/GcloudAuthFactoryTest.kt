package com.jetbrains.bigdatatools.gcloud.auth

import com.google.cloud.NoCredentials
import com.intellij.bigdatatools.coreUi.connection.exception.BdtConfigurationException
import com.jetbrains.bigdatatools.gcloud.connection.GCloudConnectionData
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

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
