package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * The agent part of an agent account: its agent reference number and the selected client.
 */
@Serializable
data class AgentSettings(
    val asn: String,
    val clientName: String = "",
)
