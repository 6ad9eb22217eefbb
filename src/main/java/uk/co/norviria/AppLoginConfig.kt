package uk.co.norviria

import kotlinx.serialization.Serializable

/** The login configuration that the program's own backend hands out: its API client secrets, encrypted. */
@Serializable
data class AppLoginConfig(val encClientSecret: String = "", val encTestClientSecret: String = "")
