// Stand-in for the shared connection-settings library (not available here): a small working replacement.
package com.intellij.bigdatatools.coreUi.connection.exception

class BdtConfigurationException(message: String) : Exception(message)
