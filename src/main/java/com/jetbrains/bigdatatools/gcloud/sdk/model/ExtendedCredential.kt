/*
 * Bundles an OAuth Credential with token and client fields; Moshi's @Json names map those fields
 * to snake_case JSON keys such as access_token.
 */
package com.jetbrains.bigdatatools.gcloud.sdk.model

import com.google.api.client.auth.oauth2.Credential
import com.squareup.moshi.Json

/**
 * Only accessToken and token may be null; the client and refresh fields are required.
 */
data class ExtendedCredential(val credential: Credential,
                              @Json(name = "access_token") val accessToken: String?,

                              @Json(name = "client_id") val clientId: String,

                              @Json(name = "client_secret") val clientSecret: String,
                              @Json(name = "refresh_token") val refreshToken: String,
                              val token: String?)
