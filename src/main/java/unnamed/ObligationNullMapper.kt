package unnamed

import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations

// Maps every obligation to null, i.e. no explicit value.
object ObligationNullMapper : (FinalDeclarationObligations.Obligation) -> Nothing? {
    /**
     * The item is never read, so every obligation yields the same null.
     */
    override fun invoke(item: FinalDeclarationObligations.Obligation): Nothing? = null
}
