/*
 * Asks RadioTimeHelper for the stations at browseUrl, logging any exception and returning null
 * instead.
 */
package unnamed

import com.valreVel.helpers.RadioTimeHelper

internal suspend fun AudioBrowserHelper.getRadioItems(
    browseUrl: String?,
): List<RadioTimeHelper.BrowseItem>? = try {
    RadioTimeHelper.browseStations(context, browseUrl)
} catch (e: Exception) {
    Logger.error("AudioPlayerHelper", "error getting radio list", e)
    null
}
