package com.jetbrains.bigdatatools.gcloud.connection

import com.intellij.bigdatatools.coreUi.connection.ProxyEnableType
import com.intellij.bigdatatools.coreUi.connection.ProxySettings
import com.intellij.bigdatatools.coreUi.connection.ProxyType
import com.intellij.credentialStore.Credentials
import com.jetbrains.bigdatatools.gcloud.auth.GcloudAuthType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** Proxies, copying, migration and credential ids of the connection data. */
class GCloudConnectionDataTest {
  @Test
  fun `proxy settings for each proxy choice`() {
    val data = GCloudConnectionData("c").apply { proxyHost = " proxy.example.com "; proxyPort = 3128; proxyType = ProxyType.SOCKS }
    assertNull(data.getProxy())

    data.proxyEnableType = ProxyEnableType.GLOBAL
    assertNull(data.getProxy())
    System.setProperty("https.proxyHost", "global.example.com")
    System.setProperty("https.proxyPort", "8080")
    assertEquals(ProxySettings(ProxyType.HTTP, "global.example.com", 8080, null), data.getProxy())

    data.proxyEnableType = ProxyEnableType.CUSTOM
    data.setCredentials(GCloudConnectionData.PROXY_CREDENTIALS_ID, Credentials("user", "secret"))
    assertEquals(ProxySettings(ProxyType.SOCKS, "proxy.example.com", 3128, null), data.getProxy())
    data.proxyAuthEnabled = true
    assertEquals(Credentials("user", "secret"), data.getProxy()?.credentials)
    assertEquals(GCloudConnectionData.PROXY_CREDENTIALS_ID, data.credentialIds().single())
  }

  @Test
  fun `copy takes proxy fields only from connection data, migration drops an unset file`() {
    val source = GCloudConnectionData("source").apply {
      projectId = "p"; customUrl = "https://gcs.example.com"; proxyEnableType = ProxyEnableType.CUSTOM; proxyHost = "h"
    }
    val copy = GCloudConnectionData("copy").copyFrom(source) as GCloudConnectionData
    assertEquals(listOf("source", "p", "https://gcs.example.com", ProxyEnableType.CUSTOM, "h"),
                 listOf(copy.name, copy.projectId, copy.customUrl, copy.proxyEnableType, copy.proxyHost))
    val other = object : GCloudData("other") {}.apply { projectId = "q" }
    copy.copyFrom(other)
    assertEquals(listOf("other", "q", "https://gcs.example.com", "h"), listOf(copy.name, copy.projectId, copy.customUrl, copy.proxyHost))

    copy.migrate()
    assertEquals(GcloudAuthType.ANON.id, copy.authType)
    copy.authType = GcloudAuthType.CREDENTIAL_FILE.id
    copy.jsonLocation = "/creds.json"
    copy.migrate()
    assertEquals(GcloudAuthType.CREDENTIAL_FILE.id, copy.authType)
  }
}
