/*
 * Carries a nino, a unique business name, its business summary and the return detail together as
 * one value.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.IEReturnDetail

data class IEReturnProcessData(
    val nino: String,
    val uniqueBusinessName: String,
    val businessSummary: BusinessSummary,
    val ieReturn: IEReturnDetail,
)
