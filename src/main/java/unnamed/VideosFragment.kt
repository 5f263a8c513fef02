package unnamed

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders
import com.valreVel.cloudPlayer.App
import com.valreVel.cloudPlayer.VideosActivity
import com.valreVel.providers.NGMediaStore

class VideosFragment : MediaListFragment<Video, VideoViewHolder, VideosViewModel>() {
    /**
     * Raw resource ids are used here instead of R constants.
     */
    override fun getLayoutId() = 2131689488
    override fun isSelectionEnabled() = App.settings.isSelectionMode()
    override fun setSelectionEnabled(isEnabled: Boolean) = App.settings.setSelectionMode(isEnabled)
    override fun getFilterKey() = "Media.SortTitle ${MediaViewModel.sortSuffix()}"
    override fun getSortId(): Int? = null
    override fun getContentUri(): Uri = NGMediaStore.Video.CONTENT_URI

    override fun createAdapter(): SelectableAdapter<Video, VideoViewHolder> = VideoAdapter(VideoRepository())

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = activity as FragmentActivity
        // The ViewModel is scoped to the host activity, so it outlives this fragment's view and is
        // shared with other fragments of the same activity.
        setViewModel(ViewModelProviders.of(activity).get(VideosViewModel::class.java))
        val data = getViewModel().getPagedList()
        // Observing with the activity as owner keeps the observer alive until the activity is
        // destroyed, not when this view is.
        data.observe(this.activity as LifecycleOwner, getPagedObserver())
        // The query is set after the observer is attached, so the first paged list reflects the
        // current filter and sort order.
        getViewModel().updateQuery {
            setQuery(filter)
            setOrderBy(getFilterKey())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(2131558434, menu)
    }

    // click actions
    private val onVideoClick: (Video) -> Unit = { video: Video ->
        val activity = activity as VideosActivity
        val playVideo = { activity.play(NGMediaStore.Media.getMediaUri(video.id)) }

        if (Build.VERSION.SDK_INT < 21) {
            playVideo()
        }
        else {
            // On API 21 and later playback starts 150 ms after the click instead of immediately.
            activity.uiHandler.postDelayed(playVideo, 150)
        }
    }
    private val onVideoMenuClick: (Video) -> Unit = {
        video: Video -> showItemMenu(getContentUri(), video.id, video.title, null, video.sortKey)
    }

    override fun getItemClickListener() = onVideoClick
    override fun getItemSelectListener() = onVideoMenuClick

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
