/*
 * Holds a Google Cloud connection's settings plus proxy configuration, and turns that
 * configuration into the `ProxySettings` used for requests. `getProxy` chooses by
 * `proxyEnableType`: no proxy, the IDE's global proxy resolved for a Cloud Storage URL, or a
 * custom proxy built from the fields here. Proxy credentials sit in the credential store under
 * `PROXY_CREDENTIALS_ID` rather than in a field, and `credentialIds` adds that id to the base
 * list. `copyFrom` copies base settings first, then the proxy fields and `customUrl`.
 */
package com.jetbrains.bigdatatools.gcloud.connection

import com.intellij.bigdatatools.coreUi.connection.BdtSystemProxy
import com.intellij.bigdatatools.coreUi.connection.ProxyEnableType
import com.intellij.bigdatatools.coreUi.connection.ProxySettings
import com.intellij.bigdatatools.coreUi.connection.ProxyType
import com.intellij.bigdatatools.coreUi.settings.connections.ConnectionData
import com.intellij.bigdatatools.coreUi.settings.connections.CredentialId
import com.intellij.credentialStore.Credentials

class GCloudConnectionData(name: String) : GCloudData(name) {
  var proxyEnableType: ProxyEnableType = ProxyEnableType.DISABLED
  var proxyType: ProxyType = ProxyType.HTTP
  var proxyHost: String = ""
  var proxyPort: Int = 80
  var proxyAuthEnabled: Boolean = false

  private val proxyCredentials: Credentials?
    get() = getCredentials(PROXY_CREDENTIALS_ID)

  /**
   * Adds the proxy credential id to the base class's ids so that credential is tracked with the
   * connection.
   */
  override fun credentialIds(): List<CredentialId> = super.credentialIds() + PROXY_CREDENTIALS_ID

  var customUrl: String? = null

  fun getProxy(): ProxySettings? {
    val testUrl = "https://storage.googleapis.com/storage"
    return when (proxyEnableType) {
      ProxyEnableType.DISABLED -> null
      ProxyEnableType.GLOBAL -> BdtSystemProxy.getIdeaProxySettings(testUrl)
      // The host is trimmed, so " proxy.local " becomes "proxy.local". Credentials are read from
      // the store on each call and are passed only when `proxyAuthEnabled` is set.
      ProxyEnableType.CUSTOM -> ProxySettings(proxyType = proxyType,
                                              host = proxyHost.trim(),
                                              port = proxyPort,
                                              proxyCredentials = if (proxyAuthEnabled) proxyCredentials else null)
    }
  }

  companion object {
    val PROXY_CREDENTIALS_ID: CredentialId = CredentialId("gcs.proxy.basic.auth.credentials")
  }


  /**
   * Proxy fields and `customUrl` are copied only when `c2` is a `GCloudConnectionData`; any other
   * `ConnectionData` passes on just the base fields.
   */
  override fun copyFrom(c2: ConnectionData): ConnectionData {
    super.copyFrom(c2)
    if (c2 is GCloudConnectionData) {
      proxyEnableType = c2.proxyEnableType
      proxyType = c2.proxyType
      proxyHost = c2.proxyHost
      proxyPort = c2.proxyPort
      proxyAuthEnabled = c2.proxyAuthEnabled
      customUrl = c2.customUrl
    }
    return this
  }
}
