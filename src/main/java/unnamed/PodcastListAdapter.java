/*
 * Binds podcast rows from a cursor into a RecyclerView, optionally followed by one progress-bar
 * footer row. changeCursor looks up column indexes for each new cursor, and bindCursor uses them
 * for the title, subtitle, subscription state, description and artwork fetched through
 * ArtworkCache. The footer is a virtual position equal to the cursor count, which getItemCount,
 * getItemId, getItemViewType and onBindViewHolder each check. showCounts, fixed at construction,
 * picks between rows with episode, unlistened and new counts plus a menu button, and rows with an
 * author line and a subscribe toggle that talks to SubscribeActivity.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.valreVel.widget.CheckableImageView;

public class PodcastListAdapter extends BaseItemAdapter<PodcastListAdapter.PodcastViewHolder> {
    /**
     * Column indexes stay -1 until changeCursor receives a non-null cursor; the three count
     * columns stay -1 when showCounts is false and are then never read.
     */
    private int titleColumn = -1;
    private int authorColumn = -1;
    private int descriptionColumn = -1;
    private int artworkPathColumn = -1;
    private int subscriptionCountColumn = -1;
    private int newCountColumn = -1;
    private int episodeCountColumn = -1;
    private int unlistenedCountColumn = -1;

    private Drawable placeholderArt = null;

    private boolean showCounts = false;
    /**
     * When true, one extra footer position follows the last cursor row.
     */
    private boolean showLoadingFooter = false;

    public PodcastListAdapter(@NonNull Context context, BaseItemAdapter.ItemActionListener listener, boolean showCounts) {
        super(context, listener);
        this.showCounts = showCounts;
        placeholderArt = ArtworkCache.getInstance().getDefaultListArtwork();
    }

    /**
     * Does nothing when the state is unchanged; the footer sits at the cursor count, e.g. 20 rows
     * put it at position 20, and without animate only the flag changes and no notify call is made.
     */
    public void setLoadingFooter(boolean show, boolean animate) {
        if (showLoadingFooter != show) {
            showLoadingFooter = show;
            if (animate) {
                final int count = super.getItemCount();
                if (showLoadingFooter) {
                    notifyItemInserted(count);
                } else {
                    notifyItemRemoved(count);
                }
            }
        }
    }

    /**
     * With a footer and 20 rows, accurate=true returns 20 and accurate=false returns 21.
     */
    public int getCountWithFooter(boolean accurate) {
        return accurate? super.getItemCount() : getItemCount();
    }

    @Override
    public int getItemCount() {
        final int count = super.getItemCount();
        return showLoadingFooter? count + 1 : count;
    }

    /**
     * The footer is not a cursor row, so it gets the fixed id Integer.MAX_VALUE instead of a
     * cursor lookup.
     */
    @Override
    public long getItemId(int position) {
        if (showLoadingFooter && super.getItemCount() == position) {
            return Integer.MAX_VALUE;
        }
        return super.getItemId(position);
    }

    /**
     * The footer has nothing to bind, and the base adapter would otherwise be asked for a row past
     * the cursor's end.
     */
    @Override
    public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
        if (showLoadingFooter && super.getItemCount() == position) {
            return;
        }
        super.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        return (showLoadingFooter && super.getItemCount() == position)? 1 : 0;
    }

    /**
     * Footer holders (view type 1) get the progress layout and no click handlers.
     */
    @Override
    public PodcastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final PodcastViewHolder holder = new PodcastViewHolder(
            inflater.inflate(viewType == 1? R.layout.basic_progress_bar : R.layout.podcast_list_item, parent, false)
        );

        if (viewType != 1) {
            bindItemClicks(holder, holder.itemView);

            // Taps only work when the listener is a PodcastListFragment, and they pass along the
            // holder fields that bindCursor last filled.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!(listener instanceof PodcastListFragment)) return;
                    ((PodcastListFragment)listener).openPodcast(holder.getItemId(),
                        holder.titleText.getText().toString(),
                        holder.artwork, holder.description, holder.itemFlags, holder.image);
                }
            });

            if (showCounts) {
                holder.subscribeToggle.setVisibility(View.GONE);
                holder.menuButton.setVisibility(View.VISIBLE);
            } else {
                // After a tap the toggle's checked state is read; unchecking puts the check back
                // at once and hands the choice to showUnsubscribeDialog, while checking schedules
                // an update for the podcast.
                holder.subscribeToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!(listener instanceof Fragment)) return;

                        final SubscribeActivity activity = (SubscribeActivity)((Fragment)listener).getActivity();
                        if (activity == null) return;

                        final long podcastId = holder.getItemId();
                        final boolean isChecked = holder.subscribeToggle.isChecked();
                        if (isChecked) {
                            activity.scheduleUpdate(podcastId);
                        } else {
                            holder.subscribeToggle.setChecked(true);
                            activity.showUnsubscribeDialog(podcastId, holder.titleText.getText().toString());
                        }
                    }
                });
            }
        }

        return holder;
    }

    /**
     * itemFlags is reset on every bind because holders are recycled; 0x2000 marks unlistened
     * episodes and 0x1000 a subscription, and openPodcast receives these flags.
     */
    @Override
    public void bindCursor(@NonNull PodcastViewHolder holder, @NonNull Cursor cursor) {
        super.bindCursor(holder, cursor);

        final Context applicationContext = holder.itemView.getContext().getApplicationContext();

        holder.itemFlags = 0;

        holder.titleText.setText(cursor.getString(titleColumn));

        if (showCounts) {
            final int episodeCount = cursor.getInt(episodeCountColumn);
            final int unlistenedCount = cursor.getInt(unlistenedCountColumn);
            if (unlistenedCount > 0) {
                holder.itemFlags |= 0x2000;
            }
            final Resources res = applicationContext.getResources();
            // With unlistened episodes the subtitle becomes the episode plural followed by the
            // unlistened plural in brackets, e.g. counts 12 and 3 give "<12 episodes text> (<3
            // unlistened text>)".
            String count = res.getQuantityString(R.plurals.n_episodes, episodeCount, episodeCount);
            if (unlistenedCount > 0) {
                count = String.format("%s (%s)", count,
                    res.getQuantityString(R.plurals.n_unlistened, unlistenedCount, unlistenedCount));
            }
            holder.subtitleText.setText(count);

            final int newCount = cursor.getInt(newCountColumn);
            // The new-count badge is hidden for zero or negative counts and its text is only set
            // when visible.
            holder.newCountView.setVisibility(newCount <= 0 ? View.GONE : View.VISIBLE);
            if (newCount > 0) {
                holder.newCountView.setText(String.valueOf(newCount));
            }
        } else {
            holder.subtitleText.setText(cursor.getString(authorColumn));
        }

        final boolean isSubscribed = cursor.getInt(subscriptionCountColumn) > 0;
        if (isSubscribed) {
            holder.itemFlags |= 0x1000;
        }
        holder.subscribeToggle.setChecked(isSubscribed);

        holder.description = cursor.getString(descriptionColumn);

        final String artworkPath = cursor.getString(artworkPathColumn);
        holder.artwork = artworkPath != null ? "file://" + artworkPath : null;
        if (artworkPath != null) {
            final String uriString = "file://" + artworkPath;
            final ArtworkCache.ArtworkDrawable artworkDrawable = ArtworkCache.getInstance().getCached(uriString, 0);
            if (artworkDrawable != null) {
                setArtwork(holder, artworkDrawable);
            } else {
                // The position is captured so the callback can tell whether the holder was
                // recycled: a drawable loaded for a moved holder is marked not in use, a null
                // result falls back to the placeholder, and a fresh match fades in over 100 ms.
                final int position = holder.getPosition();
                holder.artworkRequest = ArtworkCache.getInstance().load(uriString, 0, new ArtworkCache.ArtworkListener() {
                    @Override
                    public void onArtworkLoaded(ArtworkCache.ArtworkDrawable value) {
                        if (value == null) {
                            if (holder.getPosition() == position) setArtwork(holder, placeholderArt);
                        } else if (holder.getPosition() != position) {
                            value.setInUse(false);
                        } else {
                            holder.image.setAlpha(0.0f);
                            setArtwork(holder, value);
                            holder.image.animate().alpha(1.0f).setDuration(100);
                        }
                    }
                });
            }
        } else {
            setArtwork(holder, placeholderArt);
        }
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when a column is absent; a null cursor
     * leaves the previous indexes untouched.
     */
    @Override
    public Cursor changeCursor(Cursor cursor, String filterText) {
        if (cursor != null) {
            titleColumn = cursor.getColumnIndexOrThrow("FullTitle");
            authorColumn = cursor.getColumnIndexOrThrow("Author");
            descriptionColumn = cursor.getColumnIndexOrThrow("Description");
            artworkPathColumn = cursor.getColumnIndexOrThrow("ArtworkPath");
            subscriptionCountColumn = cursor.getColumnIndexOrThrow("SubscriptionCount");
            if (showCounts) {
                newCountColumn = cursor.getColumnIndexOrThrow("NewCount");
                episodeCountColumn = cursor.getColumnIndexOrThrow("EpisodeCount");
                unlistenedCountColumn = cursor.getColumnIndexOrThrow("UnlistenedCount");
            }
        }

        return super.changeCursor(cursor, filterText);
    }

    /**
     * Keeps description and artwork from the last bind so the click handler can pass them without
     * reading the cursor again.
     */
    public static class PodcastViewHolder extends BaseItemAdapter.ItemViewHolder {
        private String description;
        private String artwork;

        private final TextView newCountView;
        private final CheckableImageView subscribeToggle;

        public PodcastViewHolder(View view) {
            super(view);
            newCountView = view.findViewById(R.id.new_count_text);
            subscribeToggle = view.findViewById(R.id.subscribe_toggle);
        }
    }
}
