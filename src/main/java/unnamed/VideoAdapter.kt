/*
 * Creates video row holders with the adapter's listeners attached, showing a subtitle line only in
 * linear layout.
 */
package unnamed

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil

class VideoAdapter(callback: DiffUtil.ItemCallback<Video>) : SelectableAdapter<Video, VideoViewHolder>(callback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        return bindListeners(VideoViewHolder(parent = parent, hasSubtitle = isLinearLayout()))
    }

}
