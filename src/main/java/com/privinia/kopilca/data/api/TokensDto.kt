/*
 * Serializable token pair that login and refresh return, with the signed-in user.
 */
package com.privinia.kopilca.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TokensDto(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    val user: UserDto = UserDto(),
)
