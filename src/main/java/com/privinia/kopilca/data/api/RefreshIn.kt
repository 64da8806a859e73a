/*
 * Request body that sends the refresh token under the JSON key refresh_token.
 */
package com.privinia.kopilca.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class RefreshIn(
    @SerialName("refresh_token") val refreshToken: String,
)
