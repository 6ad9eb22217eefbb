/*
 * Checks the identifier rules in HmrcValidation: each list holds inputs that must pass or fail,
 * each reported by its own text, and alpha-3 codes map to country names, with an empty string for
 * an unknown code.
 */
package unnamed

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class HmrcValidationTest {
    @Test
    fun `NI numbers`() {
        listOf("AA123456A", " ab123456c ").forEach { assertTrue(HmrcValidation.isValidNino(it), it) }
        listOf("GB123456A", "QQ123456C", "AA123456E", "AA12345A").forEach { assertFalse(HmrcValidation.isValidNino(it), it) }
    }

    @Test
    fun `agent reference numbers`() {
        listOf("XARN1234567", " xarn1234567 ").forEach { assertTrue(HmrcValidation.isValidArn(it), it) }
        listOf("XARN123456", "XAR12345678", "1ARN1234567").forEach { assertFalse(HmrcValidation.isValidArn(it), it) }
    }

    @Test
    fun `VAT numbers by either check digit scheme`() {
        // The valid numbers fit the two check digit schemes: weights 8 down to 2 on 1234567 sum to
        // 112; 112 + 82 = 194 = 2 × 97, and 112 + 55 + 27 = 194 too, while 123456789 gives 201 and
        // 256, neither a multiple of 97.
        listOf("123456782", "GB 123 4567 82", "123456727").forEach { assertTrue(HmrcValidation.isValidVatNumber(it), it) }
        listOf("123456789", "12345678", "gb123456782").forEach { assertFalse(HmrcValidation.isValidVatNumber(it), it) }
    }

    @Test
    fun `country names from alpha-3 codes`() {
        assertEquals("United Kingdom", HmrcValidation.countryNameForAlpha3("GBR"))
        assertEquals("France", HmrcValidation.countryNameForAlpha3("fra"))
        assertEquals("", HmrcValidation.countryNameForAlpha3("XYZ"))
    }
}
