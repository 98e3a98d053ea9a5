/*
 * Lists the Google Cloud projects a credential can see, through the Cloud Resource Manager API, as
 * an application service. Each call builds a new client on the shared transport and JSON factory.
 * It then fetches pages of 300 until `nextPageToken` is empty and gathers them into one list.
 * Finally it drops some entries, fills missing names and sorts.
 */
package com.jetbrains.bigdatatools.gcloud.project

import com.google.api.client.http.HttpTransport
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.JsonFactory
import com.google.api.client.json.jackson.JacksonFactory
import com.google.api.services.cloudresourcemanager.CloudResourceManager
import com.google.api.services.cloudresourcemanager.model.Project
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.bigdatatools.gcloud.sdk.model.ExtendedCredential
import java.util.Locale

@Service
class GcloudProjectManager {
  private val httpTransport: HttpTransport = NetHttpTransport()
  private val jsonFactory: JsonFactory = JacksonFactory()

  fun listProjects(credential: ExtendedCredential): List<Project> {
    val cloudResourceManagerClient =
      CloudResourceManager.Builder(httpTransport, jsonFactory, credential.credential).setApplicationName("BDT").build()

    var response = cloudResourceManagerClient.projects().list().setPageSize(300).execute()

    // If the first page has no project list, the result is empty without fetching further pages.
    if (response?.projects == null)
      return emptyList()

    // This is the first page's own list, so later pages are appended to it in place.
    val list = response.projects

    while (!response.nextPageToken.isNullOrEmpty()) {
      response = cloudResourceManagerClient.projects().list().setPageToken(response.nextPageToken).setPageSize(300).execute()
      list.addAll(response.projects.orEmpty())
    }

    // Drops projects pending deletion or lacking an id. It replaces a null name with "" so the
    // lowercase sort cannot fail, and puts "alpha" before "Beta".
    return list.filter { it.lifecycleState != "DELETE_REQUESTED" && !it.projectId.isNullOrEmpty() }
      .map { it.apply { name = name ?: "" } }
      .sortedBy { it.name.lowercase(Locale.getDefault()) }
  }

  companion object {
    fun getInstance(): GcloudProjectManager = service<GcloudProjectManager>()
  }
}
