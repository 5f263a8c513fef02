package unnamed

import android.view.ViewGroup

class VideoAdapter(callback: oz.c<Video>) : SelectableAdapter<Video, VideoViewHolder>(callback) {

    override fun createVideoHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        // Only linear layouts show the duration subtitle; grid items show the title alone.
        return bindListeners(VideoViewHolder(parent = parent, hasSubtitle = isLinearLayout()))
    }

}
