/*
 * Compares the spreadsheet's state benefit commands with the benefits the authority holds, and
 * sorts them into named actions for an update. A command is paired with the held benefit whose
 * type name matches and whose start date is the same. commandsByAction runs the date, amount and
 * ignore checks once and caches the result, and logicError and matchesSource read that one map. A
 * failed input leaves its side empty and is reported through loadError or hmrcFetchError.
 */
package uk.co.norviria.pcitsabridge.data.finalreturn

import kotlinx.serialization.Serializable
import unnamed.StateBenefitCommands
import unnamed.namesMatch

/**
 * The state benefits tab's model: the spreadsheet's amendments beside the benefits that the
 * authority holds for the tax year. A command stands for the benefit of its type and start date.
 * [commandsByAction] sorts them by what an update does: "Add" (a command without a benefit),
 * "Delete" (a customer-added benefit without a command), "DeleteAmount" (a customer-added
 * benefit whose command gives no amount), "Ignore", "Unignore", "Update" (new dates or amounts)
 * and "Unaltered".
 */
class StateBenefitsDataModel(
    private val amendments: Result<StateBenefitCommands>,
    private val benefits: Result<StateBenefits>,
) {
    /**
     * The message of the spreadsheet load's failure, or null when it loaded.
     */
    val loadError: String? get() = amendments.exceptionOrNull()?.message
    /**
     * The message of the authority fetch's failure, or null when it succeeded.
     */
    val hmrcFetchError: String? get() = benefits.exceptionOrNull()?.message

    /**
     * Empty when the load failed.
     */
    private val commands: List<StateBenefitCommands.StateBenefitCommand> get() = amendments.getOrNull()?.commands.orEmpty()
    /**
     * Holds only the authority's own group, used to tell its benefits from customer-added ones.
     */
    private val hmrcHeld: List<StateBenefit> get() = benefits.getOrNull()?.stateBenefits?.all().orEmpty()
    /**
     * Holds both groups, the authority's first, so benefitOf prefers an authority-held benefit
     * when both match.
     */
    private val held: List<StateBenefit> get() = benefits.getOrNull()?.allBenefits().orEmpty()

    /** Whether the authority itself holds the benefit (as against one the customer added); null when it holds none such. */
    fun isHmrcBenefit(benefit: StateBenefit?): Boolean? = benefit?.let { b -> hmrcHeld.any { it.benefitId == b.benefitId } }

    /**
     * Type names are compared with namesMatch, while start dates must be equal strings. A command
     * without a type is compared as an empty name.
     */
    private fun benefitOf(command: StateBenefitCommands.StateBenefitCommand): StateBenefit? = held.firstOrNull {
        namesMatch(it.benefitType, command.stateBenefitType ?: "") && it.startDate == command.startDate
    }

    /** New dates for the benefit. */
    fun datesChange(command: StateBenefitCommands.StateBenefitCommand, benefit: StateBenefit): Boolean =
        (command.amendedStartDate != null && command.amendedStartDate != benefit.startDate) || command.endDate != benefit.endDate

    /** A new amount or tax paid for the benefit. */
    fun amountsChange(command: StateBenefitCommands.StateBenefitCommand, benefit: StateBenefit): Boolean =
        command.amount != null && (command.amount != benefit.amount || command.taxPaid != benefit.taxPaid)

    /**
     * Built once, on first use. A command with no matching benefit means Add; otherwise Update
     * wins over DeleteAmount, and Ignore or Unignore can be added beside either. Held benefits
     * that no command names end up Unaltered when they are the authority's own and Delete when
     * customer-added.
     */
    val commandsByAction: Map<String, List<Pair<StateBenefitCommands.StateBenefitCommand?, StateBenefit?>>> by lazy {
        val actions = linkedMapOf<String, MutableList<Pair<StateBenefitCommands.StateBenefitCommand?, StateBenefit?>>>()
        fun add(action: String, command: StateBenefitCommands.StateBenefitCommand?, benefit: StateBenefit?) =
            actions.getOrPut(action) { mutableListOf() }.add(command to benefit)
        // Ids of held benefits that some command matched, so the final pass does not list them
        // again.
        val commanded = mutableSetOf<String>()
        for (command in commands) {
            val benefit = benefitOf(command)
            if (benefit == null) {
                add("Add", command, null)
                continue
            }
            commanded += benefit.benefitId
            // DeleteAmount applies only to customer-added benefits; the authority's amounts are
            // never deleted here.
            val customerAdded = isHmrcBenefit(benefit) != true
            var altered = false
            // Example: a command with amount 100 and no tax paid, against a benefit with amount
            // 100 and tax paid 10, counts as an amount change because taxPaid is compared too.
            if (datesChange(command, benefit) || amountsChange(command, benefit)) { add("Update", command, benefit); altered = true }
            else if (customerAdded && command.amount == null && benefit.amount != null) { add("DeleteAmount", command, benefit); altered = true }
            // A null ignore leaves the state alone. True against no dateIgnored gives Ignore;
            // false against one gives Unignore.
            if (command.ignore != null && command.ignore != (benefit.dateIgnored != null)) {
                add(if (command.ignore == true) "Ignore" else "Unignore", command, benefit); altered = true
            }
            // The altered flag records whether any action above was taken for this command.
            if (!altered) add("Unaltered", command, benefit)
        }
        held.filter { it.benefitId !in commanded }.forEach { add(if (isHmrcBenefit(it) == true) "Unaltered" else "Delete", null, it) }
        actions
    }

    /** An amendment the authority does not take: it holds its own benefits' dates and amounts. */
    val logicError: String?
        get() = (commandsByAction["Update"].orEmpty() + commandsByAction["DeleteAmount"].orEmpty())
            .firstOrNull { isHmrcBenefit(it.second) == true }
            ?.let { "${it.second?.benefitType} started ${it.second?.startDate} is held by HMRC: it can only be ignored or unignored" }

    /**
     * True only when both inputs loaded, there is no logic error and every entry is Unaltered; an
     * empty map passes the all() check.
     */
    val matchesSource: Boolean
        get() = amendments.isSuccess && benefits.isSuccess && logicError == null && commandsByAction.keys.all { it == "Unaltered" }

    /**
     * True when there are no commands and nothing is held, which is also the case when both inputs
     * failed.
     */
    val noneDeclared: Boolean get() = commands.isEmpty() && held.isEmpty()

    /**
     * benefitTypeOf maps spreadsheet names onto the authority's names in BENEFIT_TYPES; a name
     * that matches none is returned unchanged.
     */
    companion object {
        /** The benefit types that the authority lists benefits under. */
        private val BENEFIT_TYPES = listOf("incapacityBenefit", "statePension", "statePensionLumpSum", "employmentSupportAllowance",
            "jobSeekersAllowance", "bereavementAllowance", "otherStateBenefits")

        /** The authority's name for a benefit type as the spreadsheet writes it ("State Pension" is "statePension"). */
        fun benefitTypeOf(name: String): String = BENEFIT_TYPES.firstOrNull { namesMatch(it, name) } ?: name
    }

    /** "Add a Custom State Benefit". */
    @Serializable
    data class CreateStateBenefit(val benefitType: String, val startDate: String, val endDate: String? = null)

    /** "Amend a Custom State Benefit". */
    @Serializable
    data class AmendStateBenefitDate(val startDate: String, val endDate: String? = null)

    /** "Amend State Benefit Amounts". */
    @Serializable
    data class AmendStateBenefitAmount(val amount: Double, val taxPaid: Double? = null)
}
