package unnamed

import uk.co.norviria.pcitsabridge.data.finalreturn.StateBenefits
import uk.co.norviria.pcitsabridge.data.finalreturn.StateBenefitsDataModel

internal class StateBenefitsZipper {
    suspend operator fun invoke(
        amendmentHolder: Result<StateBenefitCommands>?,
        sb: Result<StateBenefits>?
    ): StateBenefitsDataModel? {
        // Builds only when both are present; a failed Result still counts as present.
        if (amendmentHolder == null) return null
        if (sb == null) return null
        return StateBenefitsDataModel(amendmentHolder, sb)
    }
}
