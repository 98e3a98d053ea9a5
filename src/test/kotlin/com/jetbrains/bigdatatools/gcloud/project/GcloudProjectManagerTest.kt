package com.jetbrains.bigdatatools.gcloud.project

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.jetbrains.bigdatatools.gcloud.auth.GcloudAuthManager
import com.jetbrains.bigdatatools.gcloud.auth.GcloudSdkAuthWrapper
import com.jetbrains.bigdatatools.gcloud.sdk.model.ExtendedCredential
import com.jetbrains.bigdatatools.gcloud.startEndpoints
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** projects.list over more than one page of 300, with the account's credentials. */
class GcloudProjectManagerTest {
  @Test
  fun `lists every page, drops deleted and id-less projects, sorts by name`(@TempDir dir: File) {
    val projects = (0 until 620).map { """{"projectId": "p$it", "name": "Project ${999 - it}", "lifecycleState": "ACTIVE"}""" } +
                   """{"projectId": "gone", "name": "A", "lifecycleState": "DELETE_REQUESTED"}""" +
                   """{"name": "B", "lifecycleState": "ACTIVE"}""" + """{"projectId": "unnamed", "lifecycleState": "ACTIVE"}"""
    val file = File(dir, "projects.json").apply { writeText(projects.joinToString(",", "[", "]")) }
    val gcloud = GcloudSdkAuthWrapper()
    runCatching { gcloud.logout() }
    gcloud.login()
    startEndpoints(file).use {
      val listed = GcloudProjectManager.getInstance().listProjects(GcloudAuthManager.getInstance().getExtendedCredentials(null, false))
      assertEquals(621, listed.size)
      assertEquals(listOf("unnamed", "p619", "p618"), listed.take(3).map { it.projectId })
      assertEquals("", listed[0].name)
      assertEquals("p0", listed.last().projectId)

      val noToken = ExtendedCredential(GoogleCredential(), null, "", "", "", null)
      assertEquals(401, assertThrows<GoogleJsonResponseException> { GcloudProjectManager.getInstance().listProjects(noToken) }.statusCode)
    }
  }
}
