package uk.co.norviria.pcitsabridge.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The tax authority's OAuth token response; a client-credentials grant carries no refresh token. */
@Serializable
data class HmrcTokenResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("expires_in") val expiresIn: Long = 0,
)
