// Stand-in for the IDE platform (host program, not available here): only the members this project calls.
package com.intellij.execution.configurations

class GeneralCommandLine(private val command: List<String>) {
  val commandLineString: String
    get() = command.joinToString(" ")

  fun createProcess(): Process = ProcessBuilder(command).start()
}
