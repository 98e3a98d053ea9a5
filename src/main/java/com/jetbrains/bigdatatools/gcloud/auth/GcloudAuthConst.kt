/*
 * Defines shared string keys, each equal to its own constant name.
 */
package com.jetbrains.bigdatatools.gcloud.auth

object GcloudAuthConst {
  const val PROJECT_ID = "PROJECT_ID"
  const val AUTH_TYPE = "AUTH_TYPE"
  const val JSON_LOCATION = "JSON_LOCATION"
}
