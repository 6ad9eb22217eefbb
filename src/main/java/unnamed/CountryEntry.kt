package unnamed

import io.fluidsonic.country.CountryCode

/**
 * One country of the ISO 3166 list, as HmrcValidation looks countries up by code.
 */
class CountryEntry private constructor(private val countryCode: CountryCode) {
    fun code(form: CountryCode.b): String = countryCode.format(form)

    fun displayName(): String = countryCode.name()

    companion object {
        fun all(): List<CountryEntry> = CountryCode.all.map(::CountryEntry)
    }
}
