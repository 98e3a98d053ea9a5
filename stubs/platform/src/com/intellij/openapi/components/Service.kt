// Stand-in for the IDE platform (host program, not available here): only the members this project calls.
package com.intellij.openapi.components

@Target(AnnotationTarget.CLASS)
annotation class Service

private val services = HashMap<Class<*>, Any>()

/** One instance per class, made on first use with the class's no-argument constructor. */
fun <T : Any> serviceOf(c: Class<T>): T = synchronized(services) {
  c.cast(services.getOrPut(c) { c.getDeclaredConstructor().newInstance() })
}

inline fun <reified T : Any> service(): T = serviceOf(T::class.java)
