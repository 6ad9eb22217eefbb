/*
 * Bundles one business's key data, summary and detail into a single value; the detail stays
 * private.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.KeyData

data class SelectedBusinessData (
    val keyData: KeyData,
    val summary: BusinessSummary,
    private val detail: BusinessDetail
)
