// Stand-in for the shared connection-settings library (not available here): a small working replacement.
package com.intellij.bigdatatools.coreUi.serializer

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

object BdtJson {
  private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

  fun <T> fromJsonToClass(json: String, c: Class<T>): T = moshi.adapter(c).fromJson(json)!!

  fun <T> fromJsonArray(json: String, c: Class<T>): List<T> =
    moshi.adapter<List<T>>(Types.newParameterizedType(List::class.java, c)).fromJson(json)!!
}
