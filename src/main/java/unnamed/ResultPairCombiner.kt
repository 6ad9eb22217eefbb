package unnamed

/**
 * When built, the first argument fills the data side and the second the HMRC side.
 */
internal class ResultPairCombiner {
    /** Null unless both results are present; the results are passed on as they are, failures included. */
    @Suppress("unused")
    suspend fun invokeTyped(source: Result<CharitableGivingStruct>?, held: Result<CharitableGivingStruct>?): CharitableGivingResult? = if (source == null || held == null) null else CharitableGivingResult(
        dataCharitableGivingRes = source,
        hmrcCharitableGivingRes = held,
    )
}
