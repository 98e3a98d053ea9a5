/*
 * Builds the settings form for a Google Cloud connection: an auth-type chooser, a status line with
 * a change-account link, a credential-file picker and a Google project combo box. Choosing an auth
 * type calls updateState, which shows or hides parts of the form through observable boolean
 * properties bound to the panels. For ACCOUNT it also starts a coroutine that reads the auth
 * status and project list in the background and applies the results on the EDT. For a credential
 * file, the project is read from the parsed file instead. The reload button runs the same project
 * refresh on a pooled thread.
 */
package com.jetbrains.bigdatatools.gcloud

import com.google.auth.oauth2.ServiceAccountCredentials
import com.intellij.bigdatatools.coreUi.connection.AuthStatusInfo
import com.intellij.bigdatatools.coreUi.connection.exception.impl.toPresentableText
import com.intellij.bigdatatools.coreUi.fields.BrowseTextField
import com.intellij.bigdatatools.coreUi.fields.NullableComboBoxField
import com.intellij.bigdatatools.coreUi.fields.WrappedComboBox
import com.intellij.bigdatatools.coreUi.settings.ModificationKey
import com.intellij.bigdatatools.coreUi.settings.withValidator
import com.intellij.bigdatatools.coreUi.ui.row
import com.intellij.bigdatatools.coreUi.ui.wideRow
import com.intellij.bigdatatools.coreUi.util.MessagesBundle
import com.intellij.bigdatatools.coreUi.util.NotificationUtils
import com.intellij.bigdatatools.coreUi.util.executeNotOnEdt
import com.intellij.bigdatatools.coreUi.util.executeOnPooledThread
import com.intellij.bigdatatools.coreUi.util.invokeAndWaitSwing
import com.intellij.bigdatatools.coreUi.util.invokeAndWaitSwingModalTaskWithCancelableBackground
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.util.bindVisible
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBLabel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.actionButton
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.bigdatatools.gcloud.auth.GcloudAuthFactory
import com.jetbrains.bigdatatools.gcloud.auth.GcloudAuthManager
import com.jetbrains.bigdatatools.gcloud.auth.GcloudAuthType
import com.jetbrains.bigdatatools.gcloud.connection.GCloudData
import com.jetbrains.bigdatatools.gcloud.project.GcloudProjectManager
import com.jetbrains.bigdatatools.gcloud.utils.GcloudMessagesBundle
import com.jetbrains.bigdatatools.gcloud.utils.GcloudUiComponents

import java.awt.FlowLayout
import java.awt.event.ActionEvent
import java.awt.event.ItemEvent
import java.io.File
import java.lang.invoke.MethodHandles

import javax.swing.JPanel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * When customGoogleProject is given, it replaces the default project combo, and this class still
 * fills its items. When allowAnonymous is false, ANON is left out of the auth-type list.
 */
open class GCloudUiSettings(connectionData: GCloudData,
                            private val project: Project,
                            uiDisposable: Disposable,
                            private val coroutineScope: CoroutineScope,
                            private val allowAnonymous: Boolean,
                            customGoogleProject: WrappedComboBox<GCloudData, String>? = null) {
  /**
   * Two methods set this label: setConnectionStatusLoading shows a spinner and setAuthStatus shows
   * the final message.
   */
  private val connectionStatusLabel = JBLabel("")
  val changeAccount = ActionLink(MessagesBundle.message("action.change.account.title")) { onChangeAccountClicked(it) }

  /**
   * Unlike the other panels, this panel's visibility is set directly rather than through a bound
   * property, so each branch of updateState and each status setter sets it again.
   */
  protected val connStatusPanel = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
    add(connectionStatusLabel)
    add(changeAccount)
  }
  /**
   * This getter is recomputed on every read, but it is read only once, when the chooser's items
   * are built.
   */
  private val supportedTypes: List<GcloudAuthType>
    get() = if (allowAnonymous) {
      GcloudAuthType.entries
    }
    else {
      GcloudAuthType.entries.filterNot { it == GcloudAuthType.ANON }
    }

  /**
   * Each item is an auth-type id, and the renderer maps it to its title; an id that matches no
   * entry renders as a null title.
   */
  val authTypeChooser: NullableComboBoxField<GCloudData, String> = NullableComboBoxField(GCloudData::authType, AUTH_TYPE,
                                                                                         connectionData,
                                                                                         supportedTypes.map { it.id }.toTypedArray(),
                                                                                         GcloudAuthType.CREDENTIAL_FILE.id) { id ->
    GcloudAuthType.entries.firstOrNull { id == it.id }?.title
  }.apply {
    // Only SELECTED events trigger an update, so the DESELECTED event for the old item does not
    // refresh the form twice.
    component.addItemListener {
      if (it.stateChange == ItemEvent.SELECTED)
        updateState(true)
    }
  }

  /**
   * This property must come after authTypeChooser, because the default factory's validator reads
   * that chooser each time it validates.
   */
  var googleProject = customGoogleProject ?: createGoogleProjectComponent(connectionData, uiDisposable, authTypeChooser)

  /**
   * This is assigned inside the googleProjectPanel builder below; updateProjects reads it, so it
   * must not run before that panel is built.
   */
  protected lateinit var reloadAction: ActionButton
  protected val projectSelectionAvailable = AtomicBooleanProperty(true)
  protected val googleProjectPanelIsVisible = AtomicBooleanProperty(true)
  protected val credentialFileChooserIsVisible = AtomicBooleanProperty(true)

  private val googleProjectPanel = panel {
    row {
      cell(googleProject.labelComponent)
      cell(googleProject.component)
        .align(AlignX.FILL)
        .resizableColumn()
        .enabledIf(projectSelectionAvailable)
      // The refresh blocks a pooled thread on IO with calledByUser = true, so an outdated SDK can
      // prompt the install dialog; any failure becomes a notification on the Swing thread.
      reloadAction = actionButton(DumbAwareAction.create(GcloudMessagesBundle.message("auth.reload.projects"),
                                                         AllIcons.General.InlineRefresh) {
        executeOnPooledThread {
          runBlockingMaybeCancellable {
            withContext(Dispatchers.IO) {
              try {
                updateProjects(true)
              }
              catch (t: Throwable) {
                invokeAndWaitSwing {
                  NotificationUtils.showExceptionMessage(project, t)
                }
              }
            }
          }
        }
      })
        .enabledIf(projectSelectionAvailable)
        .component
    }
  }.bindVisible(googleProjectPanelIsVisible)


  /**
   * The validator runs checks in order: a blank path reports that no file is selected, and a path
   * that does not exist on disk reports a missing file.
   */
  val credentialFileChooser = BrowseTextField(GCloudData::jsonLocation,
                                              GCS_JSON_LOCATION,
                                              FileChooserDescriptorFactory.createSingleFileDescriptor("json")
                                                .withTitle(GcloudMessagesBundle.message("gcs.connection.browse.title")),
                                              connectionData)
    .apply { setEmptyText(GcloudMessagesBundle.message("gcs.json.location.emptyText")) }
    .withValidator(uiDisposable) {
      when {
        it.isBlank() -> GcloudMessagesBundle.message("gcs.connection.error.cred.file.not.selected")
        !File(it).exists() -> GcloudMessagesBundle.message("gcs.connection.error.file.not.exists")
        else -> null
      }
    }

  /**
   * Init blocks run after every property initializer above, so reloadAction is already set when an
   * ACCOUNT refresh starts; false means an outdated SDK clears the list instead of prompting.
   */
  init {
    updateState(false)
  }

  open fun createUi(panel: Panel) {
    with(panel) {
      row(authTypeChooser)
      indent {
        row {
          cell()
          cell(connStatusPanel)
        }
        row {
          cell(credentialFileChooser.labelComponent)
          cell(credentialFileChooser.component)
            .align(AlignX.FILL)
            .onChanged { updateProjectFromCreds() }
        }.visibleIf(credentialFileChooserIsVisible)

        wideRow(googleProjectPanel)
      }
    }
  }

  /**
   * Parse failures are swallowed. A failure, or credentials that are not service-account
   * credentials, yields the project "". In each case the combo holds exactly one item, which is
   * then selected.
   */
  protected fun updateProjectFromCreds() {
    val credentials = try {
      GcloudAuthFactory.parseGoogleCredentials(credentialFileChooser.textComponent.text)
    }
    catch (t: Throwable) {
      null
    }

    val projectId = (credentials as? ServiceAccountCredentials)?.projectId ?: ""
    googleProject.items = arrayOf(projectId)
    googleProject.selectItem(projectId)
  }

  /**
   * Selection is disabled and the spinner shown first. Each exit path below then restores both:
   * the SDK check, no cached users, a failed listing (rethrown) and success.
   */
  protected suspend fun updateProjects(calledByUser: Boolean) {
    withContext(Dispatchers.EDT) {
      projectSelectionAvailable.set(false)
      reloadAction.presentation.icon = AnimatedIcon.Default()
    }

    val authManager = GcloudAuthManager.getInstance()
    // If the SDK is not up to date, an automatic refresh always gives up and clears the project
    // list. A user-triggered refresh gives up only when the install dialog returns Cancel; any
    // other result goes on to list projects.
    if (authManager.validateCloudSdkInstallation() != GcloudAuthManager.CloudSdkValidationResult.UP_TO_DATE &&
        (!calledByUser || authManager.showInstallDialog(project) == Messages.CANCEL)) {
      withContext(Dispatchers.EDT) {
        projectSelectionAvailable.set(true)
        reloadAction.presentation.icon = AllIcons.General.InlineRefresh
        // Only the SDK branch clears the items; with no cached users, the current items are kept.
        googleProject.items = emptyArray()
      }
      return
    }
    if (authManager.getCachedUsers().isEmpty()) {
      withContext(Dispatchers.EDT) {
        projectSelectionAvailable.set(true)
        reloadAction.presentation.icon = AllIcons.General.InlineRefresh
      }
      return
    }

    val projects = try {
      val credentials = authManager.getExtendedCredentials(project, true)
      GcloudProjectManager.getInstance().listProjects(credentials)
    }
    catch (t: Throwable) {
      withContext(Dispatchers.EDT) {
        projectSelectionAvailable.set(true)
        reloadAction.presentation.icon = AllIcons.General.InlineRefresh
      }
      throw t
    }
    withContext(Dispatchers.EDT) {
      projectSelectionAvailable.set(true)
      reloadAction.presentation.icon = AllIcons.General.InlineRefresh
      // Project ids are sorted, and the first is selected only when nothing is chosen yet. For
      // example, [b, a] with value "" selects "a", while a current value "c" stays as it is.
      val sortedProjects = projects.map { it.projectId }.sorted().toTypedArray()
      googleProject.items = sortedProjects
      if (googleProject.value == "" && sortedProjects.isNotEmpty())
        googleProject.selectItem(sortedProjects[0])
    }
  }

  /**
   * calledByUser is passed through to the project refresh and decides whether an outdated SDK
   * prompts the install dialog.
   */
  fun updateState(calledByUser: Boolean) {
    val authType = GcloudAuthType.findById(authTypeChooser.value)

    when (authType) {
      GcloudAuthType.ACCOUNT -> {
        credentialFileChooserIsVisible.set(false)
        googleProjectPanelIsVisible.set(true)
        // This blocks until the EDT has shown the spinner, so the loading state appears before the
        // background status check can overwrite it.
        setConnectionStatusLoading()
        invokeUpdateStatus(authType, calledByUser)
      }
      GcloudAuthType.CREDENTIAL_FILE -> {
        credentialFileChooserIsVisible.set(true)

        // The status line and project panel are hidden because, for a credential file, the project
        // comes from the file rather than the account list.
        connStatusPanel.isVisible = false
        googleProjectPanelIsVisible.set(false)
        updateProjectFromCreds()
      }
      GcloudAuthType.ANON -> {
        credentialFileChooserIsVisible.set(false)
        connStatusPanel.isVisible = false
        googleProjectPanelIsVisible.set(false)
      }
    }
  }

  /**
   * The work is launched in the injected scope on IO. The status is set before projects load, so a
   * listing failure replaces a status that has already been shown.
   */
  private fun invokeUpdateStatus(authType: GcloudAuthType, calledByUser: Boolean) {
    if (authType == GcloudAuthType.ACCOUNT) {
      coroutineScope.launch {
        withContext(Dispatchers.IO) {
          val authManager = GcloudAuthManager.getInstance()
          val status = authManager.getStatus()
          setAuthStatus(status)

          try {
            updateProjects(calledByUser)
          }
          catch (t: Throwable) {
            log.error(t)
            // The error text is shortened to at most 100 characters before it is shown in the
            // status label.
            setAuthStatus(AuthStatusInfo(StringUtil.shortenTextWithEllipsis(toPresentableText(t), 100, 0), false))
          }
        }
      }
    }
  }

  /**
   * This clears the spinner and shows the change-account link; the whole status panel is hidden
   * when the message is blank.
   */
  private suspend fun setAuthStatus(status: AuthStatusInfo) = withContext(Dispatchers.EDT) {
    connectionStatusLabel.text = status.msg
    connectionStatusLabel.icon = null
    changeAccount.isVisible = true
    connStatusPanel.isVisible = connectionStatusLabel.text.isNotBlank()
  }

  private fun setConnectionStatusLoading() = invokeAndWaitSwing {
    connectionStatusLabel.text = MessagesBundle.message("check.auth.status")
    connectionStatusLabel.icon = AnimatedIcon.Default()
    // The link is hidden while the check runs, so the account cannot be changed mid-check.
    changeAccount.isVisible = false
    connStatusPanel.isVisible = true
  }

  private fun onChangeAccountClicked(event: ActionEvent) {
    // The callback passed to the dialog refreshes the form off the EDT; when no account comes
    // back, nothing changes.
    val account = GcloudUiComponents.showAndGetAccount(project) { executeNotOnEdt { updateState(true) } }
                  ?: return
    // The account switch and the refresh that follows run as a cancelable modal background task.
    invokeAndWaitSwingModalTaskWithCancelableBackground(project, GcloudMessagesBundle.message("account.change.title")) {
      GcloudAuthManager.getInstance().changeAccount(account)
      updateState(true)
    }
  }

  /**
   * These keys identify the auth-type, project and JSON-path fields.
   */
  companion object {
    val PROJECT_ID = ModificationKey(GcloudMessagesBundle.message("project.label"))
    val AUTH_TYPE = ModificationKey(GcloudMessagesBundle.message("auth.label"))
    val GCS_JSON_LOCATION = ModificationKey(GcloudMessagesBundle.message("gcs.json.location"))
  }
}

/**
 * lookupClass returns the class that holds this top-level declaration, so the logger is named
 * after this file's facade class.
 */
private val log = Logger.getInstance(MethodHandles.lookup().lookupClass())

/**
 * The field starts empty, and only a saved projectId is added as its single item, so the stored
 * value shows before any project list loads. The validator reads the chooser each time it runs and
 * requires a non-empty project only for ACCOUNT.
 */
fun createGoogleProjectComponent(connectionData: GCloudData,
                                 uiDisposable: Disposable,
                                 authTypeChooser: NullableComboBoxField<GCloudData, String>): WrappedComboBox<GCloudData, String> {
  val field = NullableComboBoxField(GCloudData::projectId, GCloudUiSettings.PROJECT_ID, connectionData, arrayOf(), "").apply {
    component.enableWidePopup()
  }

  connectionData.projectId?.let {
    field.items = arrayOf(it)
  }

  return field.withValidator(uiDisposable) { projectId: String? ->
    val auth = GcloudAuthType.findById(authTypeChooser.value)
    if (auth == GcloudAuthType.ACCOUNT) {
      if (projectId.isNullOrEmpty())
        return@withValidator GcloudMessagesBundle.message("project.validation.empty")
    }
    return@withValidator null
  }
}
