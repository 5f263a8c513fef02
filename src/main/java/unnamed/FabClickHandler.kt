/*
 * Starts playback of every media id in the fragment's current collection from index 0 when the
 * floating button is invoked.
 */
package unnamed

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FabClickHandler(private val fragment: NextGenSongsFragment) : () -> Unit {

    override fun invoke() {
        fragment.launch {
            // The ids are read on the background dispatcher, and withContext hands them back to
            // the launching coroutine for playItems.
            withContext(AppDispatchers.background()) {
                fragment.viewModel.collectionMediaIds
            }.let {
                fragment.playItems(
                    it.toTypedArray(),
                    0,
                    true
                )
            }
        }
    }
}
