// Stand-in for the IDE platform (host program, not available here): only the members this project calls.
package com.intellij.credentialStore

data class Credentials(val userName: String?, val password: String? = null)
