/*
 * Lists videos from the media store in a paged view sorted by title, plays a video on tap and
 * opens its media entry on selection.
 */
package unnamed

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.valreVel.cloudPlayer.App
import com.valreVel.cloudPlayer.VideosActivity
import com.valreVel.db.BaseViewModel
import com.valreVel.db.VideosViewModel
import com.valreVel.providers.NGMediaStore

class VideosFragment : MediaListFragment<Video, VideoViewHolder, VideosViewModel>() {
    override val titleQuantityResId get() = 2131689488
    override val isListView get() = App.settings.isVideosListView
    override fun onSelectionModeChanged(isEnabled: Boolean) = App.settings.setVideosListView(isEnabled)
    /**
     * Passed as the order-by clause in onActivityCreated, so rows sort by sort title using the
     * shared collation.
     */
    override val filterKey get() = "Media.SortTitle ${BaseViewModel.collateClause}"
    fun getSortId(): Int? = null
    override val contentUri: Uri get() = NGMediaStore.Video.CONTENT_URI

    override fun createAdapter(): SelectableAdapter<Video, VideoViewHolder> = VideoAdapter(IdentifiableDiffCallback())

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = activity as FragmentActivity
        // Scoping to the activity keeps one view model alive across this fragment's view
        // recreations.
        viewModel = ViewModelProviders.of(activity).get(VideosViewModel::class.java)
        val data = viewModel.videos
        // Observing with the view as owner drops the observer when this view is destroyed.
        data.observe(viewLifecycleOwner, pagedObserver)
        // Applies the current filter as the query and filterKey as the ordering.
        viewModel.configure {
            setQuery(filter)
            setOrderBy(filterKey)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(2131558434, menu)
    }

    // click actions
    private val onVideoClick: (Video) -> Unit = { video: Video ->
        val activity = activity as VideosActivity
        val playVideo = { activity.openVideo(NGMediaStore.Media.getMediaUri(video.id)) }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            playVideo()
        }
        else {
            // From Lollipop on, playback starts 150 ms later through the activity's UI handler;
            // older versions start it at once.
            activity.uiHandler.postDelayed(playVideo, 150)
        }
    }
    /**
     * Opens the video's entry under contentUri with its id, title and sort key, passing null for
     * the remaining argument.
     */
    private val onVideoMenuClick: (Video) -> Unit = {
        video: Video -> openMedia(contentUri, video.id, video.title, null, video.sortKey)
    }

    /**
     * Taps play the video, while the select listener opens its media entry instead.
     */
    override val itemClickListener get() = onVideoClick
    override val itemSelectListener get() = onVideoMenuClick

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
