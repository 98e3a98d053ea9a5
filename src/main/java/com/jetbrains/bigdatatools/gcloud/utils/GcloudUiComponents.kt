/*
 * Shows modal dialogs for picking a gcloud account or a Google Cloud project, returning the choice
 * or null on cancel. Each dialog is built and shown inside invokeAndWaitSwing, so the caller waits
 * until it closes. The account dialog reloads users through refreshAccounts, started with
 * executeNotOnEdt. While that runs, a shared AtomicBooleanProperty swaps the combo box for a
 * spinner. An add-account link adds an account, reloads the list and selects the active user.
 */
package com.jetbrains.bigdatatools.gcloud.utils

import com.intellij.bigdatatools.coreUi.fields.CustomListCellRenderer
import com.intellij.bigdatatools.coreUi.util.NotificationUtils
import com.intellij.bigdatatools.coreUi.util.executeNotOnEdt
import com.intellij.bigdatatools.coreUi.util.invokeAndWaitSwing
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.util.not
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogBuilder
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.components.ActionLink
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.UI
import com.jetbrains.bigdatatools.gcloud.auth.GcloudAuthManager
import com.jetbrains.bigdatatools.gcloud.sdk.model.CloudSdkUser
import javax.swing.SwingUtilities

object GcloudUiComponents {
  fun showAndGetAccount(project: Project?, updateCallback: () -> Unit): CloudSdkUser? {
    return invokeAndWaitSwing {
      val builder = DialogBuilder(project)

      // False while accounts load, which shows the spinner and hides the combo box; true does the
      // reverse.
      val isAccountListLoaded = AtomicBooleanProperty(false)

      // Starts with the cached users, so the box has items before refreshAccounts replaces them.
      val input: ComboBox<CloudSdkUser> = ComboBox(GcloudAuthManager.getInstance().getCachedUsers().toTypedArray()).apply {
        renderer = CustomListCellRenderer { (it as CloudSdkUser).account }
      }

      // Any error becomes a notification, and the finally block always shows the list again and
      // queues updateCallback on the Swing thread.
      val addAccount = ActionLink(GcloudMessagesBundle.message("account.add.action")) {
        try {
          isAccountListLoaded.set(false)
          GcloudAuthManager.getInstance().addAccount(project)
          refreshAccounts(isAccountListLoaded, input)
          val user = GcloudAuthManager.getInstance().getActiveUser()
          if (user != null) {
            input.setItem(user)
          }
        }
        catch (t: Throwable) {
          NotificationUtils.showExceptionMessage(project, t)
        }
        finally {
          isAccountListLoaded.set(true)
          SwingUtilities.invokeLater { updateCallback() }
        }
      }


      refreshAccounts(isAccountListLoaded, input)

      builder.addOkAction()
      builder.addCancelAction()
      builder.setTitle(GcloudMessagesBundle.message("account.select.dialog.title"))
      builder.setNorthPanel(
        panel {
          row(GcloudMessagesBundle.message("account.label")) {
            icon(AnimatedIcon.Default()).visibleIf(isAccountListLoaded.not())
            cell(input).visibleIf(isAccountListLoaded)
          }
          row {
            cell(addAccount)
          }
        }
      )
      // On OK the selected item is returned, or null if it is not a CloudSdkUser; Cancel returns
      // null.
      val isOk = builder.showAndGet()
      if (isOk) {
        input.selectedItem as? CloudSdkUser
      }
      else null
    }
  }


  fun showAndGetGoogleProject(project: Project?,
                              projects: Array<com.google.api.services.cloudresourcemanager.model.Project>): com.google.api.services.cloudresourcemanager.model.Project? {
    return invokeAndWaitSwing {
      val builder = DialogBuilder(project)
      val input: ComboBox<com.google.api.services.cloudresourcemanager.model.Project> = ComboBox(projects)

      input.apply {
        renderer = CustomListCellRenderer {
          val p = it as com.google.api.services.cloudresourcemanager.model.Project
          "${p.name}: ${p.projectId}"
        }

        // Preselects the first project, or nothing when the array is empty.
        selectedItem = projects.firstOrNull()
      }

      builder.addOkAction()
      builder.addCancelAction()
      builder.setTitle(GcloudMessagesBundle.message("project.select.dialog.title"))
      builder.setNorthPanel(
        UI.PanelFactory.panel(input).withLabel(GcloudMessagesBundle.message("project.label")).createPanel()
      )
      val isOk = builder.showAndGet()
      if (isOk) {
        input.selectedItem as? com.google.api.services.cloudresourcemanager.model.Project
      }
      else null
    }
  }


  /**
   * Every change to the flag or the combo box goes through invokeAndWaitSwing, so Swing state
   * changes only on the Swing thread.
   */
  private fun refreshAccounts(isAccountListLoaded: AtomicBooleanProperty, input: ComboBox<CloudSdkUser>) {
    executeNotOnEdt {
      try {
        invokeAndWaitSwing { isAccountListLoaded.set(false) }
        GcloudAuthManager.getInstance().refreshUserList()
        val newUsers = GcloudAuthManager.getInstance().getCachedUsers()
        val activeUser = GcloudAuthManager.getInstance().getActiveUser()
        // The combo box is rebuilt, on the Swing thread, only when the user list changed, and
        // otherwise its items stay as they are.
        invokeAndWaitSwing {
          if (newUsers != input.getItems()) {
            input.removeAllItems()
            for (user in newUsers) {
              input.addItem(user)
            }
          }

          // The active user is selected even when the items were kept.
          input.setItem(activeUser)
        }
      }
      catch (t: Throwable) {
        // On failure the box is emptied and the error is shown without a project.
        invokeAndWaitSwing {
          input.removeAllItems()
          NotificationUtils.showExceptionMessage(null, t)
        }
      }
      finally {
        // Runs after success and failure alike, so the spinner is hidden after every load.
        invokeAndWaitSwing { isAccountListLoaded.set(true) }
      }
    }
  }

  /**
   * Collects the current items by index, so they can be compared with the new user list.
   */
  private fun ComboBox<CloudSdkUser>.getItems() = (0 until itemCount).map { getItemAt(it) }
}
