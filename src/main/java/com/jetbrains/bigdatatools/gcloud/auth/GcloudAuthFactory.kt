/*
 * Turns a connection's stored settings into a fixed credentials provider for Google Cloud clients.
 * createCredentialProvider resolves the auth type and then picks one of three sources. The account
 * type uses the active SDK user from the shared GcloudAuthManager. The file type loads a JSON key
 * through parseGoogleCredentials and scopes it to cloud-platform. The anonymous type uses no
 * credentials. Account and file credentials are refreshed if expired before wrapping, so a token
 * failure is raised here rather than at first use.
 */
package com.jetbrains.bigdatatools.gcloud.auth

import com.google.api.gax.core.FixedCredentialsProvider
import com.google.auth.oauth2.GoogleCredentials
import com.google.cloud.NoCredentials
import com.intellij.bigdatatools.coreUi.connection.exception.BdtConfigurationException
import com.intellij.openapi.project.Project
import com.jetbrains.bigdatatools.gcloud.connection.GCloudData
import com.jetbrains.bigdatatools.gcloud.utils.GcloudMessagesBundle
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream

object GcloudAuthFactory {
  fun createCredentialProvider(project: Project?,
                               connectionData: GCloudData,
                               byUser: Boolean): FixedCredentialsProvider {

    // A null or unknown auth type falls back to CREDENTIAL_FILE, so a missing setting ends up at
    // the file-path check.
    val type = GcloudAuthType.findById(connectionData.authType)

    val credentials = when (type) {
      GcloudAuthType.ACCOUNT -> {
        val credentials = GcloudAuthManager.getInstance().getCredentials(project, byUser)
        credentials.refreshIfExpired()
        credentials
      }
      GcloudAuthType.CREDENTIAL_FILE -> {
        val location = connectionData.jsonLocation
        val initialCredentials = parseGoogleCredentials(location)
        val scopedCredentials = initialCredentials.createScoped(listOf("https://www.googleapis.com/auth/cloud-platform"))
        scopedCredentials.refreshIfExpired()
        scopedCredentials
      }
      GcloudAuthType.ANON -> NoCredentials.getInstance()
    }

    return FixedCredentialsProvider.create(credentials)
  }

  fun parseGoogleCredentials(jsonLocation: String?): GoogleCredentials {
    // A null path or a missing file becomes a configuration error; a null path is shown as the
    // text "null".
    if (jsonLocation == null || !File(jsonLocation).exists())
      throw BdtConfigurationException(GcloudMessagesBundle.message("login.auth.json.does.not.exists", jsonLocation
                                                                                                     ?: "null"))

    // use closes the stream even when parsing throws.
    return BufferedInputStream(FileInputStream(jsonLocation)).use { GoogleCredentials.fromStream(it) }
  }
}
