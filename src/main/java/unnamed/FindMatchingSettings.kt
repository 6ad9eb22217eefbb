/*
 * Returns setting when the list holds an equal entry, otherwise null, including for a null list.
 */
package unnamed

import uk.co.norviria.pcitsabridge.data.ClientSettings

internal suspend fun findMatchingSettings(
  setting: ClientSettings,
  settings: List<ClientSettings>?,
): ClientSettings? {
  return if (settings?.contains(setting) == true) {
    setting
  } else {
    null
  }
}
