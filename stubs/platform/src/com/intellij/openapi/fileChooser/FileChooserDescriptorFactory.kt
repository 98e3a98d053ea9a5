// Stand-in for the IDE platform (host program, not available here): only the members this project calls.
package com.intellij.openapi.fileChooser

class FileChooserDescriptor(val extension: String) {
  var title: String? = null
    private set

  fun withTitle(title: String) = apply { this.title = title }
}

object FileChooserDescriptorFactory {
  fun createSingleFileDescriptor(extension: String) = FileChooserDescriptor(extension)
}
