package unnamed

import io.ktor.http.encodeURLParameter

/**
 * Encoders for the identifiers that go into request paths. Encoding percent-escapes every
 * character but letters, digits and "-._~", so a value cannot add path segments or a query;
 * cleaning keeps letters and digits only.
 */
object PathSegments {
    val instance: PathSegments get() = this

    fun encodePathSegment(value: String): String = value.encodeURLParameter()

    fun segment(value: String): String = encodePathSegment(value)

    fun cleanId(value: String): String = HmrcValidation.stripNonAlphanumeric(value)

    object UrlSegmentEncoder {
        fun encodeSegment(value: String): String = encodePathSegment(value)
    }
}

object UrlEncoding {
    fun encode(value: String): String = PathSegments.encodePathSegment(value)
}

object PathEncoder {
    fun encode(value: String): String = PathSegments.encodePathSegment(value)
}

object UrlHelper {
    fun encode(value: String): String = PathSegments.encodePathSegment(value)
}

// The forms in which the API client calls HmrcValidation for path segments.
val HmrcValidation.instance: HmrcValidation get() = this

val HmrcValidation.UrlSegmentEncoder: PathSegments.UrlSegmentEncoder get() = PathSegments.UrlSegmentEncoder

fun HmrcValidation.encode(value: String): String = PathSegments.encodePathSegment(value)

fun HmrcValidation.encodeSegment(value: String): String = PathSegments.encodePathSegment(value)

fun HmrcValidation.stripNonDigits(value: String): String = digitsOnly(value)

/** An NI number as the API takes it: letters and digits only, upper case. */
fun HmrcValidation.normalizeNinO(value: String): String = stripNonAlphanumeric(value).uppercase()
