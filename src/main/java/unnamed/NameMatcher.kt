package unnamed

import uk.co.norviria.pcitsabridge.data.ValueMap

/** Compare a data field against a ValueMap's short name and its aliases */
fun ValueMap.matchesName(nameToMatch: String): Boolean =
    nameToMatch.equals(name.substringAfterLast('.'), ignoreCase = true) ||
            aliases.any { nameToMatch.equals(it, ignoreCase = true) }

/** Compare this ValueMap's short name and aliases against another ValueMap's short name */
fun ValueMap.matchesNameOf(other: ValueMap): Boolean =
    matchesName(other.name.substringAfterLast('.'))

/** Compare two plain strings, ignoring case and non-alphanumeric characters */
fun namesMatch(name: String, other: String): Boolean {
    // Stripping punctuation and spaces makes "Self Employment" equal "self-employment".
    val a = name.filter { it.isLetterOrDigit() }
    val b = other.filter { it.isLetterOrDigit() }
    if (a.equals(b, ignoreCase = true)) return true
    // Fall back to & <-> "and" normalisation
    if (!name.contains("&") && !other.contains("&")) return false
    return namesMatch(name.replace("&", "and"), other.replace("&", "and"))
}

fun ValueMap.displayNameOf(): String =
    displayName.ifEmpty {  HmrcValidation.toDisplayName(name) }

@JvmName("stringNamesMatch")
fun String.namesMatch(other: String): Boolean = namesMatch(this, other)

/** The same name checks, for callers that name them through NameMatcher. */
object NameMatcher {
    fun matchesName(valueMap: ValueMap, nameToMatch: String): Boolean = valueMap.matchesName(nameToMatch)
    fun namesMatch(name: String, other: String): Boolean = unnamed.namesMatch(name, other)
    fun matches(name: String, other: String): Boolean = unnamed.namesMatch(name, other)
    fun displayNameOf(valueMap: ValueMap): String = valueMap.displayNameOf()
}
