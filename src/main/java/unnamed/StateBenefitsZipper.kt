/*
 * Pairs the state-benefit commands Result with the held StateBenefits Result in a
 * StateBenefitsDataModel; a null for either gives null, while failed Results are kept as they are.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.finalreturn.StateBenefits
import uk.co.norviria.pcitsabridge.data.finalreturn.StateBenefitsDataModel

internal class StateBenefitsZipper {
    suspend operator fun invoke(
        source: Result<StateBenefitCommands>?,
        held: Result<StateBenefits>?
    ): StateBenefitsDataModel? {
        if (source == null) return null
        if (held == null) return null
        return StateBenefitsDataModel(source, held)
    }
}
