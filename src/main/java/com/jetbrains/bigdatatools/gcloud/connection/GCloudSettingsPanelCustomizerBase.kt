/*
 * Builds the shared settings form for Google Cloud connections: Google-side controls come from a
 * GCloudUiSettings created during construction, and name, custom URL and proxy fields are bound to
 * the same connection data. The superclass receives the fields through defaultFields. A hidden
 * bottom panel carries a Cloud SDK hint. updateCloudSdkMessage checks the installation on the IO
 * dispatcher, then rebuilds that panel on the EDT. Its install and update links open a dialog and
 * then relaunch the check in the shared coroutineScope, so the hint follows what the user did.
 */
package com.jetbrains.bigdatatools.gcloud.connection

import com.intellij.bigdatatools.coreUi.connection.ProxyEnableType
import com.intellij.bigdatatools.coreUi.connection.ProxyType
import com.intellij.bigdatatools.coreUi.connection.exception.impl.toPresentableText
import com.intellij.bigdatatools.coreUi.fields.CheckBoxField
import com.intellij.bigdatatools.coreUi.fields.ComboBoxField
import com.intellij.bigdatatools.coreUi.fields.CredentialsHolder
import com.intellij.bigdatatools.coreUi.fields.IntNamedField
import com.intellij.bigdatatools.coreUi.fields.NullableComboBoxField
import com.intellij.bigdatatools.coreUi.fields.PasswordNamedField
import com.intellij.bigdatatools.coreUi.fields.StringNamedField
import com.intellij.bigdatatools.coreUi.fields.StringNonRequiredField
import com.intellij.bigdatatools.coreUi.fields.UsernameNamedField
import com.intellij.bigdatatools.coreUi.fields.WrappedComboBox
import com.intellij.bigdatatools.coreUi.fields.WrappedComponent
import com.intellij.bigdatatools.coreUi.fields.WrappedTextComponent
import com.intellij.bigdatatools.coreUi.settings.CommonSettingsKeys
import com.intellij.bigdatatools.coreUi.settings.defaultui.SettingsPanelCustomizerImpl
import com.intellij.bigdatatools.coreUi.settings.withNotEmptyValidator
import com.intellij.bigdatatools.coreUi.settings.withPortValidator
import com.intellij.bigdatatools.coreUi.settings.withProxyHostValidator
import com.intellij.bigdatatools.coreUi.util.MessagesBundle
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.components.ActionLink
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI
import com.jetbrains.bigdatatools.gcloud.GCloudUiSettings
import com.jetbrains.bigdatatools.gcloud.auth.GcloudAuthManager
import com.jetbrains.bigdatatools.gcloud.settings.GCloudSettingsConst
import com.jetbrains.bigdatatools.gcloud.utils.GcloudMessagesBundle

import java.awt.BorderLayout

import javax.swing.JPanel
import javax.swing.border.CompoundBorder

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class GCloudSettingsPanelCustomizerBase<T : GCloudConnectionData>(val project: Project,
                                                                           connectionData: T,
                                                                           uiDisposable: Disposable,
                                                                           protected val coroutineScope: CoroutineScope) : SettingsPanelCustomizerImpl<T>() {

  /**
   * Property initializers run in declaration order, so this must stay above the four properties
   * below that read from it. createGCloudUi is called here, while the base constructor is still
   * running.
   */
  protected val gCloudUiComponents: GCloudUiSettings = createGCloudUi(connectionData, uiDisposable)

  /**
   * The auth type, account link, project and credential file controls are the instances owned by
   * gCloudUiComponents, not copies, so their state and listeners are the ones GCloudUiSettings set
   * up.
   */
  val authTypeChooser: NullableComboBoxField<GCloudData, String> = gCloudUiComponents.authTypeChooser
  val changeAccount: ActionLink = gCloudUiComponents.changeAccount
  val googleProject: WrappedComboBox<GCloudData, String> = gCloudUiComponents.googleProject
  val credentialFileChooser: WrappedTextComponent<GCloudData, *> = gCloudUiComponents.credentialFileChooser

  /**
   * Bound to customUrl under GCS_CUSTOM_URL. It is not part of defaultFields.
   */
  val urlField: StringNonRequiredField<GCloudConnectionData> = StringNonRequiredField(GCloudConnectionData::customUrl,
                                                                                     GCloudSettingsConst.GCS_CUSTOM_URL,
                                                                                     connectionData)

  /**
   * The non-empty validator is registered against uiDisposable and lives as long as the dialog's
   * UI.
   */
  val nameField: WrappedTextComponent<GCloudConnectionData, *> = StringNamedField(GCloudConnectionData::name,
                                                                                  CommonSettingsKeys.NAME_KEY,
                                                                                  connectionData)
    .withNotEmptyValidator(uiDisposable, MessagesBundle.message("validator.nameField"))

  /**
   * Entries are shown by their title. The host validator receives this instance during
   * construction, so it has to be declared before proxyHostField.
   */
  var proxyEnableComboBox: ComboBoxField<GCloudConnectionData, ProxyEnableType> = ComboBoxField(GCloudConnectionData::proxyEnableType,
                                                                                                CommonSettingsKeys.PROXY_ENABLE_TYPE_KEY,
                                                                                                connectionData,
                                                                                                ProxyEnableType.entries.toTypedArray()) { it.title }

  val proxyTypeComboBox: ComboBoxField<GCloudConnectionData, ProxyType> = ComboBoxField(GCloudConnectionData::proxyType,
                                                                                        CommonSettingsKeys.PROXY_TYPE_KEY,
                                                                                        connectionData,
                                                                                        ProxyType.entries.toTypedArray())

  val proxyAuthEnabledCheckbox: CheckBoxField<GCloudConnectionData> = CheckBoxField(GCloudConnectionData::proxyAuthEnabled,
                                                                                    CommonSettingsKeys.ENABLE_PROXY_AUTH_KEY,
                                                                                    connectionData)
  /**
   * The validator is given proxyEnableComboBox, which is already initialized because it is
   * declared earlier.
   */
  val proxyHostField: WrappedTextComponent<GCloudConnectionData, *> = StringNamedField(GCloudConnectionData::proxyHost,
                                                                                       CommonSettingsKeys.PROXY_HOST_KEY,
                                                                                       connectionData)
    .withProxyHostValidator(uiDisposable, proxyEnableComboBox)
  /**
   * IntNamedField keeps the port as an integer, and withPortValidator adds the port check against
   * uiDisposable.
   */
  val proxyPortField: WrappedTextComponent<GCloudConnectionData, *> = IntNamedField(GCloudConnectionData::proxyPort,
                                                                                    CommonSettingsKeys.PROXY_PORT_KEY,
                                                                                    connectionData)
    .withPortValidator(uiDisposable)

  /**
   * One holder keyed by PROXY_CREDENTIALS_ID backs both the login and the password field, so the
   * two always read and write the same credential entry.
   */
  private val proxyCredentials = CredentialsHolder(connectionData, GCloudConnectionData.PROXY_CREDENTIALS_ID, uiDisposable, coroutineScope)
  val proxyLoginField: UsernameNamedField<GCloudConnectionData> = UsernameNamedField(CommonSettingsKeys.PROXY_LOGIN_KEY, proxyCredentials)
  val proxyPasswordField: PasswordNamedField<GCloudConnectionData> = PasswordNamedField(CommonSettingsKeys.PROXY_PASSWORD_KEY, proxyCredentials)

  /**
   * The panel stays hidden until updateCloudSdkMessage puts a hint in it. The border combines a
   * 10-pixel empty left inset with an IDE border of 10.
   */
  protected val bottomPanel: JPanel = JPanel(BorderLayout()).apply {
    border = CompoundBorder(JBUI.Borders.emptyLeft(10), IdeBorderFactory.createBorder(10))
    isVisible = false
  }

  /**
   * This open hook runs from a base-class initializer, before any subclass property is set. An
   * override can rely only on its parameters and on project and coroutineScope, which are
   * constructor properties and already assigned.
   */
  protected open fun createGCloudUi(connectionData: GCloudData, uiDisposable: Disposable): GCloudUiSettings =
    GCloudUiSettings(connectionData, project, uiDisposable, coroutineScope, true)

  /**
   * The getter builds a new list on every read. changeAccount and urlField are not in it.
   */
  override val defaultFields: List<WrappedComponent<in T>>
    get() = listOf(nameField,
                   authTypeChooser,
                   googleProject,
                   credentialFileChooser,
                   proxyEnableComboBox,
                   proxyTypeComboBox,
                   proxyPortField,
                   proxyHostField,
                   proxyAuthEnabledCheckbox,
                   proxyLoginField,
                   proxyPasswordField)

  // Shows a hint in the bottom panel when the Cloud SDK is missing or outdated, or when the check fails.
  protected suspend fun updateCloudSdkMessage() {
    // CancellationException is caught separately below, so cancellation is never shown as an error
    // hint.
    try {
      // The SDK check runs on Dispatchers.IO to keep it off the UI thread. Only its result is
      // carried back for the Swing work.
      val validationResult = withContext(Dispatchers.IO) {
        GcloudAuthManager.getInstance().validateCloudSdkInstallation()
      }

      when (validationResult) {
        GcloudAuthManager.CloudSdkValidationResult.UP_TO_DATE -> {
          // Swing components must be changed on the EDT, so every panel change is wrapped in
          // withContext(Dispatchers.EDT).
          withContext(Dispatchers.EDT) {
            bottomPanel.apply {
              // Every branch removes the old content first, because the panel may hold a hint from an
              // earlier run.
              removeAll()
              isVisible = false
            }
          }
        }
        GcloudAuthManager.CloudSdkValidationResult.OUT_OF_DATE -> {
          withContext(Dispatchers.EDT) {
            bottomPanel.apply {
              removeAll()
              // The hint is a small UI DSL panel with a warning icon and a text row. Its link
              // handler runs on the EDT.
              add(panel {
                row {
                  icon(AllIcons.General.Warning).gap(RightGap.SMALL)
                  text(GcloudMessagesBundle.message("gcs.sdk.update")) {
                    // The dialog is shown first, and then the check is launched again so the hint
                    // matches the SDK state after the dialog closes.
                    GcloudAuthManager.getInstance().showUpdateDialog(project)
                    // The click handler is not a suspend function, so the recursive check is
                    // started with launch in the shared scope rather than called directly.
                    coroutineScope.launch {
                      updateCloudSdkMessage()
                    }
                  }
                }
              })
              // The panel is made visible only after its new content is added.
              isVisible = true
            }
          }
        }
        // Same flow as OUT_OF_DATE, but with the install message and the install dialog.
        GcloudAuthManager.CloudSdkValidationResult.NOT_FOUND -> {
          withContext(Dispatchers.EDT) {
            bottomPanel.removeAll()
            bottomPanel.add(panel {
              row {
                icon(AllIcons.General.Warning).gap(RightGap.SMALL)
                text(GcloudMessagesBundle.message("gcs.sdk.install")) {
                  GcloudAuthManager.getInstance().showInstallDialog(project)
                  coroutineScope.launch {
                    updateCloudSdkMessage()
                  }
                }
              }
            })
            bottomPanel.isVisible = true
          }
        }
      }

    }
    catch (e: CancellationException) {
      // Rethrowing keeps cancellation of coroutineScope working. Otherwise the Throwable branch
      // below would swallow it and try to draw an error row.
      throw e
    }
    catch (e: Throwable) {
      // Any other failure, from the SDK check or from building the UI, replaces the hint with an
      // error row holding toPresentableText. That row has no link, so nothing here starts the
      // check again.
      withContext(Dispatchers.EDT) {
        bottomPanel.apply {
          removeAll()
          add(panel {
            row {
              icon(AllIcons.General.Error).gap(RightGap.SMALL)
              text(e.toPresentableText())
            }
          })
          isVisible = true
        }
      }
    }
  }
}
