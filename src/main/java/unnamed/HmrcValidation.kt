/*
 * Stateless helpers for tax-submission screens: the declaration and warning wording is picked from
 * the agent, test-data and declaration flags plus the verbosity setting, and the rest is string
 * handling. Class names are turned into display titles, countries are looked up by alpha-3 code,
 * inputs are stripped, and ARN, NINO and VAT formats are checked. Instants are also formatted as
 * local timestamps. The only state is the two vals set once when the object initialises, so
 * methods can be called in any order.
 */
package unnamed

import io.fluidsonic.country.CountryCode
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.abs
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.format.MonthNames
import kotlinx.datetime.format.Padding
import kotlinx.datetime.format.char

object HmrcValidation {

  private val osName = System.getProperty("os.name").lowercase(Locale.getDefault())
  private val dateTimeFormatter = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss")

  // ------ declaration text ------

  fun declarationText(isAgent: Boolean, isTestData: Boolean): String = when {
    // The short test-data wording wins over the agent branch, but only when verbose mode is off.
    !AccountManager.isVerbose() && isTestData -> "This is test data that I'm ready to submit."
    isAgent -> "I confirm that my client has received a copy of all the information being filed and approved the information as being correct and complete to the best of their knowledge and belief. My client understands that they may have to pay financial penalties and face prosecution if they give false information."
    else -> "Before you can submit the information displayed here in response to your notice to file from HM Revenue & Customs, you must read and agree to the following statement by clicking the Agree button.\n\nI declare that the information and tax return I have submitted are (taken together) correct and complete to the best of my knowledge. I understand that I may have to pay financial penalties and face prosecution if I give false information."
  }

  fun submitWarningText(isAgent: Boolean, isTestData: Boolean, isDeclaration: Boolean = false): String = when {
    // Same precedence as declarationText: the non-verbose test-data wording is checked before
    // isDeclaration and isAgent.
    !AccountManager.isVerbose() && isTestData -> "I have double checked my values and am ready to submit my test data."
    isDeclaration -> when {
      isAgent -> "I confirm that my client has received a copy of the information \ncontained in this return and approved the information as being \ncorrect and complete to the best of their knowledge and belief."
      else -> "When you submit this VAT information you are making a legal declaration\nthat the information is true and complete.\n \nA FALSE DECLARATION CAN RESULT IN PROSECUTION."
    }
    else -> when {
      isAgent -> "I have double checked the values and am ready to submit my client's data."
      else -> "I have double checked the values and am ready to submit my data."
    }
  }

  // ------ name / string helpers ------

  fun toDisplayName(name: String): String {
    // Keeps the text after the last dot, or the whole string when there is no dot.
    val simple = name.substringAfterLast('.')
    // An inserted space splits camel case, so "TaxReturnOfIncome" becomes "Tax Return of Income"
    // once "Of" is lowercased; replaceFirstChar then re-capitalises a leading "The".
    val spaced = simple.replace(Regex("([a-z])([A-Z])"), "$1 $2")
    val words = spaced.split(" ")
    return words.joinToString(" ") { word ->
      if (word in setOf("The", "Of", "And", "In", "To", "On")) word.lowercase() else word
    }.replaceFirstChar { it.uppercaseChar() }
  }

  // Looks up a country by its ISO 3166 alpha-3 code; empty if unknown
  fun countryNameForAlpha3(code: String): String =
    CountryEntry.all()
      .firstOrNull { it.code(CountryCode.b.iso3166_alpha3).equals(code, ignoreCase = true) }
      ?.displayName() ?: ""

  fun stripNonAlphanumeric(value: String): String = value.replace(Regex("[^A-Za-z0-9]"), "")

  fun digitsOnly(value: String): String = value.replace(Regex("[^0-9]"), "")

  // ------ validation ------

  fun isValidArn(arn: String): Boolean {
    // Matches one letter, then "ARN", then seven digits, such as "XARN1234567", after trimming and
    // uppercasing.
    val pattern = Pattern.compile("^[A-Z]ARN[0-9]{7}$")
    val normalized = arn.trim().uppercase(Locale.ROOT)
    return pattern.matcher(normalized).matches()
  }

  fun isValidNino(nino: String): Boolean {
    // Both prefix letters exclude D, F, I, Q, U and V, and the second also excludes O; then six
    // digits and a suffix A to D.
    val pattern = Pattern.compile("^[A-CEGHJ-PR-TW-Z]{1}[A-CEGHJ-NPR-TW-Z]{1}[0-9]{6}[A-D]{1}$")
    val normalized = nino.trim().uppercase(Locale.ROOT)
    if (!pattern.matcher(normalized).matches()) return false
    // Prefixes that are never issued
    val invalidPrefixes = listOf("BG", "GB", "NK", "KN", "TN", "NT", "ZZ")
    return normalized.substring(0, 2) !in invalidPrefixes
  }

  // Weighted check of the last two digits, accepting both the old and the "+55" scheme
  fun isValidVatNumber(vatNumber: String): Boolean {
    // Only spaces and an uppercase "GB" prefix are removed, so "gb123456782" fails the nine-digit
    // check.
    val digits = vatNumber.replace(" ", "").removePrefix("GB")
    if (!Regex("^[0-9]{9}$").matches(digits)) return false
    val body = digits.substring(0, 7).map { it.toString().toInt() }
    val checkDigits = digits.substring(7, 9).toInt()
    val weights = listOf(8, 7, 6, 5, 4, 3, 2)
    var sum = 0
    for (i in 0 until 7) {
      sum += body[i] * weights[i]
    }
    // Subtracting 97 until the value is at most zero leaves a result in (-97, 0], whose absolute
    // value is the expected check number. For 1234567 the weighted sum is 112, which goes 15 then
    // -82, so check digits 82 pass.
    var remainder = sum
    while (remainder > 0) remainder -= 97
    if (abs(remainder) == checkDigits) return true
    // The second scheme adds 55 first: 112 + 55 = 167, which goes 70 then -27, so check digits 27
    // are also accepted.
    var shiftedRemainder = sum + 55
    while (shiftedRemainder > 0) shiftedRemainder -= 97
    return abs(shiftedRemainder) == checkDigits
  }

  // ------ date formatting ------

  fun formatTimestamp(instant: Instant, withMillis: Boolean = true): String {
    // Converts in the host's default zone, so the same instant prints differently on machines in
    // different zones.
    val time = instant.toLocalDateTime(TimeZone.currentSystemDefault())
    // Produces day-abbreviated English month-year with zero-padded hours, minutes and seconds,
    // plus a three-digit fraction only when withMillis is set.
    return LocalDateTime.Format {
      day(Padding.ZERO)
      char('-')
      monthName(MonthNames.ENGLISH_ABBREVIATED)
      char('-')
      year()
      char(' ')
      hour(Padding.ZERO)
      char(':')
      minute(Padding.ZERO)
      char(':')
      second(Padding.ZERO)
      if (withMillis) {
        char('.')
        secondFraction(3)
      }
    }.format(time)
  }

}
