package unnamed

/** The self-employment adjustable summary whose adjustments are read from the source data. */
class BsasRequest(val adjustableSummary: SelfEmploymentAdjustableSummary)
