/*
 * Holds the application-wide settings record and the window size it remembers. Every field has a
 * default, so a settings file that lacks fields still reads.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * The application's own settings, kept as AppSettings.json in the settings folder.
 */
@Serializable
data class AppSettings(
    val activeAccountName: String = "",
    val isTestMode: Boolean = false,
    val deviceUUID: String = "",
    val windowParams: WindowParams? = null,
    val encAppRefreshToken: String? = null,
)

@Serializable
data class WindowParams(val width: Int, val height: Int)
