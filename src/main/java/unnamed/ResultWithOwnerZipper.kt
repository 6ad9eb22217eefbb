/*
 * Builds an AccountDataModel from the pension Result and owner, or null if either is null;
 * failures still pass.
 */
package unnamed

internal class ResultWithOwnerZipper {
    suspend operator fun invoke(source: Result<PensionRecord>?, held: ReturnOwner?): AccountDataModel? {
        if (source == null) return null
        if (held == null) return null
        return AccountDataModel(source, held)
    }
}
