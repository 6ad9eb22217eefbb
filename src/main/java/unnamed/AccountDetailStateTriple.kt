/*
 * Bundles an account, a business detail and a returns state into a Triple, in the order they are
 * passed.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.NiReturnsState

/**
 * Bundles the three inputs in argument order; the trailing Unit is ignored.
 */
internal class AccountDetailStateTriple {
    /**
     * Returns the three arguments in order; the Unit argument plays no part.
     */
    @Suppress("unused")
    suspend fun invokeTyped(
        account: ActiveAccount,
        detail: BusinessDetail,
        state: NiReturnsState,
        @Suppress("unused") value: Unit
    ): Triple<ActiveAccount, BusinessDetail, NiReturnsState> = Triple(account, detail, state)
}
