/*
 * Holds OAuth2 credential JSON; the snake_case keys map to constructor parameters through @Json,
 * and only the access token and token may be null.
 */
package com.jetbrains.bigdatatools.gcloud.sdk.model

import com.squareup.moshi.Json

internal data class CloudSdkOAuth2Credentials(@param:Json(name = "access_token") val accessToken: String?,
                                              @param:Json(name = "client_id") val clientId: String,
                                              @param:Json(name = "client_secret") val clientSecret: String,
                                              @param:Json(name = "refresh_token") val refreshToken: String, val token: String?)
