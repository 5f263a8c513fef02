/*
 * Binds song rows from an NGMediaStore cursor into view holders: title, artist, track number,
 * selection marker and artwork loaded through ArtworkCache. changeCursor caches the column indexes
 * that bindViewHolder and getSectionName read, so the cursor must be set through it before rows
 * bind. setPlaylistId should come first, because the MediaId index is looked up only while a
 * playlist is set. In playlist mode, dragging a row rewrites PlayOrder for each row between the
 * old and new positions in one batch. Sorting by Duration switches section names to the track
 * length.
 */
package unnamed;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.valreVel.providers.NGMediaStore;

import java.util.ArrayList;

// The cursor adapter of SongsFragment (NextGenSongsFragment uses SongsAdapter, in SongsAdapter.kt).
class SongsCursorAdapter extends BaseCursorAdapter implements DraggableItemAdapter<BaseCursorAdapter.ViewHolder> {
    /**
     * The sort columns offered as indexable columns through getIndexableColumns.
     */
    public static final String[] PROJECTION = {NGMediaStore.Media.sortOrder, NGMediaStore.Media.defaultSortOrder};
    public static final String[] SORT_COLUMNS = {NGMediaStore.Media.sortOrder, NGMediaStore.Media.defaultSortOrder, "Duration DESC", "Duration"};

    /**
     * A Duration index always reports sections; other index columns defer to the base adapter.
     */
    @Override
    public boolean hasSections() {
        if (!"Duration".equals(indexColumn)) {
            return super.hasSections();
        }

        return true;
    }

    @Override
    public String getSectionName(int position) {
        if (!"Duration".equals(indexColumn)) {
            return super.getSectionName(position);
        }

        // Returns null when no cursor is set or the position is out of range. Durations are stored
        // in milliseconds, so 245000 ms is passed on as 245 seconds.
        Cursor cursor = getCursor();
        if (cursor == null) return null;
        if (!cursor.moveToPosition(position)) return null;

        long duration_ms = cursor.getLong(durationIndex);

        return VersionUtils.formatElapsedTime(context, duration_ms / 1000L);
    }

    @Override
    public boolean onCheckCanDrop(int fromPosition, int toPosition) {
        return true;
    }

    /**
     * Ordered only for a set playlist sorted by PlayOrder; setPlaylistId already turns negative
     * ids into null.
     */
    @Override
    protected boolean isPlaylistOrdered() {
        return playlistId != null && playlistId >= 0L && "PlayOrder".equals(sortColumn);
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        Log.d("SongsAdapter", "onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");
        // Equal positions need no write and no notification.
        if (fromPosition == toPosition) return;

        // Ids are read by position from the cursor as it stands, before any write. The dragged row
        // takes PlayOrder toPosition and each row in between shifts one step toward the gap.
        // Moving 2 to 5 gives the dragged row 5 and rows 3, 4, 5 the values 2, 3, 4. Moving 5 to 2
        // gives it 2 and rows 4, 3, 2 the values 5, 4, 3.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Uri uri = NGMediaStore.Collection2.CollectionMembers.getMembersUri(playlistId);

        operations.add(ContentProviderOperation.newUpdate(uri).withSelection("_id=?", new String[]{
                String.valueOf(getItemId(fromPosition))
        }).withValue("PlayOrder", Integer.valueOf(toPosition)).build());

        if (toPosition > fromPosition) {
            for (int i = fromPosition + 1; i <= toPosition; i++) {
                operations.add(ContentProviderOperation.newUpdate(uri).withSelection("_id=?", new String[]{
                        String.valueOf(getItemId(i))
                }).withValue("PlayOrder", Integer.valueOf(i - 1)).build());
            }
        } else if (toPosition < fromPosition) {
            for (int i = fromPosition - 1; i >= toPosition; i--) {
                operations.add(ContentProviderOperation.newUpdate(uri).withSelection("_id=?", new String[]{
                        String.valueOf(getItemId(i))
                }).withValue("PlayOrder", Integer.valueOf(i + 1)).build());
            }
        }

        // The playlist's DateModified is stamped in the same batch as the order changes.
        operations.add(ContentProviderOperation.newUpdate(NGMediaStore.Collection2.getCollectionUri(playlistId)).withValue("DateModified", Long.valueOf(System.currentTimeMillis())).build());

        // applyBatch hands all updates to the provider together. On failure the error is logged
        // and notifyItemMoved is skipped, so the row stays where it was on screen.
        try {
            context.getContentResolver().applyBatch(NGMediaStore.authority, operations);
        } catch (Exception e) {
            Log.e("SongsAdapter", "applyBatch error", e);
            return;
        }

        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public boolean onCheckCanStartDrag(BaseCursorAdapter.ViewHolder holder, int position, int x, int y) {
        // A drag starts only when the handle is visible and the touch x is less than the handle's
        // start margin plus its width.
        if (holder.handleView.getVisibility() != View.VISIBLE) return false;

        return x < TextMeasure.getMarginStart(holder.handleView) + holder.handleView.getWidth();
    }

    private String unknownArtistLabel = null;

    /**
     * Column indexes stay -1 until changeCursor looks them up; getColumnIndex also gives -1 for a
     * missing column.
     */
    private int titleIndex = -1;
    private int artistIndex = -1;
    private int localPathIndex = -1;
    private int mediaIdIndex = -1;
    private int durationIndex = -1;
    private int trackNumberIndex = -1;
    private int artworkPathIndex = -1;
    private int albumArtPathIndex = -1;
    private Long playlistId = null;
    /**
     * The row whose id equals this shows selectedIndicator. In playlist mode it is compared with
     * the media id, otherwise with the row id.
     */
    private long selectedId = -1L;
    private Drawable defaultArt = null;

    public SongsCursorAdapter(Context context, BaseItemAdapter.ItemActionListener listener, boolean showArtwork) {
        super(context, listener, showArtwork);
        unknownArtistLabel = context.getString(2131755836);
        if (showArtwork) {
            defaultArt = ArtworkCache.getInstance().getDefaultListArtwork();
        }
    }

    /**
     * Null and negative ids both mean no playlist. The adapter redraws only when the stored value
     * changes.
     */
    public void setPlaylistId(Long playlistId) {
        Long oldPlaylistId = this.playlistId;

        if (playlistId == null || playlistId < 0L) {
            playlistId = null;
        }

        this.playlistId = playlistId;

        if (oldPlaylistId != this.playlistId) {
            notifyDataSetChanged();
        }
    }

    /**
     * Redraws every row so the indicator leaves the old row and appears on the new one.
     */
    public void setSelectedId(long selectedId) {
        if (this.selectedId != selectedId) {
            this.selectedId = selectedId;
            notifyDataSetChanged();
        }
    }

    @Override
    public void bindViewHolder(ViewHolder holder, Cursor cursor) {
        super.bindViewHolder(holder, cursor);

        if (trackNumberIndex == -1 || cursor.isNull(trackNumberIndex)) {
            holder.trackNumberView.setVisibility(View.GONE);
        } else {
            holder.trackNumberView.setVisibility(View.VISIBLE);
            // Only the last three digits are shown, so a stored 2005 displays as 5. A missing
            // column or a null value hides the view instead.
            int trackNumber = cursor.getInt(trackNumberIndex) % 1000;
            holder.trackNumberView.setText(String.valueOf(trackNumber));
        }

        // In playlist mode with a MediaId column, the media id is compared, since there the row id
        // is the member row's _id that onMoveItem updates. Otherwise the row id is compared.
        long id = playlistId != null && mediaIdIndex != -1 ? cursor.getLong(mediaIdIndex) : holder.getItemId();
        holder.selectedIndicator.setVisibility(selectedId == id ? View.VISIBLE : View.GONE);

        String title = cursor.getString(titleIndex);
        String artist = cursor.getString(artistIndex);
        // An artist of <unknown> is replaced by the label read in the constructor.
        if ("<unknown>".equals(artist)) {
            artist = unknownArtistLabel;
        }

        boolean isLocal = !cursor.isNull(localPathIndex);

        holder.titleText.setText(title);
        holder.subtitleText.setText(artist);
        // Bit 1 of itemFlags marks a row that has a LocalPath.
        if (isLocal) {
            holder.itemFlags |= 1;
        }

        if (showArtwork) {
            String artLocalPath = null;

            // Track artwork is preferred over album artwork; with neither, the default art is
            // shown.
            if (!cursor.isNull(artworkPathIndex)) {
                artLocalPath = cursor.getString(artworkPathIndex);
            } else if (!cursor.isNull(albumArtPathIndex)) {
                artLocalPath = cursor.getString(albumArtPathIndex);
            }

            if (artLocalPath != null) {
                String artworkUrl = "file://" + artLocalPath;
                ArtworkCache.ArtworkDrawable artworkDrawable = ArtworkCache.getInstance().getCached(artworkUrl, 0);
                if (artworkDrawable != null) {
                    setArtwork(holder, artworkDrawable);
                } else {
                    // The position is captured so the callback can tell whether the holder was
                    // rebound to another row before the load finished. A null load falls back to
                    // default art only if the holder still shows this row, and a successful one
                    // fades in over 100 ms.
                    final int position = holder.getPosition();

                    holder.artworkRequest = ArtworkCache.getInstance().load(artworkUrl, 0, new ArtworkCache.ArtworkListener() {
                        public void onArtworkLoaded(ArtworkCache.ArtworkDrawable artwork) {
                            if (artwork == null) {
                                if (holder.getPosition() == position) {
                                    setArtwork(holder, defaultArt);
                                }
                            } else if (holder.getPosition() != position) {
                                // the holder was recycled for another row meanwhile
                                artwork.setInUse(false);
                            } else {
                                holder.image.setAlpha(0.0F);
                                setArtwork(holder, artwork);
                                holder.image.animate().alpha(1.0F).setDuration(100L);
                            }
                        }
                    });
                }
            } else {
                setArtwork(holder, defaultArt);
            }
        }
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(SongsCursorAdapter.ViewHolder holder, int position) {
        // Null puts no range limit on where a row may be dragged.
        return null;
    }

    @Override
    protected String[] getIndexableColumns() {
        return PROJECTION;
    }

    @Override
    public Cursor changeCursor(Cursor cursor, String indexColumn) {
        // The base swap runs first. The checks below read the indexColumn field rather than the
        // parameter.
        Cursor oldCursor = super.changeCursor(cursor, indexColumn);

        if (cursor != null) {
            titleIndex = cursor.getColumnIndex("Title");
            artistIndex = cursor.getColumnIndex("ArtistName");
            localPathIndex = cursor.getColumnIndex("LocalPath");
            // localColumn and explicitColumn are base-class fields, filled from SourceType and
            // Pinned.
            localColumn = cursor.getColumnIndex("SourceType");
            explicitColumn = cursor.getColumnIndex("Pinned");
            trackNumberIndex = cursor.getColumnIndex("TrackNumber");

            // mediaIdIndex is refreshed only while a playlist is set, and durationIndex only for a
            // Duration index; otherwise both keep their earlier values.
            if (playlistId != null) {
                mediaIdIndex = cursor.getColumnIndex("MediaId");
            }

            if ("Duration".equals(this.indexColumn)) {
                durationIndex = cursor.getColumnIndex("Duration");
            }

            artworkPathIndex = cursor.getColumnIndex("ArtworkLocalPath");
            albumArtPathIndex = cursor.getColumnIndex("AlbumArtworkLocalPath");
        }

        return oldCursor;
    }
}
