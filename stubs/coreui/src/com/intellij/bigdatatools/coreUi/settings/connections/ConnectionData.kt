// Stand-in for the shared connection-settings library (not available here): a small working replacement.
package com.intellij.bigdatatools.coreUi.settings.connections

import com.intellij.credentialStore.Credentials
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

data class CredentialId(val id: String)

interface ConnectionData {
  var name: String

  fun copyFrom(c2: ConnectionData): ConnectionData

  fun credentialIds(): List<CredentialId>

  fun getCredentials(id: CredentialId): Credentials?

  fun setCredentials(id: CredentialId, credentials: Credentials?)
}

/** Credentials live in an in-memory store keyed by this connection's own id, so copyFrom leaves them out. */
open class ConnectionDataImpl(override var name: String) : ConnectionData {
  private val innerId = UUID.randomUUID().toString()

  override fun copyFrom(c2: ConnectionData): ConnectionData = apply { name = c2.name }

  override fun credentialIds(): List<CredentialId> = emptyList()

  private fun key(id: CredentialId) = "$innerId/${id.id}"

  override fun getCredentials(id: CredentialId): Credentials? = store[key(id)]

  override fun setCredentials(id: CredentialId, credentials: Credentials?) {
    if (credentials == null) store.remove(key(id)) else store[key(id)] = credentials
  }

  companion object {
    private val store = ConcurrentHashMap<String, Credentials>()
  }
}
