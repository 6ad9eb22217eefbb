/*
 * Lists the categories of tax data that a source row key can open, each with the key it is matched
 * against. fromKey uses NameMatcher to map a normalised row key to an entry.
 */
package unnamed

enum class TaxCategory(val key: String) {
    UNDEFINED("undefined"),
    BUSINESS_DETAIL("typeofbusiness"),
    QUARTERLY_UPDATES("quarterlyupdates"),
    ANNUAL_SUMMARY("annualsummary"),
    LOSSES_AND_CLAIMS("lossesandclaims"),
    BSAS_DATA("businesssourceadjustablesummary"),

    TAX_LIABILITY_ADJUSTMENTS("taxliabilityadjustments"),

    SAVINGS_INCOME ("savingsincome"),
    UK_DIVIDENDS ("ukdividendsincome"),
    FOREIGN_DIVIDENDS ("foreigndividendsincome"),
    STATE_BENEFIT_AMENDMENTS ("stateBenefitAmendments"),
    EMPLOYMENT_INCOME ("employmentIncome"),
    FOREIGN_PENSION_INCOME ("foreignPensionIncome"),
    FOREIGN_INCOME ("foreignIncome"),
    PENSION_CHARGES ("pensionCharges"),
    PENSION_RELIEFS ("pensionReliefs"),
    CHARITABLE_GIVING ("charitableGiving"),
    HIGH_INCOME_CHILD_BENEFIT ("highIncomeChildBenefit"),
    WINTER_FUEL_PAYMENT ("winterFuelPaymentCharges"),

    VAT_RETURNS("vatreturns");

    /**
     * SourceRowProcessor keeps the current property name only when one of these categories starts.
     */
    val keepsPropertyName: Boolean
        get() = this == QUARTERLY_UPDATES || this == ANNUAL_SUMMARY || this == BSAS_DATA

    companion object {
        /**
         * Tries the entries in declaration order and returns the first match, so UNDEFINED is
         * tried first; it returns null when nothing matches.
         */
        fun fromKey(key: String): TaxCategory? =
            entries.firstOrNull { NameMatcher.namesMatch(it.key, key) }
    }
}
