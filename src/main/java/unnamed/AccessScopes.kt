package unnamed

import kotlin.Result
import kotlin.coroutines.cancellation.CancellationException
import kotlin.text.isNotBlank

/**
 * Determines which HMRC OAuth scopes are needed for `account`
 * based on its agent flag and populated identifiers.
 */
fun scopesFor(account: ActiveAccount): Set<HmrcScope> = buildSet {
    if (account.isAgent) add(HmrcScope.AGENT)
    // An agent with an agentRef gets ITSA and VAT even when nino and vrn are blank.
    if (account.nino.isNotBlank() ||
        (account.isAgent && account.agentRef != null)
    ) add(HmrcScope.ITSA)
    if (account.vrn.isNotBlank() ||
        (account.isAgent && account.agentRef != null)
    ) add(HmrcScope.VAT)
}

/**
 * Re-throws [CancellationException] instead of capturing it in a
 * Result, preserving coroutine structured-concurrency semantics.
 * Any other result is returned unchanged.
 */
fun <T> getOrRethrow(result: Result<T>): Result<T> {
    // Cancellation must propagate; every other failure stays inside the Result.
    result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    return result
}
