package unnamed

/**
 * When built, the first argument fills the data side and the second the HMRC side.
 */
internal class ResultPairCombiner {
    /** Null unless both results are present; the results are passed on as they are, failures included. */
    @Suppress("unused")
    suspend fun invokeTyped(netResult: Result<CharitableGivingStruct>?, fysetWithoutP106: Result<CharitableGivingStruct>?): CharitableGivingResult? = if (netResult == null || fysetWithoutP106 == null) null else CharitableGivingResult(
        dataCharitableGivingRes = netResult,
        hmrcCharitableGivingRes = fysetWithoutP106,
    )
}
