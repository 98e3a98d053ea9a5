/*
 * Account entry whose isActive check matches the status "ACTIVE" exactly, with case counted.
 */
package com.jetbrains.bigdatatools.gcloud.sdk.model

data class CloudSdkUser(val account: String, val status: String) {
  fun isActive() = status == ACTIVE_STATUS

  companion object {
    private const val ACTIVE_STATUS = "ACTIVE"
  }
}
