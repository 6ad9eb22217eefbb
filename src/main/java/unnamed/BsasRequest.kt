package unnamed

import uk.co.norviria.pcitsabridge.data.BusinessSummary

/** The business whose self-employment adjustable summary's adjustments are read from the source data. */
class BsasRequest(val business: BusinessSummary)
