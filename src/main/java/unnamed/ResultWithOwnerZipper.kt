package unnamed

internal class ResultWithOwnerZipper {
    /**
     * Null if either is missing; a failed Result still passes through.
     */
    suspend operator fun invoke(result: Result<PensionRecord>?, owner: ReturnOwner?): AccountDataModel? {
        if (result == null) return null
        if (owner == null) return null
        return AccountDataModel(result, owner)
    }
}
