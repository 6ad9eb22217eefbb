package unnamed

import uk.co.norviria.pcitsabridge.data.TestBusiness

/** The Test Settings tab's test business form, as sent: the business to create for the test user. */
data class BusinessDetailsForm(val business: TestBusiness)

/** What the Test Settings tab asks of the app model (createTestBusiness): the form's business is created. */
typealias UiAction = BusinessDetailsForm
