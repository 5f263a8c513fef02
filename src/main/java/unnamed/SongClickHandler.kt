/*
 * Handles a song click. If the host is a BasePlayerActivity and the data-use check for the song's
 * sort key passes, it loads the collection's ids in the background. It then sets a play queue over
 * those ids, starting at the clicked song.
 */
package unnamed

import com.valreVel.cloudPlayer.ArrayPlayQueue
import com.valreVel.providers.NGMediaStore
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SongClickHandler(private val fragment: NextGenSongsFragment) : (Song) -> Unit {
    override fun invoke(song: Song) {
        (fragment.activity as? BasePlayerActivity)?.let { playerActivity ->
            if (playerActivity.checkDataUseForFlags(song.sortKey)) {
                fragment.launch {
                    withContext(AppDispatchers.background()) {
                        fragment.viewModel.collectionMediaIds
                    }.let { items ->
                        val playQueue = ArrayPlayQueue(
                            items,
                            items.indexOf(song.songId),
                            NGMediaStore.Domain::class.java
                        )
                        playerActivity.setPlayQueue(playQueue, true)
                    }
                }
            }
        }
    }
}
