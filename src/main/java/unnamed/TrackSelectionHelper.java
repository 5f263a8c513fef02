package unnamed;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/** Keeps the track selector of a video player, for choosing its tracks. */
public class TrackSelectionHelper {
    private final DefaultTrackSelector selector;

    public TrackSelectionHelper(DefaultTrackSelector selector) {
        this.selector = selector;
    }
}
