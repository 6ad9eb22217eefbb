package unnamed

/** A quarterly update waiting to be sent: the business and the period it is for. */
data class PendingSubmission(val businessId: String, val periodKey: String)
