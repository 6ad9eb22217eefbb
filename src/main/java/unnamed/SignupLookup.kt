/*
 * Finds a client's MTD-IT or MTD-VAT sign-up detail by key, giving null when there is no entry.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ClientSettings
import uk.co.norviria.pcitsabridge.data.SignupDetail

fun findMtdItSignup(settings: ClientSettings): SignupDetail? {
    return settings.signupDetailMap["MTD-IT"]
}

fun findMtdVatSignup(settings: ClientSettings): SignupDetail? {
    return settings.signupDetailMap["MTD-VAT"]
}
