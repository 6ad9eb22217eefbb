/*
 * Models an assist report: the ids it was made for, and its messages, each of which may carry an
 * action, links and a path.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/** A Self Assessment Assist report for a calculation (Self Assessment Assist API). */
@Serializable
data class HMRCAssist(
    val reportId: String = "",
    val nino: String = "",
    val calculationId: String = "",
    val taxYear: String = "",
    val correlationId: String = "",
    val messages: List<Message>? = null,
) {
    /**
     * Title and body default to empty text; the other fields stay null when not sent.
     */
    @Serializable
    data class Message(
        val title: String = "",
        val body: String = "",
        val action: String? = null,
        val links: List<Link>? = null,
        val path: String? = null,
    )

    @Serializable
    data class Link(val title: String = "", val url: String = "")
}
