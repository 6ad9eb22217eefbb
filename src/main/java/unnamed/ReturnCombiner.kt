/*
 * Combines a fresh read of obligations with the business data fixed at construction and the
 * current foreign property list. It is a three-argument suspend function object, so it can be
 * passed wherever such a combiner is expected.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.BusinessData
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.NiReturnsState

/**
 * CombinedReturnFlow's combination: the obligations as last read, with the business data that the
 * flow was started for and the foreign properties as they stand now. The continuation is the
 * compiled form's and is not used.
 */
class ReturnCombiner(private val businessData: BusinessData, @Suppress("UNUSED_PARAMETER") continuation: Any?) :
    suspend (BusinessData, List<ForeignPropertyDetail>, NiReturnsState) -> NiReturnsState? {
    /**
     * The latest business data argument is ignored. The constructor's business data always
     * replaces it, and copy keeps every other field of obligations.
     */
    override suspend fun invoke(latest: BusinessData, properties: List<ForeignPropertyDetail>, obligations: NiReturnsState): NiReturnsState? =
        obligations.copy(businessData = businessData, foreignPropertyDetails = properties)
}
