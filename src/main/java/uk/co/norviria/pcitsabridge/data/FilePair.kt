package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * A data source file and the encrypted password that opens it (empty when it has none).
 */
@Serializable
data class FilePair(val fileName: String, val encPassword: String = "")
