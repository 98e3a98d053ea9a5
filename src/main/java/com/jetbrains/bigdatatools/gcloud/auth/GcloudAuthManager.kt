/*
 * Caches Cloud SDK users and their credentials, filled through GcloudSdkAuthWrapper, and hands out
 * UserCredentials for the account auth type. getCredentials goes through getExtendedCredentials,
 * which first validates the SDK install and then returns the active user's cached credential or
 * runs login. login refreshes the user list and opens a modal login task only for user-initiated
 * calls; other calls throw RfsAuthRequiredError instead of showing UI. The user list and the
 * credential map have separate lock objects, and status, account switching and the install/update
 * dialogs reuse the same cache and wrapper.
 */
package com.jetbrains.bigdatatools.gcloud.auth

import com.google.auth.oauth2.AccessToken
import com.google.auth.oauth2.UserCredentials
import com.google.cloud.tools.appengine.operations.cloudsdk.CloudSdkNotFoundException
import com.google.cloud.tools.appengine.operations.cloudsdk.CloudSdkOutOfDateException
import com.intellij.bigdatatools.coreUi.connection.AuthStatusInfo
import com.intellij.bigdatatools.coreUi.connection.exception.impl.toPresentableText
import com.intellij.bigdatatools.coreUi.rfs.exception.RfsAuthRequiredError
import com.intellij.bigdatatools.coreUi.util.invokeAndWaitSwing
import com.intellij.bigdatatools.coreUi.util.invokeAndWaitSwingModalTaskWithCancelableBackground
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.bigdatatools.gcloud.sdk.model.CloudSdkUser
import com.jetbrains.bigdatatools.gcloud.sdk.model.ExtendedCredential
import com.jetbrains.bigdatatools.gcloud.utils.GcloudMessagesBundle
import java.util.Date

/**
 * Obtained through getInstance; the wrapper is registered with Disposer as this service's child.
 */
@Service
class GcloudAuthManager : Disposable {
  companion object {
    fun getInstance(): GcloudAuthManager {
      return service()
    }
  }

  /**
   * Guards cachedUsers in refreshUserList, getActiveUser and getCachedUsers.
   */
  private val refreshListSynObject = Object()
  /**
   * Guards cachedCredentials, so two threads asking for the same user call the wrapper only once.
   */
  private val getUserCredSynObject = Object()

  private val cachedUsers = mutableListOf<CloudSdkUser>()

  /**
   * Keyed by account name; entries are only added, so a credential fetched once is reused for the
   * service's lifetime.
   */
  private val cachedCredentials = mutableMapOf<String, ExtendedCredential>()

  private val wrapper = GcloudSdkAuthWrapper()

  /**
   * Set only after a successful check; a failed check leaves it false, so the next call validates
   * again.
   */
  private var isValidated = false

  init {
    Disposer.register(this, wrapper)
  }

  override fun dispose() {
  }

  /**
   * Returns a copy, so callers can iterate while refreshUserList replaces the contents.
   */
  fun getCachedUsers() = synchronized(refreshListSynObject) { cachedUsers.toList() }

  fun getCredentials(project: Project?, byUser: Boolean): UserCredentials {
    val credential = getExtendedCredentials(project, byUser)
    // The CLI gives no expiry for its access token, and the credential is cached for the service's
    // lifetime, so the token counts as due now; the library renews it before first use with the
    // refresh token over the wrapper's transport.
    return UserCredentials.newBuilder()
      .setClientId(credential.clientId)
      .setClientSecret(credential.clientSecret)
      .setRefreshToken(credential.refreshToken)
      .setAccessToken(credential.accessToken?.let { AccessToken(it, Date()) })
      .setHttpTransportFactory { wrapper.transport }
      .build()
  }

  internal fun getExtendedCredentials(project: Project?, byUser: Boolean): ExtendedCredential {
    // Validation runs first, so a missing or outdated SDK is handled before any user lookup.
    validate(project, byUser)
    var activeCredential = getActiveCredential()
    if (activeCredential == null) {
      login(project, byUser)
      activeCredential = getActiveCredential()
    }
    else {
      return activeCredential
    }
    if (activeCredential == null)
      // Reached when login returned but still no active user has a credential; the message
      // includes the wrapper's SDK path.
      throw Exception(GcloudMessagesBundle.message("login.error", wrapper.getSdkPath()))

    return activeCredential
  }

  internal fun addAccount(project: Project?) {
    invokeAndWaitSwingModalTaskWithCancelableBackground(project, GcloudMessagesBundle.message("auth.process.wait.authorization")) {
      doLogin()
    }
  }

  fun getStatus(): AuthStatusInfo {
    // Only an empty cache triggers a refresh; a refresh failure becomes an incorrect status
    // instead of an exception.
    if (cachedUsers.isEmpty()) {
      try {
        refreshUserList()
      }
      catch (t: Throwable) {
        return AuthStatusInfo(t.toPresentableText(), isCorrect = false)
      }
    }

    val user = getActiveUser()
               ?: return AuthStatusInfo(GcloudMessagesBundle.message("login.no.active.user"))

    return AuthStatusInfo(GcloudMessagesBundle.message("login.active.user", user.account), isCorrect = true)
  }

  fun changeAccount(account: CloudSdkUser) {
    wrapper.setActiveUser(account.account)
    // Re-reading the list updates the cached isActive flags to the new active account.
    refreshUserList()
  }

  internal fun getActiveUser(): CloudSdkUser? {
    return synchronized(refreshListSynObject) { cachedUsers.find { it.isActive() } }
  }

  private fun login(project: Project?, byUser: Boolean) {
    if (getActiveCredential() != null)
      return

    if (cachedUsers.isEmpty()) {
      // A refresh failure is ignored here; success is judged only by whether an active credential
      // appears afterward.
      try {
        refreshUserList()
      }
      catch (t: Throwable) {
      }
    }

    if (getActiveCredential() != null) {
      return
    }

    // Calls not started by the user never get an interactive login.
    if (!byUser)
      throw RfsAuthRequiredError()

    addAccount(project)
  }

  private fun doLogin() {
    wrapper.login()
    refreshUserList()
  }

  private fun getActiveCredential(): ExtendedCredential? {
    // Null when no cached user is active; otherwise that account's credential, fetched from the
    // wrapper on first request.
    return getActiveUser()?.let { getCredentials(it.account) }
  }

  @RequiresBackgroundThread
  private fun getCredentials(username: String): ExtendedCredential {
    synchronized(getUserCredSynObject) {
      return cachedCredentials.getOrPut(username) { wrapper.getCredentialForUser(username) }
    }
  }

  /**
   * If listUsers throws, clear has not run, so the old list stays. The Boolean is addAll's result
   * after clear, which is true only when the new list is non-empty.
   */
  fun refreshUserList(): Boolean = synchronized(refreshListSynObject) {
    val cloudSdkUsers = wrapper.listUsers()
    cachedUsers.clear()
    cachedUsers.addAll(cloudSdkUsers)
  }

  enum class CloudSdkValidationResult {
    UP_TO_DATE, OUT_OF_DATE, NOT_FOUND
  }

  /**
   * Maps the wrapper's exceptions to a result without touching isValidated or showing dialogs.
   */
  fun validateCloudSdkInstallation(): CloudSdkValidationResult {
    try {
      wrapper.validate()
    }
    catch (t: CloudSdkNotFoundException) {
      return CloudSdkValidationResult.NOT_FOUND
    }
    catch (t: CloudSdkOutOfDateException) {
      return CloudSdkValidationResult.OUT_OF_DATE
    }
    return CloudSdkValidationResult.UP_TO_DATE
  }

  @Messages.OkCancelResult
  fun showInstallDialog(project: Project?): Int {
    val res = invokeAndWaitSwing {
      Messages.showOkCancelDialog(project,
                                  GcloudMessagesBundle.message("install.sdk.message"),
                                  GcloudMessagesBundle.message("install.sdk.title"),
                                  GcloudMessagesBundle.message("install.sdk.ok"),
                                  Messages.getCancelButton(),
                                  Messages.getQuestionIcon())
    }
    // A null dialog result counts as Cancel. After installing, validate runs again with byUser
    // true, which can show a dialog again if the check still fails.
    if (res ?: Messages.CANCEL == Messages.OK) {
      wrapper.installSdk(project)
      validate(project, true)
    }
    return res ?: Messages.CANCEL
  }

  fun showUpdateDialog(project: Project?) {
    val res = invokeAndWaitSwing {
      Messages.showOkCancelDialog(project,
                                  GcloudMessagesBundle.message("update.sdk.message"),
                                  GcloudMessagesBundle.message("install.sdk.title"),
                                  GcloudMessagesBundle.message("update.sdk.ok"),
                                  Messages.getCancelButton(),
                                  Messages.getQuestionIcon())
    }
    if (res ?: Messages.CANCEL == Messages.OK) {
      wrapper.updateSdk(project)
      validate(project, true)
    }
  }

  /**
   * With byUser false, a missing or outdated SDK becomes RfsAuthRequiredError. With byUser true,
   * the matching install or update dialog is shown and the failure is not rethrown.
   */
  private fun validate(project: Project?, byUser: Boolean) {
    if (isValidated)
      return

    try {
      wrapper.validate()
      isValidated = true
    }
    catch (t: CloudSdkNotFoundException) {
      if (!byUser)
        throw RfsAuthRequiredError(cause = t)

      showInstallDialog(project)
    }
    catch (t: CloudSdkOutOfDateException) {
      if (!byUser)
        throw RfsAuthRequiredError(cause = t)

      showUpdateDialog(project)
    }
  }
}
