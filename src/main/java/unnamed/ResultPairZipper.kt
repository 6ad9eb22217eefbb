package unnamed

internal class ResultPairZipper {
    /**
     * Null unless both are present; failures pass through inside the model.
     */
    suspend operator fun invoke(one: Result<ClaimsRecord>?, two: Result<ClaimsRecord>?): ClaimsDataModel? {
        if (one == null) return null
        if (two == null) return null
        return ClaimsDataModel(one, two)
    }
}
