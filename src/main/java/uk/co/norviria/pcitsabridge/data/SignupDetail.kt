package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * A client's signup to one service: what an agent invitation for it carries, the client info the
 * invitation returned, and whether the agent has authority for it.
 */
@Serializable
data class SignupDetail(
    val clientType: String = "",
    val clientIdType: String = "",
    val knownFact: String = "",
    val agentType: String = "",
    val mtdClientInfo: String = "",
    val hasAuthority: Boolean = false,
)
