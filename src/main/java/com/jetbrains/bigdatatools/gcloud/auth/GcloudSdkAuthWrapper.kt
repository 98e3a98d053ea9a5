/*
 * Wraps the gcloud command-line SDK for account handling: each method builds a gcloud argument
 * list and runs it through the shared GCloudSdkService, parsing the text output as JSON where
 * needed. Credentials read from `auth describe` become a GoogleCredential built on this wrapper's
 * JSON factory and HTTP transport, and that transport is shut down on dispose. SDK install and
 * update run as modal tasks that block the caller.
 */
package com.jetbrains.bigdatatools.gcloud.auth

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.jackson.JacksonFactory
import com.google.cloud.tools.appengine.operations.cloudsdk.internal.args.GcloudArgs
import com.intellij.bigdatatools.coreUi.serializer.BdtJson
import com.intellij.bigdatatools.coreUi.util.invokeAndWaitSwingModalTaskWithCancelableBackground
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.jetbrains.bigdatatools.gcloud.sdk.GCloudSdkService
import com.jetbrains.bigdatatools.gcloud.sdk.model.CloudSdkOAuth2Credentials
import com.jetbrains.bigdatatools.gcloud.sdk.model.CloudSdkUser
import com.jetbrains.bigdatatools.gcloud.sdk.model.ExtendedCredential
import com.jetbrains.bigdatatools.gcloud.sdk.model.GcloudCliException
import com.jetbrains.bigdatatools.gcloud.utils.GcloudMessagesBundle

class GcloudSdkAuthWrapper : Disposable {
  private val jsonFactory: JacksonFactory = JacksonFactory()

  val transport: NetHttpTransport = NetHttpTransport()

  init {
    // Makes the SDK service a Disposer child of this wrapper, so disposing the wrapper also
    // disposes the service.
    Disposer.register(this, sdkService)
  }

  private val sdkService: GCloudSdkService
    get() = GCloudSdkService.getInstance()

  override fun dispose() {
    transport.shutdown()
  }

  fun validate() {
    sdkService.validateSdk()
  }

  fun login() {
    try {
      sdkService.executeCommand(listOf("auth", "login", "--update-adc", "--add-quota-project-to-adc"))
    }
    catch (t: GcloudCliException) {
      // Wraps the CLI failure in a message that includes the configured SDK path, keeping the
      // original exception as the cause.
      throw Exception(GcloudMessagesBundle.message("login.cloud.sdk.required.error.message", sdkService.getCloudSdkPath()), t)
    }
  }

  fun logout() {
    sdkService.executeCommand(listOf("auth", "revoke", "--all"))
  }

  fun logoutAdc() {
    sdkService.executeCommand(listOf("auth", "application-default", "revoke"))
  }

  fun listUsers(): List<CloudSdkUser> {
    val json = sdkService.executeCommand(listOf("auth", "list") + GcloudArgs.get("format", "json"))
    // Blank gcloud output means there are no accounts, so an empty list is returned instead of
    // parsing.
    if (json.isBlank())
      return emptyList()

    return BdtJson.fromJsonArray(json, CloudSdkUser::class.java)
  }

  fun setActiveUser(email: String) {
    sdkService.executeCommand(listOf("config", "set", "account", email))
  }

  fun getCredentialForUser(email: String): ExtendedCredential {
    val json = sdkService.executeCommand(listOf("auth", "describe", email))

    // Blank output for the given account means it has no stored login, reported as an error that
    // names the email.
    if (json.isBlank())
      throw Exception(GcloudMessagesBundle.message("user.is.not.authorized", email))

    val oAuth2Credentials = BdtJson.fromJsonToClass(json, CloudSdkOAuth2Credentials::class.java)
    // Client id and secret are set so the credential can use the refresh token to get new access
    // tokens; both tokens are copied in afterwards.
    val credential = GoogleCredential.Builder()
      .setJsonFactory(jsonFactory)
      .setTransport(transport)
      .setClientSecrets(oAuth2Credentials.clientId, oAuth2Credentials.clientSecret)
      .build()

    credential.accessToken = oAuth2Credentials.accessToken
    credential.refreshToken = oAuth2Credentials.refreshToken
    return ExtendedCredential(
      credential,
      oAuth2Credentials.accessToken,
      oAuth2Credentials.clientId,
      oAuth2Credentials.clientSecret,
      oAuth2Credentials.refreshToken,
      oAuth2Credentials.token)
  }

  fun getSdkPath(): String {
    // Throws NullPointerException when the service reports no SDK path.
    return sdkService.getSdkPath()!!.toFile().path
  }

  fun installSdk(project: Project?) {
    // Blocks until the install finishes or is cancelled through the progress indicator handed to
    // the service.
    invokeAndWaitSwingModalTaskWithCancelableBackground(project, GcloudMessagesBundle.message("managedsdk.notifications.title")) { indicator ->
      sdkService.installSdk(indicator)
    }
  }

  fun updateSdk(project: Project?) {
    invokeAndWaitSwingModalTaskWithCancelableBackground(project, GcloudMessagesBundle.message("managedsdk.notifications.title")) { indicator ->
      sdkService.updateSdk(indicator)
    }
  }
}
