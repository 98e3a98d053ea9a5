// Stand-in for the shared connection-settings library (not available here): a small working replacement.
package com.intellij.bigdatatools.coreUi.settings

import com.intellij.bigdatatools.coreUi.connection.ProxyEnableType
import com.intellij.bigdatatools.coreUi.fields.ComboBoxField
import com.intellij.bigdatatools.coreUi.fields.WrappedValueComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer

data class ModificationKey(val label: String)

object CommonSettingsKeys {
  val NAME_KEY = ModificationKey("Name:")
  val PROXY_ENABLE_TYPE_KEY = ModificationKey("Proxy:")
  val PROXY_TYPE_KEY = ModificationKey("Proxy type:")
  val ENABLE_PROXY_AUTH_KEY = ModificationKey("Proxy authentication:")
  val PROXY_HOST_KEY = ModificationKey("Proxy host:")
  val PROXY_PORT_KEY = ModificationKey("Proxy port:")
  val PROXY_LOGIN_KEY = ModificationKey("Proxy login:")
  val PROXY_PASSWORD_KEY = ModificationKey("Proxy password:")
}

/** The validator runs on every edit of the field, until the disposable is disposed, and its message is shown. */
fun <F : WrappedValueComponent<*, V>, V> F.withValidator(disposable: Disposable, validator: (V) -> String?): F = apply {
  var active = true
  Disposer.register(disposable) { active = false }
  addValidator { if (active) validator(value) else null }
}

fun <F : WrappedValueComponent<*, String>> F.withNotEmptyValidator(disposable: Disposable, message: String): F =
  withValidator(disposable) { if (it.isBlank()) message else null }

fun <F : WrappedValueComponent<*, String>> F.withPortValidator(disposable: Disposable): F =
  withValidator(disposable) { if (it.trim().toIntOrNull() in 0..65535) null else "Port must be a number from 0 to 65535" }

/** A custom proxy needs a host; the check runs again when the proxy choice changes. */
fun <F : WrappedValueComponent<*, String>> F.withProxyHostValidator(disposable: Disposable, proxyEnable: ComboBoxField<*, ProxyEnableType>): F =
  withValidator(disposable) { if (proxyEnable.value == ProxyEnableType.CUSTOM && it.isBlank()) "Proxy host must not be empty" else null }
    .also { proxyEnable.component.addItemListener { validate() } }
