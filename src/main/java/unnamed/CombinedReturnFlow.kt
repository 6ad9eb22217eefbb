/*
 * Streams NiReturnsState into a collector: one null when there is no business data, otherwise
 * states built from three view-model flows by a ReturnCombiner.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOf
import uk.co.norviria.pcitsabridge.data.BusinessData
import uk.co.norviria.pcitsabridge.data.NiReturnsState

class CombinedReturnFlow(private val viewModel: ForeignPropertyViewModel) {
    suspend operator fun invoke(flowCollector: FlowCollector<NiReturnsState?>, businessData: BusinessData?) {
        val combinedFlow: Flow<NiReturnsState?> = if (businessData == null) {
            flowOf(null)
        } else {
            // combine emits only after every source has produced a value, then again on each later
            // emission using the others' latest values; nulls from return details and obligations
            // are dropped first.
            combine(
                viewModel.returnDetailsFlow.filterNotNull(),
                viewModel.propertyDetailsState,
                viewModel.obligationsState.filterNotNull(),
                ReturnCombiner(businessData, null)
            )
        }

        flowCollector.emitAll(combinedFlow)
    }

}
