// Stand-in for the shared connection-settings library (not available here): a small working replacement.
package com.intellij.bigdatatools.coreUi.rfs.exception

class RfsAuthRequiredError(cause: Throwable? = null) : Exception("Authentication required", cause)
