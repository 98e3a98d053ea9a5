/*
 * Enumerates the connection auth modes, each with a stored id and a localized title.
 */
package com.jetbrains.bigdatatools.gcloud.auth

import com.jetbrains.bigdatatools.gcloud.utils.GcloudMessagesBundle
import org.jetbrains.annotations.Nls

enum class GcloudAuthType(val id: String, @Nls val title: String) {
  ACCOUNT("ACCOUNT", GcloudMessagesBundle.message("auth.type.account")),
  CREDENTIAL_FILE("CREDENTIAL_FILE", GcloudMessagesBundle.message("auth.type.file")),
  ANON("ANON", GcloudMessagesBundle.message("auth.type.anon"));

  companion object {
    fun findById(id: String?): GcloudAuthType {
      // A null or unknown id maps to CREDENTIAL_FILE.
      return entries.firstOrNull { it.id == id } ?: CREDENTIAL_FILE
    }
  }

}
