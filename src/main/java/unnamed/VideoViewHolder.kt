/*
 * Shows one video as a row: its title, its formatted duration and its artwork.
 */
package unnamed

import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup

class VideoViewHolder(parent: ViewGroup, hasSubtitle: Boolean) : ItemViewHolder<Video>(parent, hasSubtitle) {
    init {
        if (!hasSubtitle) {
            line2View.visibility = View.GONE
        }
    }

    override fun setItem(item: Video?) {
        super.setItem(item)
        line1View.text = item?.title
        // Duration is divided by 1000 before formatting, so 95000 becomes 95 seconds, shown as
        // 01:35; a null item or duration clears the line.
        line2View.text = item?.duration?.let { DateUtils.formatElapsedTime(it / 1000) }
        loadArtwork(item?.artworkPath)
    }
}
