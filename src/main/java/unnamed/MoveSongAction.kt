/*
 * Moves one collection entry from one position to another through the collection DAO; the fragment
 * runs it on a background dispatcher.
 */
package unnamed

import android.content.Context
import com.valreVel.db.MediaDatabase

class MoveSongAction(
    private val context: Context,
    private val id: Long,
    private val fromPosition: Int,
    private val toPosition: Int
) : () -> Unit {

    override fun invoke() {
        MediaDatabase.getInstance(context).collectionMediaDao().moveMedia(id, fromPosition, toPosition)
    }
}
