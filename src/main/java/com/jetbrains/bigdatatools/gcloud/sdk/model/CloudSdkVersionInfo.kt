/*
 * Maps the JSON from the version command, where each key is a component name and each value is its
 * version string; only the SDK entry is converted.
 */
package com.jetbrains.bigdatatools.gcloud.sdk.model

import com.google.cloud.tools.appengine.operations.cloudsdk.serialization.CloudSdkVersion
import com.squareup.moshi.Json

internal data class CloudSdkVersionInfo(@Json(name = "Google Cloud SDK") val googleCloudSdk: String?,
                                        val core: String?,
                                        val gsutil: String?,
                                        val alpha: String?,
                                        val beta: String?,
                                        val minikube: String?,
                                        val kubectl: String?,
                                        val skaffold: String?,
                                        @param:Json(name = "app-engine-java") val appEngineJava: String?) {
  /**
   * Strips one leading "v", so "v280.0.0" and "280.0.0" both give 280.0.0; a missing entry gives
   * null, which getVersion turns into an error.
   */
  fun getSdkVersion(): CloudSdkVersion? = googleCloudSdk?.removePrefix("v")?.let {
    CloudSdkVersion(it)
  }
}
