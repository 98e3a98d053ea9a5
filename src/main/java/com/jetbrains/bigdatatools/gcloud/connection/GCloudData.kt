/*
 * Base connection data shared by Google Cloud connections: project id, auth type id and JSON
 * credential path. `migrate` fixes stored settings whose auth type cannot work, and `copyFrom`
 * carries these three fields across.
 */
package com.jetbrains.bigdatatools.gcloud.connection

import com.intellij.bigdatatools.coreUi.settings.connections.ConnectionData
import com.intellij.bigdatatools.coreUi.settings.connections.ConnectionDataImpl
import com.jetbrains.bigdatatools.gcloud.auth.GcloudAuthType

abstract class GCloudData(name: String) : ConnectionDataImpl(name = name) {
  var projectId: String? = null
  var authType: String? = GcloudAuthType.CREDENTIAL_FILE.id
  var jsonLocation: String? = null

  /**
   * A credential-file auth type with a null or blank `jsonLocation` becomes anonymous. Because
   * that is the default `authType`, fresh data with no path ends up as `ANON`.
   */
  open fun migrate() {
    if (GcloudAuthType.findById(authType) == GcloudAuthType.CREDENTIAL_FILE && jsonLocation.isNullOrBlank())
      authType = GcloudAuthType.ANON.id
  }


  override fun copyFrom(c2: ConnectionData): ConnectionData {
    super.copyFrom(c2)
    if (c2 is GCloudData) {
      projectId = c2.projectId
      authType = c2.authType
      jsonLocation = c2.jsonLocation
    }
    return this
  }
}
