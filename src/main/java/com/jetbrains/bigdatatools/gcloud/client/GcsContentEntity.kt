/*
 * Apache request body that streams a Google StreamingContent once, directly to the connection.
 */
package com.jetbrains.bigdatatools.gcloud.client

import com.google.api.client.util.StreamingContent
import java.io.InputStream
import java.io.OutputStream
import org.apache.http.entity.AbstractHttpEntity

class GcsContentEntity(private val contentLength: Long, private val streamingContent: StreamingContent) : AbstractHttpEntity() {
  override fun getContent(): InputStream {
    // The body can only be written through writeTo and can never be read as a stream.
    throw UnsupportedOperationException()
  }

  override fun getContentLength(): Long {
    return contentLength
  }

  override fun isRepeatable(): Boolean {
    return false
  }

  override fun isStreaming(): Boolean {
    return true
  }

  override fun writeTo(out: OutputStream) {
    // A declared length of zero writes nothing, while the unknown length -1 still writes.
    if (contentLength != 0L)
      streamingContent.writeTo(out)
  }
}
