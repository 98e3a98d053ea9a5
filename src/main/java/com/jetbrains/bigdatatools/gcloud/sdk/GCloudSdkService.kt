/*
 * Finds the gcloud executable, caches its path, and runs gcloud commands as child processes that
 * return their stdout. The path is resolved on first use: the library's detection is tried first,
 * then the managed SDK. validateSdk runs the version command, parses its JSON with
 * CloudSdkVersionInfo and checks the result against the minimum. Install and update drive the
 * managed SDK and report progress to an IDE indicator.
 */
package com.jetbrains.bigdatatools.gcloud.sdk

import com.google.cloud.tools.appengine.operations.CloudSdk
import com.google.cloud.tools.appengine.operations.cloudsdk.CloudSdkNotFoundException
import com.google.cloud.tools.appengine.operations.cloudsdk.CloudSdkOutOfDateException
import com.google.cloud.tools.appengine.operations.cloudsdk.internal.args.GcloudArgs
import com.google.cloud.tools.appengine.operations.cloudsdk.serialization.CloudSdkVersion
import com.google.cloud.tools.managedcloudsdk.ManagedCloudSdk
import com.intellij.bigdatatools.coreUi.connection.exception.BdtConfigurationException
import com.intellij.bigdatatools.coreUi.serializer.BdtJson
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.bigdatatools.gcloud.sdk.model.CloudSdkVersionInfo
import com.jetbrains.bigdatatools.gcloud.sdk.model.GCloudSdkInstallerConsoleListener
import com.jetbrains.bigdatatools.gcloud.sdk.model.GCloudSdkProgressListener
import com.jetbrains.bigdatatools.gcloud.sdk.model.GcloudCliException
import com.jetbrains.bigdatatools.gcloud.utils.GcloudMessagesBundle
import java.nio.file.Path

@Service
class GCloudSdkService : Disposable {
  override fun dispose() {}

  /**
   * Filled on the first successful getSdkPath call; if loading throws, it stays null and the next
   * call searches again.
   */
  private var sdkPath: Path? = null

  fun getSdkPath(): Path? {
    if (sdkPath == null)
      sdkPath = loadSdkPath()
    return sdkPath
  }

  /**
   * getSdkPath either returns a path or throws, so the assertion does not trip; this absolute path
   * becomes argv[0] of every command.
   */
  fun getCloudSdkPath(): String = getSdkPath()!!.toFile().absolutePath

  fun validateSdk() {
    // Rejects any version below REQUIRED_SDK_VERSION; an SDK of exactly that version passes.
    if (getVersion() < REQUIRED_SDK_VERSION)
      throw CloudSdkOutOfDateException(REQUIRED_SDK_VERSION)
  }

  /**
   * Runs the version command with JSON output and reads the "Google Cloud SDK" entry; if that
   * entry is missing, a configuration error naming the executable path is thrown.
   */
  private fun getVersion(): CloudSdkVersion {
    val json = executeCommand(listOf("version"))
    val versionInfo = BdtJson.fromJsonToClass(json, CloudSdkVersionInfo::class.java)
    return versionInfo.getSdkVersion()
           ?: throw BdtConfigurationException(GcloudMessagesBundle.message("login.cloud.sdk.required.error.message", getCloudSdkPath()))
  }

  /**
   * Waits up to 15000 ms for the process; a non-zero exit code raises GcloudCliException with the
   * command string and captured output, otherwise stdout is returned unparsed.
   */
  @RequiresBackgroundThread
  fun executeCommand(commandArgs: List<String>, addJsonFormat: Boolean = true): String {
    val commandLine = createCommandLine(commandArgs, addJsonFormat)
    val processOutput = CapturingProcessHandler(commandLine).runProcess(15000)
    if (processOutput.exitCode != 0)
      throw GcloudCliException(commandLine.commandLineString, processOutput)

    return processOutput.stdout
  }

  /**
   * The argv is the executable path, then the caller's arguments, then the JSON format flag when
   * addJsonFormat is set; for ["version"] the tool receives version followed by that flag.
   */
  private fun createCommandLine(commandArgs: List<String>, addJsonFormat: Boolean = true): GeneralCommandLine {
    val cloudSdkPath = getCloudSdkPath()
    val formatArgs = if (addJsonFormat) GcloudArgs.get("format", "json") else emptyList()
    return GeneralCommandLine(listOf(cloudSdkPath) + commandArgs + formatArgs)
  }

  /**
   * A gcloud found by the library's detection wins over the managed install; if neither yields a
   * path, the not-found error is thrown.
   */
  private fun loadSdkPath(): Path {
    return detectCloudSdkPath()
           ?: detectManagedSdkPath()
           ?: throw CloudSdkNotFoundException(GcloudMessagesBundle.message("error.sdk.not.found"))
  }

  /**
   * A detection failure becomes null so that the managed SDK is tried next.
   */
  private fun detectCloudSdkPath(): Path? {
    return try {
      CloudSdk.Builder().build().gCloudPath
    }
    catch (t: CloudSdkNotFoundException) {
      null
    }
  }

  private fun detectManagedSdkPath(): Path? {
    val operations = ManagedCloudSdk.newManagedSdk()
    return if (operations.isInstalled()) operations.gcloudPath else null
  }

  /**
   * Install and update report through the given indicator; neither touches sdkPath, so an already
   * cached path stays the same.
   */
  fun installSdk(progressIndicator: ProgressIndicator): Path =
    ManagedCloudSdk.newManagedSdk().newInstaller().install(GCloudSdkProgressListener(progressIndicator),
                                                           GCloudSdkInstallerConsoleListener(progressIndicator))

  fun updateSdk(progressIndicator: ProgressIndicator): Unit =
    ManagedCloudSdk.newManagedSdk().newUpdater().update(GCloudSdkProgressListener(progressIndicator),
                                                        GCloudSdkInstallerConsoleListener(progressIndicator))

  companion object {
    // validateSdk accepts this version and anything newer.
    val REQUIRED_SDK_VERSION = CloudSdkVersion("279.0.0")

    fun getInstance() = service<GCloudSdkService>()
  }
}
