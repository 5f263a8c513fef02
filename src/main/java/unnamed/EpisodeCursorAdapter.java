/*
 * Binds podcast episode rows from a database cursor into a list, and can put an extra header row
 * holding a synopsis before those rows. changeCursor looks up the column indexes once per cursor.
 * bindCursor then reads each row through those indexes and fills in the title, date, duration and
 * size text, a played-fraction ring and item flags. Rows with no local file are attached to their
 * live download through a listener, which shows or hides the progress bar and the buttons as the
 * download changes; the listener is dropped on recycle. When filterText is set, each position
 * method shifts by one to make room for the header.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valreVel.cloudPlayer.DownloadService;
import com.valreVel.cloudPlayer.MetadataService;
import com.zendesk.sdk.R;

public class EpisodeCursorAdapter extends BaseItemAdapter<EpisodeCursorAdapter.EpisodeViewHolder> {
    /**
     * Column indexes into the current cursor, set in changeCursor. They stay -1 until a cursor
     * arrives, and getColumnIndex also gives -1 when the cursor lacks a column.
     */
    private int titleColumn = -1;
    private int dateColumn = -1;
    private int durationColumn = -1;
    private int sizeColumn = -1;
    private int locationColumn = -1;
    private int lastPlayColumn = -1;
    private int synopsisColumn = -1;
    private int typeColumn = -1;

    /**
     * When this is non-null, position 0 becomes a header row that shows this text as HTML, and
     * every cursor row moves down by one position.
     */
    private String filterText = null;

    /**
     * Holder for both row kinds; it also gets state and progress callbacks from the download it is
     * attached to.
     */
    public static class EpisodeViewHolder extends BaseItemAdapter.ItemViewHolder implements DownloadService.ProgressListener {
        private final TextView dateView;
        private final ImageButton downloadButton;
        private final ImageButton removeButton;
        private final ImageButton menuButton2;
        private final ImageButton infoButton;
        private final ProgressBar progressBar;

        /**
         * The download this holder listens to. Change it only through setDownloadTask, so that
         * adding and removing the listener always happen in pairs.
         */
        protected DownloadService.DownloadItem downloadTask;

        public EpisodeViewHolder(View v) {
            super(v);

            dateView = (TextView) v.findViewById(2131296743);

            downloadButton = (ImageButton) v.findViewById(2131296435);
            removeButton = (ImageButton) v.findViewById(2131296378);
            menuButton2 = (ImageButton) v.findViewById(2131296419);
            infoButton = (ImageButton) v.findViewById(R.id.info);
            progressBar = (ProgressBar) v.findViewById(2131296736);

            int color = ContextCompat.getColor(v.getContext(), 2131099825);
            // A layout without one of these buttons gives null from findViewById, so only the
            // buttons that exist get tinted.
            ImageButton buttons[] = {downloadButton, removeButton, menuButton2, infoButton};
            for (ImageButton b : buttons) {
                if (b != null) {
                    UiUtils.tintImageView(b, color);
                }
            }

            // The ring is drawn as the subtitle's left compound drawable to show how much was
            // played. It needs explicit bounds because setCompoundDrawables uses the drawable's
            // own bounds, here a 50x50 square.
            if (subtitleText != null) {
                progressDrawable = new ProgressRingDrawable();
                int s = 50;
                progressDrawable.setBounds(0, 0, s, s);
                progressDrawable.setColor(color);

                subtitleText.setCompoundDrawablePadding(15);
            }
        }

        /**
         * Non-null only when the layout has a subtitle view; bindCursor relies on it for episode
         * rows.
         */
        private ProgressRingDrawable progressDrawable;
        /**
         * Raw synopsis from the cursor, kept so the info button can pass it to the episode dialog.
         */
        private String synopsis;

        /**
         * If the task is the same, nothing happens, so the holder is never registered twice.
         * Otherwise the listener leaves the old task before joining the new one, which stops an
         * earlier download from updating a reused row.
         */
        protected void setDownloadTask(DownloadService.DownloadItem task) {
            if (downloadTask != task) {
                if (downloadTask != null) {
                    downloadTask.removeListener(this);
                }

                downloadTask = task;

                if (downloadTask != null) {
                    downloadTask.addListener(this);
                }
            }
        }

        @Override
        public void onStateChanged() {
            // A queued or running download shows the remove button in place of the download
            // button; the progress bar shows only while it runs. With no task, only the download
            // button is visible.
            boolean isScheduled = downloadTask != null && downloadTask.isQueued();
            boolean isDownloading = downloadTask != null && downloadTask.isRunning();
            boolean available = isScheduled || isDownloading;

            progressBar.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
            removeButton.setVisibility(available ? View.VISIBLE : View.GONE);
            downloadButton.setVisibility(available ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onProgressChanged() {
            // With no task attached, the bar is left as it is.
            if (downloadTask == null) return;

            float progress = downloadTask.getProgress();
            // At zero progress the bar spins without a value. For example, 0.25 with a max of 100
            // sets 25, but a download that is not running always shows 0.
            progressBar.setIndeterminate(progress == 0);
            progressBar.setProgress(downloadTask.isRunning() ? (int) (progress * progressBar.getMax()) : 0);
        }
    }

    public EpisodeCursorAdapter(Context context, ItemActionListener listener) {
        super(context, listener);
    }

    /**
     * Rebinding everything is needed because adding or removing the header row shifts every
     * position.
     */
    public void setFilterText(String filterText) {
        if (this.filterText != filterText) {
            this.filterText = filterText;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        // One extra slot for the header row when filterText is set.
        return (filterText != null) ? count + 1 : count;
    }

    @Override
    public long getItemId(int position) {
        if (filterText != null) {
            if (position == 0) {
                // A fixed id for the header, kept apart from the cursor row ids; later positions
                // lose one before the cursor is asked.
                return Integer.MAX_VALUE;
            }

            position--;
        }

        return super.getItemId(position);
    }

    @Override
    public long[] getItemIds() {
        // Uses the cursor's own count and ids, so the header is never included; returns null when
        // there are no rows.
        int count = super.getItemCount();
        if (count == 0) return null;

        long[] ids = new long[count];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = super.getItemId(i);
        }

        return ids;
    }

    private void bindSynopsis(final EpisodeViewHolder holder) {
        // The header shows filterText parsed as HTML. The plain-text form is used only to measure
        // the text and to build the shortened version.
        final Spanned synopsis = Html.fromHtml(filterText);
        String synopsisString = synopsis.toString();

        Context context = holder.itemView.getContext();

        int percentVisible = 4;
        // Before layout the title width is 0, so the large artwork size is used as the width; this
        // also avoids dividing by zero.
        int width = holder.titleText.getWidth();
        if (width == 0) {
            width = MetadataService.getLargeArtworkSize(context);
        }

        // Estimate how many lines the synopsis takes; long ones get shortened
        // behind a button that toggles the full text.
        int textWidth = TextMeasure.measureTextWidth(synopsisString, holder.titleText.getPaint());
        // Despite its name, this holds roughly how many lines the text fills: the total text width
        // divided by the row width.
        int pixels = textWidth / width;

        // Text under four estimated lines is shown in full, with no toggle and no click
        // background.
        if (pixels < percentVisible) {
            holder.itemView.setOnClickListener(null);
            holder.itemView.setBackground(null);

            holder.titleText.setText(synopsis);
            return;
        }

        // This keeps about three lines of characters. For example, 500 characters over 5 lines
        // gives 500 / 5 * 3 = 300. The cut then moves forward to the next space, so no word is
        // split.
        int cutIndex = synopsisString.length() / pixels * (percentVisible - 1);
        int lastSpace = synopsisString.indexOf(' ', cutIndex);
        // If no space comes after the cut, the text is cut right at that index.
        if (lastSpace < 0) {
            lastSpace = cutIndex;
        }
        String buttonText = context.getString(2131755687);
        final String shortSynopsis = synopsisString.substring(0, lastSpace) + "...  " + buttonText.toUpperCase();
        final SpannableString shortSynopsis2 = new SpannableString(shortSynopsis);

        // The span covers the appended button label at the end of the text, making it bold and
        // colored.
        int start = shortSynopsis.length() - buttonText.length();
        int end = shortSynopsis.length();

        int flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
        shortSynopsis2.setSpan(new StyleSpan(Typeface.BOLD), start, end, flags);
        int color = ContextCompat.getColor(context, 2131099675);
        shortSynopsis2.setSpan(new ForegroundColorSpan(color), start, end, flags);

        // The tag holds the toggle state: null or TRUE means shortened, FALSE means full. A fresh
        // or recycled row therefore starts shortened.
        final boolean isShort = holder.titleText.getTag() == null || Boolean.TRUE.equals(holder.titleText.getTag());
        holder.titleText.setText(isShort ? shortSynopsis2 : synopsis);

        // Each click switches between the short and full text and stores the opposite state in the
        // tag; the state is read again at click time, not taken from bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final boolean isShort = holder.titleText.getTag() == null || Boolean.TRUE.equals(holder.titleText.getTag());
                holder.titleText.setText(isShort ? synopsis : shortSynopsis2);
                holder.titleText.setTag(!isShort);
            }
        });
    }

    @Override
    public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder viewHolder, int position) {
        final EpisodeViewHolder holder = (EpisodeViewHolder) viewHolder;
        // Position 0 is the header while filterText is set; later positions lose one so the base
        // class binds the matching cursor row.
        if (filterText != null) {
            if (position == 0) {
                bindSynopsis(holder);
                return;
            }

            position--;
        }

        super.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 is the header row and 0 is an episode row; onCreateViewHolder picks the
        // layout from this.
        return (filterText != null && position == 0) ? 1 : 0;
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        int layout = (viewType == 1) ? 2131493006 : 2131493007;

        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        final EpisodeViewHolder holder = new EpisodeViewHolder(v);

        // Only episode rows get these listeners. Each one reads the holder's id and fields when
        // clicked, so it stays correct after the holder is bound to another row.
        if (viewType != 1) {
            // open the episode
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClicked(-1, holder.getItemId(), holder.titleText.getText().toString(), holder.artworkKey, holder.itemFlags);
                    }
                }
            });

            // start the known download or request a new one
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If a download is already known, it is reset; if not, a new download is
                    // requested. This works only when the listener is the episodes fragment.
                    if (holder.downloadTask != null) {
                        holder.downloadTask.reset();
                    } else {
                        if (!(listener instanceof PodcastEpisodesFragment)) return;
                        ((PodcastEpisodesFragment) listener).downloadEpisode(holder.getItemId());
                    }
                }
            });

            // cancel the download
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!(listener instanceof PodcastEpisodesFragment)) return;
                    ((PodcastEpisodesFragment) listener).cancelEpisodeDownload(holder.getItemId());
                }
            });

            // delete file
            holder.menuButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!(listener instanceof PodcastEpisodesFragment)) return;
                    ((PodcastEpisodesFragment) listener).deleteEpisode(holder.getItemId());
                }
            });

            // open info dialog
            holder.infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!(listener instanceof PodcastEpisodesFragment)) return;
                    ((PodcastEpisodesFragment) listener).showEpisodeDialog(holder.getItemId(), holder.titleText.getText().toString(), holder.synopsis);
                }
            });
        }

        return holder;
    }

    @Override
    public void bindCursor(EpisodeViewHolder holder, Cursor cursor) {
        super.bindCursor(holder, cursor);

        // The application context is used to format the date and the duration strings.
        Context context = holder.itemView.getContext().getApplicationContext();

        holder.titleText.setText(cursor.getString(titleColumn));

        long time = cursor.getLong(dateColumn);
        // A date of 0 means "unknown" and clears the date view.
        if (time != 0) {
            // The date is uppercased and its spaces become line breaks, so each word of the short
            // month-and-day form sits on its own line.
            String timeString = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH).toUpperCase().replace(" ", "\n");
            holder.dateView.setText(timeString);
        } else {
            holder.dateView.setText("");
        }

        long duration = cursor.getLong(durationColumn);

        CharSequence subtitleText;
        // Under an hour, whole minutes go into a format string, so 2,700,000 ms gives 45. From an
        // hour up, the seconds are formatted as elapsed time, so 5,400,000 ms becomes 5400 s,
        // shown as 1:30:00. A zero or negative duration gives no text.
        if (duration > 0) {
            if (duration < DateUtils.HOUR_IN_MILLIS) {
                long minutes = duration / DateUtils.MINUTE_IN_MILLIS;
                subtitleText = context.getString(2131755529, minutes);
            } else {
                subtitleText = DateUtils.formatElapsedTime(duration / 1000);
            }
        } else {
            subtitleText = "";
        }

        long size = cursor.getLong(sizeColumn);
        String sizeString = VersionUtils.formatSize(size);
        if (sizeString != null) {
            // The index points at the middle dot joining duration and size. For example, "45 min"
            // (6 chars) gives index 7, the dot in "45 min · 12 MB". With an empty duration, index
            // 1 is the dot in " · 12 MB". Only that dot is made bold.
            int index = subtitleText.length() + 1;
            subtitleText = String.format("%s \u00B7 %s", subtitleText, sizeString);
            SpannableString s = new SpannableString(subtitleText);
            s.setSpan(new StyleSpan(Typeface.BOLD), index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            subtitleText = s;
        }
        holder.subtitleText.setText(subtitleText);

        long lastPlayPosition = cursor.getLong(lastPlayColumn);
        // The ring shows the played fraction as a level from 0 to 100. For example, 900,000 of
        // 1,800,000 ms gives 50. An unknown duration, or a position past the end such as
        // Long.MAX_VALUE from mark-as-played, shows a full ring.
        if (lastPlayPosition > 0) {
            float playTimePercentage = 1.0f;
            if (duration != 0) {
                playTimePercentage = Math.min(1.0f, (float) lastPlayPosition / duration);
            }

            holder.progressDrawable.setLevel((int) (100 * playTimePercentage));
            holder.subtitleText.setCompoundDrawables(holder.progressDrawable, null, null, null);
        } else {
            holder.subtitleText.setCompoundDrawables(null, null, null, null);
        }

        // A non-empty location means the episode file is on the device. Flag bit 1 goes into the
        // click callback, and the file's menu button is shown only then.
        boolean hasFile = !TextUtils.isEmpty(cursor.getString(locationColumn));
        if (hasFile) {
            holder.itemFlags |= 1;
        }
        holder.menuButton2.setVisibility(hasFile ? View.VISIBLE : View.GONE);

        // Downloaded episodes hide all download controls and stop listening. Otherwise the
        // download for this episode id is looked up and attached, and both callbacks run once so
        // the row matches the current state before any change arrives.
        if (hasFile) {
            holder.progressBar.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.GONE);
            holder.removeButton.setVisibility(View.GONE);

            holder.setDownloadTask(null);
        } else {
            DownloadService.DownloadItem info = DownloadService.getTask(1, holder.getItemId());
            holder.setDownloadTask(info);

            holder.onStateChanged();
            holder.onProgressChanged();
        }

        holder.synopsis = cursor.getString(synopsisColumn);

        String type = cursor.getString(typeColumn);
        if (type != null) {
            if (type.startsWith("video/")) {
                // Flag bit 8 marks media whose MIME type starts with "video/".
                holder.itemFlags |= 8;
            }
        }
    }

    @Override
    public Cursor changeCursor(Cursor cursor, String filter) {
        // A null cursor leaves the old indexes in place; they are only used again once a new
        // cursor is bound.
        if (cursor != null) {
            titleColumn = cursor.getColumnIndex("FullTitle");
            dateColumn = cursor.getColumnIndex("PublicationDate");
            durationColumn = cursor.getColumnIndex("Duration");
            sizeColumn = cursor.getColumnIndex("Size");

            locationColumn = cursor.getColumnIndex("Location");
            lastPlayColumn = cursor.getColumnIndex("LastPlayPosition");
            synopsisColumn = cursor.getColumnIndex("Synopsis");

            typeColumn = cursor.getColumnIndex("Type");
        }

        return super.changeCursor(cursor, filter);
    }

    @Override
    public void onViewRecycled(androidx.recyclerview.widget.RecyclerView.ViewHolder viewHolder) {
        super.onViewRecycled(viewHolder);
        final EpisodeViewHolder holder = (EpisodeViewHolder) viewHolder;
        // Detaches the recycled holder from its download, so progress callbacks stop changing a
        // row that will be reused.
        holder.setDownloadTask(null);
    }
}
