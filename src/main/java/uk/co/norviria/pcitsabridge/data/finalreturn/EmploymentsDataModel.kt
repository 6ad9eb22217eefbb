/*
 * Compares the spreadsheet's employment amendments with the employments the authority holds, and
 * sorts each pair into named actions that an update carries out. Both inputs arrive as Result
 * values, so a failed load or fetch leaves its side empty and is reported through getLoadError or
 * getRequestError. The per-part checks (own details, financial details, student loan benefits,
 * directorship) decide which actions an amended employment gets. actionsByKind runs these checks
 * once, lazily, and getEmploymentsMap, getLogicError and hasDataMatch all read that same map.
 * Non-PAYE tips and other employment income are compared on their own and only feed hasDataMatch.
 */
package uk.co.norviria.pcitsabridge.data.finalreturn

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import uk.co.norviria.pcitsabridge.data.source.DataStruct
import unnamed.EmploymentAndDetails
import unnamed.hmrcStruct

/**
 * The employments tab's model: the spreadsheet's employment amendments beside the employments
 * that the authority holds for the tax year. An amendment stands for the employment that
 * [EmploymentIncomeDS.Amendment.matches] finds. [getEmploymentsMap] sorts them by what an update
 * does: "Add", "Delete" (a customer-added employment without an amendment), "DeleteAmount" (its
 * financial details, where the amendment gives none), "Ignore", "Unignore", "Update" (the
 * employment's own details), "UpdateFinancialDetails", "UpdateStudentLoanBiK",
 * "UpdateDirectorshipAndDividendInfo" and "Unaltered".
 */
class EmploymentsDataModel(private val income: Result<EmploymentIncomeDS>, private val employments: Result<EmploymentAndDetails>) {
    /**
     * The message of the spreadsheet load's failure, or null when it loaded.
     */
    fun getLoadError(): String? = income.exceptionOrNull()?.message
    /**
     * The message of the authority fetch's failure, or null when it succeeded.
     */
    fun getRequestError(): String? = employments.exceptionOrNull()?.message

    /**
     * Recomputed on each read; empty when the load failed or gave no amendments.
     */
    private val amendments: List<EmploymentIncomeDS.Amendment> get() = income.getOrNull()?.getAmendments().orEmpty()
    /**
     * The authority's own employments come before customer-added ones, so a match through
     * firstOrNull prefers an authority-held employment. The list is empty when the fetch failed.
     */
    private val held: List<Employment> get() = employments.getOrNull()?.let { it.employments + it.customEmployments }.orEmpty()

    /** Whether the authority itself holds the employment (as against one the customer added). */
    fun isHmrcDefined(employment: Employment?): Boolean? =
        employment?.let { e -> employments.getOrNull()?.employments?.any { it.employmentId == e.employmentId } }

    /**
     * True only when neither side has any employment, which also holds when both inputs failed.
     */
    fun hasNoEmployments(): Boolean = amendments.isEmpty() && held.isEmpty()

    /**
     * These four getters return null when their input failed. nonPayeChange and otherIncomeChange
     * pair them as spreadsheet against authority.
     */
    fun getNonPayeAmendment(): EmploymentIncomeDS.NonPayeEmploymentIncome? = income.getOrNull()?.getNonPayeEmploymentIncome()
    fun getNonPayeEmployment(): NonPayeEmployment? = employments.getOrNull()?.nonPayeEmployment
    fun getDataOtherEmploymentIncome(): EmploymentIncomeDS.OtherEmploymentIncome? = income.getOrNull()?.getOtherEmploymentIncome()
    fun getHmrcOtherEmploymentIncome(): EmploymentIncomeDS.OtherEmploymentIncome? = employments.getOrNull()?.otherEmploymentIncome

    /** The employment's own details differ: its end date, payroll id or whether it is a pension. */
    fun detailsChange(amendment: EmploymentIncomeDS.Amendment, employment: Employment): Boolean =
        amendment.getCessationDate() != employment.cessationDate ||
            (amendment.getPayrollId() != null && amendment.getPayrollId() != employment.payrollId) ||
            (amendment.getOccupationalPension() ?: false) != (employment.occupationalPension ?: false)

    /**
     * Only an amendment whose financial part has data can count as a change, so a blank part never
     * does. IGNORED is passed to isDataMatch so that fields only the authority carries are left
     * out of the comparison.
     */
    fun financialDetailsChange(amendment: EmploymentIncomeDS.Amendment, employment: Employment): Boolean =
        amendment.getEmployment()?.dataStruct?.hasData() == true &&
            !amendment.getEmployment()!!.dataStruct.isDataMatch(employment.financialDetail?.dataStruct, IGNORED)

    /**
     * Follows the same rule as financialDetailsChange, applied to the student loan benefits in
     * kind part.
     */
    fun studentLoanBenefitsChange(amendment: EmploymentIncomeDS.Amendment, employment: Employment): Boolean =
        amendment.getStudentLoanBenefits()?.hasData() == true &&
            !amendment.getStudentLoanBenefits()!!.dataStruct.isDataMatch(employment.studentLoanBenefitsInKind?.dataStruct, IGNORED)

    /**
     * Follows the same rule again, applied to the directorship part.
     */
    fun directorshipChange(amendment: EmploymentIncomeDS.Amendment, employment: Employment): Boolean =
        amendment.getDirectorship()?.hasData() == true &&
            !amendment.getDirectorship()!!.dataStruct.isDataMatch(employment.directorshipAndDividendInfo?.dataStruct, IGNORED)

    /**
     * Built once, on first use. Each amendment gets zero or more action entries, and every held
     * employment that no amendment matched gets exactly one. The linked map keeps the actions in
     * the order they first occur.
     */
    private val actionsByKind: Map<String, List<Pair<EmploymentIncomeDS.Amendment?, Employment?>>> by lazy {
        val actions = linkedMapOf<String, MutableList<Pair<EmploymentIncomeDS.Amendment?, Employment?>>>()
        // Creates an action's list on its first entry, so an action that never occurs has no key
        // at all.
        fun add(action: String, amendment: EmploymentIncomeDS.Amendment?, employment: Employment?) =
            actions.getOrPut(action) { mutableListOf() }.add(amendment to employment)
        // Ids of held employments that some amendment matched. If two amendments match one
        // employment, both get entries, but the id is kept only once.
        val amended = mutableSetOf<String>()
        for (amendment in amendments) {
            // An amendment that matches no held employment is a new one to add.
            val employment = held.firstOrNull { amendment.matches(it) }
            if (employment == null) {
                add("Add", amendment, null)
                continue
            }
            amended += employment.employmentId
            // All entries are counted before the checks so that the Unaltered test below can see
            // whether any check added one, whichever bucket it went to.
            val before = actions.values.sumOf { it.size }
            // Several checks can fire for one amendment, so it can land in Update, Ignore and
            // UpdateFinancialDetails at once.
            if (detailsChange(amendment, employment)) add("Update", amendment, employment)
            // Only an amendment that states ignore or unignore is checked. True against an
            // employment with no dateIgnored gives Ignore; false against one that has a
            // dateIgnored gives Unignore; a matching state adds nothing.
            if (amendment.getIgnore() != null && amendment.getIgnore() != (employment.dateIgnored != null))
                add(if (amendment.getIgnore() == true) "Ignore" else "Unignore", amendment, employment)
            // When the amendment gives no financial data but a customer-added employment holds
            // some, that amount is to be deleted. An authority-held employment's financial details
            // are left in place.
            if (financialDetailsChange(amendment, employment)) add("UpdateFinancialDetails", amendment, employment)
            else if (amendment.getEmployment()?.dataStruct?.hasData() != true && employment.financialDetail?.dataStruct?.hasData() == true &&
                isHmrcDefined(employment) != true) add("DeleteAmount", amendment, employment)
            if (studentLoanBenefitsChange(amendment, employment)) add("UpdateStudentLoanBiK", amendment, employment)
            if (directorshipChange(amendment, employment)) add("UpdateDirectorshipAndDividendInfo", amendment, employment)
            // Example: an amendment matching an employment with the same end date, payroll id and
            // pension flag, no ignore setting and no parts with data adds nothing above, so it
            // goes to Unaltered.
            if (actions.values.sumOf { it.size } == before) add("Unaltered", amendment, employment)
        }
        // Held employments that no amendment matched are sorted here: the authority's own stay
        // Unaltered, and customer-added ones are to be deleted.
        held.filter { it.employmentId !in amended }.forEach { add(if (isHmrcDefined(it) == true) "Unaltered" else "Delete", null, it) }
        actions
    }

    fun getEmploymentsMap(): Map<String, List<Pair<EmploymentIncomeDS.Amendment?, Employment?>>> = actionsByKind

    /** An amendment the authority does not take: it holds its own employments' details. */
    fun getLogicError(): String? = actionsByKind["Update"].orEmpty().firstOrNull { isHmrcDefined(it.second) == true }
        ?.let { "${it.second?.employerName} is held by HMRC: it can only be ignored or unignored, or have its financial details amended" }

    /**
     * Compares only tips. Two nulls count as unchanged, but a spreadsheet tip of 0.0 against none
     * held counts as a change.
     */
    fun nonPayeChange(): Boolean = getNonPayeAmendment()?.getTips() != getNonPayeEmployment()?.nonPayeIncome?.tips

    /**
     * Without a spreadsheet part, a freshly built OtherEmploymentIncome's struct stands in on that
     * side. The authority's side may be null when nothing is held or the fetch failed.
     */
    fun otherIncomeChange(): Boolean =
        !(getDataOtherEmploymentIncome()?.dataStruct ?: EmploymentIncomeDS.OtherEmploymentIncome().dataStruct)
            .isDataMatch(getHmrcOtherEmploymentIncome()?.dataStruct, IGNORED)

    /**
     * True only when both inputs loaded, there is no logic error, every action is Unaltered and
     * neither tips nor other income changed. With no employments on either side the action map is
     * empty, so the all() check passes.
     */
    fun hasDataMatch(): Boolean = income.isSuccess && employments.isSuccess && getLogicError() == null &&
        actionsByKind.keys.all { it == "Unaltered" } && !nonPayeChange() && !otherIncomeChange()

    /** "Add a Custom Employment". */
    @Serializable
    data class CreateEmploymentPayload(
        val employerRef: String?,
        val employerName: String,
        val startDate: String,
        val cessationDate: String?,
        val payrollId: String?,
        val occupationalPension: Boolean,
    )

    /**
     * These helpers turn the authority's JSON into the spreadsheet's DataStruct shapes, so that
     * isDataMatch can compare like with like.
     */
    companion object {
        /** Fields that only the authority's records carry. */
        private val IGNORED = listOf("submittedOn", "offPayrollWorker", "source")

        /**
         * The authority's JSON of an employment's part, read as the same part of an amendment (under
         * [name]), so that its fields pair with the spreadsheet's; null for no JSON.
         */
        fun amendmentPart(name: String, json: JsonElement?): DataStruct? = json?.let {
            // Example: name "employment" with {"pay":{...}} becomes
            // {"amendments":[{"employment":{"pay":{...}}}]}, which is the shape handed to
            // hmrcStruct.
            val wrapped = JsonObject(mapOf("amendments" to JsonArray(listOf(JsonObject(mapOf(name to it))))))
            // The wrapped JSON is parsed as EmploymentIncome, then the named part of the first
            // amendment is taken; the result is null when that part is absent.
            hmrcStruct(wrapped.toString(), "EmploymentIncome").getListDataStruct("amendments").firstOrNull()?.getDataStructOrNull(name)
        }

        /** The authority's other employment income, read as the spreadsheet's part of that name. */
        fun otherIncomePart(json: JsonElement?): DataStruct? = json?.let {
            // Uses the same approach without the list: the JSON is placed under
            // otherEmploymentIncome at the top level, and that part is read back.
            hmrcStruct(JsonObject(mapOf("otherEmploymentIncome" to it)).toString(), "EmploymentIncome").getDataStructOrNull("otherEmploymentIncome")
        }
    }
}
