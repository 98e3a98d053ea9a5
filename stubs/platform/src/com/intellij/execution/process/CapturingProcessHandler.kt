// Stand-in for the IDE platform (host program, not available here): only the members this project calls.
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class ProcessOutput(val stdout: String, val stderr: String, val exitCode: Int, val isTimeout: Boolean = false)

class CapturingProcessHandler(private val commandLine: GeneralCommandLine) {
  /** Runs the process to its end, or kills it after timeoutMs (exit code -1). */
  fun runProcess(timeoutMs: Int): ProcessOutput {
    val process = commandLine.createProcess()
    process.outputStream.close()
    val stdout = CompletableFuture.supplyAsync { process.inputStream.bufferedReader().readText() }
    val stderr = CompletableFuture.supplyAsync { process.errorStream.bufferedReader().readText() }
    val finished = process.waitFor(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
    if (!finished) process.destroyForcibly().waitFor()
    return ProcessOutput(stdout.get(), stderr.get(), if (finished) process.exitValue() else -1, !finished)
  }
}
