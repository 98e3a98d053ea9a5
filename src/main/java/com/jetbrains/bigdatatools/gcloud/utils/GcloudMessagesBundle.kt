package com.jetbrains.bigdatatools.gcloud.utils

import org.jetbrains.annotations.NonNls

/**
 * The resource bundle base name, which resolves to messages/GcloudBundle.properties on the
 * classpath.
 */
@NonNls
private const val BUNDLE: String = "messages.GcloudBundle"
