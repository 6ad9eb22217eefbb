// Stand-in for the io.fluidsonic.country library, which no registry here serves: the ISO 3166
// country codes and English names, taken from the Java runtime's own country list.
package io.fluidsonic.country

import java.util.Locale

class CountryCode private constructor(private val alpha2: String) {
    /** The forms a country code is written in. */
    enum class b { iso3166_alpha2, iso3166_alpha3 }

    fun format(form: b): String = when (form) {
        b.iso3166_alpha2 -> alpha2
        b.iso3166_alpha3 -> Locale("", alpha2).isO3Country
    }

    fun name(): String = Locale("", alpha2).getDisplayCountry(Locale.ENGLISH)

    companion object {
        val all: List<CountryCode> = Locale.getISOCountries().map(::CountryCode)
    }
}
