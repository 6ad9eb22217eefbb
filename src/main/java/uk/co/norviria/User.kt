package uk.co.norviria

import kotlinx.serialization.Serializable

/**
 * A user's record at the program's own backend: the NI numbers used lately ("day:nino", day in
 * epoch days), when multi-factor sign-in last passed, the release track, and the paid plan (p) and
 * free tier (f) as end times in epoch seconds with their tier names. The backend sets the plan
 * fields; the program only writes the NI numbers back.
 */
@Serializable
data class User(
    val email: String,
    val ninos: List<String>,
    val multiFactorAuthTime: Long = 0,
    val releaseTrack: String = "",
    val p: Long = 0,
    val pLT: String = "",
    val f: Long = 0,
    val fLT: String = "",
)
