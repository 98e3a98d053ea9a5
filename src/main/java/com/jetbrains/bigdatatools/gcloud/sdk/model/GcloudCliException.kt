/*
 * Turns a failed CLI run into an exception whose localized message, built once at construction,
 * includes the command, exit code, stderr and stdout.
 */
package com.jetbrains.bigdatatools.gcloud.sdk.model

import com.intellij.execution.process.ProcessOutput
import com.jetbrains.bigdatatools.gcloud.utils.GcloudMessagesBundle

class GcloudCliException(command: String, processOutput: ProcessOutput) : Exception() {
  override val message = GcloudMessagesBundle.getMessage("error.cli.exception", command, processOutput.exitCode,
                                                         processOutput.stderr, processOutput.stdout)
}
