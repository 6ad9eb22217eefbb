/*
 * Builds StringResource handles for entries of one shared strings file, each found by byte offset
 * and length. Res.string holds two lazily built handles. StringKeys and AlertTitles return a new
 * handle on each call, and their parameters only pick a function by type. Each offset is the
 * previous offset plus its length plus one, so an entry follows the one before it after a single
 * separator byte. For example, error_title at 0 with length 27 puts warning_title at 28.
 */
@file:OptIn(InternalResourceApi::class)

package unnamed

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/*
 * The program's string resources, as the screens look them up: holders and keys that name the
 * entries of composeResources/unnamed/values/strings.commonMain.cvr (under src/main/resources),
 * one entry per line, at the byte offset and length given here.
 */

private const val STRINGS = "composeResources/unnamed/values/strings.commonMain.cvr"

/**
 * The id is "string:" plus the key. The resource item has no qualifiers, so it applies to every
 * locale and configuration.
 */
private fun string(key: String, offset: Long, size: Long) =
    StringResource("string:$key", key, setOf(ResourceItem(setOf(), STRINGS, offset, size)))

object Res {
    object string {
        /**
         * Lazy, so each handle is built once on first use: cancel at 312 follows import_confirm,
         * since 281 + 30 + 1 = 312.
         */
        val cancel: StringResource by lazy { string("cancel", 312, 22) }
        val ok: StringResource by lazy { string("ok", 335, 14) }
    }

    // The objects below exist only as typed arguments to the lookup functions; their getters
    // return the object itself.
    object StringRefs {
        val INSTANCE: StringRefs get() = this
    }

    object StringIds {
        object ImportDialog

        val importDialog: ImportDialog get() = ImportDialog
    }
}

object AppResources {
    object Strings
}

object AppRes {
    object StringIds
}

object ResourceIds {
    object StringIds {
        val instance: StringIds get() = this
    }
}

object StringIds {
    val INSTANCE: StringIds get() = this
}

object StringKeys {
    /**
     * The refs argument is never read. These calls build a fresh handle each time and are not
     * cached as Res.string's are.
     */
    fun errorTitle(refs: Res.StringRefs): StringResource = string("error_title", 0, 27)
    fun warningTitle(refs: Res.StringRefs): StringResource = string("warning_title", 28, 33)
    fun infoTitle(refs: Res.StringRefs): StringResource = string("info_title", 62, 34)
    fun ieObligationsLabel(refs: Res.StringRefs): StringResource = string("ie_obligations_label", 97, 56)
    fun titleString(refs: Res.StringRefs): StringResource = string("business_title", 154, 46)
    fun subtitleString(refs: Res.StringRefs): StringResource = string("business_subtitle", 201, 49)
    fun cancel(ids: Res.StringIds.ImportDialog): StringResource = string("import_cancel", 251, 29)
    fun confirm(ids: Res.StringIds.ImportDialog): StringResource = string("import_confirm", 281, 30)
    /**
     * ok at 335 with length 14 ends at 349, so about_authorise starts at 350.
     */
    fun resolve(strings: AppResources.Strings): StringResource = string("about_authorise", 350, 51)
    fun resolveAlt(strings: AppResources.Strings): StringResource = string("about_close", 402, 27)
}

object AlertTitles {
    /**
     * These functions ignore their ids argument; the offsets run on from about_close (402 + 27 + 1
     * = 430).
     */
    fun firstButtonLabel(ids: AppRes.StringIds): StringResource = string("startup_sign_in", 430, 35)
    fun secondButtonLabel(ids: AppRes.StringIds): StringResource = string("startup_exit", 466, 28)
    fun messageText(ids: AppRes.StringIds): StringResource = string("startup_message", 495, 83)
    /**
     * Takes ResourceIds.StringIds, while the home_ entries below take the top-level StringIds. The
     * two types are distinct, so one can't be passed for the other.
     */
    fun labelResource(ids: ResourceIds.StringIds): StringResource = string("test_user_status", 579, 64)
    fun titleResource(ids: StringIds): StringResource = string("home_log_out", 644, 32)
    fun secondTitleResource(ids: StringIds): StringResource = string("home_switch_accounts", 677, 48)
    fun thirdTitleResource(ids: StringIds): StringResource = string("home_data_files", 726, 55)
}
