/*
 * Locates the program's settings on disk. There is one root folder, taken from a system property
 * or else the user's home, and it holds a subfolder per id that is created on first use.
 */
package uk.co.norviria.common.app

import java.nio.file.Path
import kotlin.io.path.Path
import kotlin.io.path.createDirectories

object ApplicationSettings {
    const val appName = "pcitsabridge"

    /** Names the folder that holds every settings folder; tests point it at a temporary one. */
    const val FOLDER_PROPERTY = "app.settings.folder"
}

/**
 * The settings folder for [id], created when missing. With no id it is the folder that holds the
 * settings folders of every id: the system property [ApplicationSettings.FOLDER_PROPERTY], else
 * ".pcitsabridge" in the user's home folder.
 */
fun appSettingsFolder(id: String = ""): Path {
    val root = System.getProperty(ApplicationSettings.FOLDER_PROPERTY)
        ?: Path(System.getProperty("user.home"), ".${ApplicationSettings.appName}").toString()
    // Resolving an empty id gives the root itself, and folders that already exist are left as they
    // are.
    return Path(root).resolve(id).createDirectories()
}
