package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An agent's request for a client's authorisation (Agent Authorisation API), also its relationship check. */
@Serializable
data class AgentInvitationPayload(
    @SerialName("service") val services: List<String>,
    @SerialName("clientType") val client_type: String,
    @SerialName("clientIdType") val client_id_type: String,
    @SerialName("clientId") val client_id: String,
    @SerialName("knownFact") val known_fact: String,
    @SerialName("agentType") val agent_type: String? = null,
)
