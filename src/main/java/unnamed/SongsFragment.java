/*
 * Shows a list of songs from NGMediaStore, filtered by the fragment's Long arguments
 * (CollectionId, AlbumId, ArtistId, GenreId, ComposerId) and by the current text filter.
 * onCreateLoader builds the URI, projection, WHERE clause and ORDER BY for a CursorLoader, and the
 * rows are shown through a SongsCursorAdapter. A CollectionId of zero or more is handled as a
 * playlist: the members URI, a drag-drop wrapped adapter, PlayOrder as the default sort and a
 * visible playlist-position sort item. Clicks either hand a media URI back to a picking activity
 * or queue every loaded id for playback. A collection id set before the adapter exists is held in
 * pendingCollectionId until createAdapter runs.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.valreVel.providers.NGMediaStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class SongsFragment extends ItemListFragment implements BaseItemAdapter.ItemActionListener {

    /**
     * Created only for playlists in setupAdapter; it is released and set to null in onDestroyView.
     */
    private RecyclerViewDragDropManager collectionHelper = null;
    /**
     * The wrapped adapter that the RecyclerView actually holds; it stays null for non-playlist
     * lists.
     */
    private RecyclerView.Adapter listAdapter = null;

    /**
     * A reload through onDataChanged happens only when an existing key gets a different value. A
     * first store stays silent, whether the bundle was missing or the key was absent. For example,
     * AlbumId 5 then 5 does not reload, while 5 then 7 does. Returns this so calls can be chained.
     */
    @Override
    public BaseFragment putLongArg(String key, long value) {
        boolean changed = false;
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        } else if (args.containsKey(key) && args.getLong(key) != value) {
            changed = true;
        }
        args.putLong(key, value);
        if (changed) {
            onDataChanged();
        }
        return this;
    }

    /**
     * Each chained put checks its own key, so changing all three ids can call onDataChanged up to
     * three times.
     */
    public void setAlbumArguments(long albumId, long genreId, long composerId) {
        putLongArg("AlbumId", albumId)
                .putLongArg("AlbumGenreId", genreId)
                .putLongArg("AlbumComposerId", composerId);
    }

    /**
     * Before the adapter exists, the id is stashed and applied later by createAdapter. Because -1
     * marks "nothing pending", a pending value of -1 is dropped.
     */
    public void setCollectionId(long collectionId) {
        if (adapter != null) {
            ((SongsCursorAdapter)adapter).setSelectedId(collectionId);
        } else {
            pendingCollectionId = collectionId;
        }
    }

    private long pendingCollectionId = -1L;

    /**
     * Maps CollectionId to a sort code from SORTS: zero or more gives 10 (PlayOrder), -2 gives 6
     * (DateAdded DESC), -3 gives 5 (PlayCount DESC) and -4 gives 4 (UserRating DESC). Other
     * negative ids are logged and, like a missing id, fall back to the base default.
     */
    @Override
    protected int getDefaultSort() {
        Long collectionId = getLongArg("CollectionId");
        if (collectionId != null) {
            if (collectionId >= 0L) {
                return 10;
            } else if (collectionId == -2L) {
                return 6;
            } else if (collectionId == -3L) {
                return 5;
            } else if (collectionId == -4L) {
                return 4;
            } else {
                Log.d("SongsFragment", "unhandled default sort order for collectionId=" + collectionId);
            }
        }
        return super.getDefaultSort();
    }

    /**
     * Builds a preference key from the first present argument only, in the order listed. With key
     * "Sort", AlbumId 42 and no CollectionId, the result is "SongsSort-AlbumId-42". AlbumGenreId
     * and AlbumComposerId never enter the key.
     */
    @Override
    protected String readPref(String key) {
        String prefName = String.format("Songs%s", key);
        String[] args = {"CollectionId", "AlbumId", "ArtistId", "GenreId", "ComposerId"};
        for (String arg : args) {
            Long value = getLongArg(arg);
            if (value != null) {
                // Locale.US keeps the digits of %d ASCII whatever the device locale is.
                prefName += String.format(Locale.US, "-%s-%d", arg, value);
                break;
            }
        }
        return prefName;
    }

    @Override
    protected Uri getContentUri() {
        Long collectionId = getLongArg("CollectionId");
        if (collectionId != null && collectionId >= 0L) {
            return NGMediaStore.Collection2.CollectionMembers.getMembersUri(collectionId.longValue());
        }
        return NGMediaStore.Media.CONTENT_URI;
    }

    @Override
    protected void setupAdapter(Context ctx) {
        // Real playlists (id zero or more) get the adapter wrapped by a drag-drop manager instead of
        // the base setup.
        Long collectionId = getLongArg("CollectionId");
        if (collectionId != null && collectionId >= 0L) {
            adapter = createAdapter(ctx);
            // The adapter is wrapped before being set on the RecyclerView, and the manager is
            // attached to the view only after that.
            collectionHelper = new RecyclerViewDragDropManager();
            listAdapter = collectionHelper.createWrappedAdapter(adapter);
            recyclerView.setAdapter(listAdapter);
            collectionHelper.attachRecyclerView(recyclerView);
        } else {
            super.setupAdapter(ctx);
        }
    }

    @Override
    public void onDestroyView() {
        Log.d("SongsFragment", "onDestroyView");
        // The drag-drop manager is released before the base teardown, and the wrapper chain is
        // released after it.
        if (collectionHelper != null) {
            collectionHelper.release();
            collectionHelper = null;
        }

        super.onDestroyView();

        if (listAdapter != null) {
            WrapperAdapterUtils.releaseAll(listAdapter);
            listAdapter = null;
        }

    }

    @Override
    protected BaseItemAdapter createAdapter(Context ctx) {
        // The third argument is false only when this instance is an AlbumArtistFragment.
        SongsCursorAdapter adapter = new SongsCursorAdapter(ctx, this, !(SongsFragment.this instanceof AlbumArtistFragment));
        // A stashed collection id is applied once and then reset to the -1 sentinel.
        if (pendingCollectionId != -1L) {
            adapter.setSelectedId(pendingCollectionId);
            pendingCollectionId = -1L;
        }
        return adapter;
    }

    @Override
    protected int getLoaderId() {
        return 1936195715;
    }

    @Override
    protected int getEmptyTextResId() {
        // Any CollectionId, negative ones included, selects the playlist empty text.
        Long collectionId = getLongArg("CollectionId");
        if (collectionId != null) {
            return R.string.no_songs_in_playlist;
        }
        return super.getEmptyTextResId();
    }

    @Override
    protected int getCountPluralRes() {
        return R.plurals.NNNsongs;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((SongsCursorAdapter)adapter).setPlaylistId(getLongArg("CollectionId"));

        super.onLoadFinished(loader, data);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        BaseActivity activity = (BaseActivity)getActivity();
        // No activity means no loader is created.
        if (activity == null) {
            return null;
        }

        Context c = activity.getApplicationContext();

        StringBuilder where = new StringBuilder();
        ArrayList<String> whereArgs = new ArrayList<>();
        ArrayList<String> columns = new ArrayList<>();

        if (getArguments() == null) {
            args = new Bundle();
        }

        Long playlistId = getLongArg("CollectionId");

        // -1 stands for an absent argument in all the checks below.
        long albumId = getLongArgOrDefault("AlbumId", -1L);
        long artistId = getLongArgOrDefault("ArtistId", -1L);
        long genreId = getLongArgOrDefault("GenreId", -1L);
        long composerId = getLongArgOrDefault("ComposerId", -1L);

        Uri contentUri;

        // Any CollectionId, including negative ones, switches to the members URI here, while
        // getContentUri and setupAdapter only do so for ids of zero or more.
        if (playlistId != null) {
            // Playlist rows carry their own _id plus MediaId, and no Type=audio condition is added
            // here.
            contentUri = NGMediaStore.Collection2.CollectionMembers.getMembersUri(playlistId);
            columns.add("_id");
            columns.add("MediaId");
        } else {
            contentUri = NGMediaStore.Media.CONTENT_URI;
            // Library rows always start with a Type condition that keeps audio media only.
            columns.add("_id");
            where.append("Type=?");
            whereArgs.add(String.valueOf(NGMediaStore.MediaType.Audio.getVal()));

            // Album wins over artist, genre and composer; of these, only the first present one is
            // applied.
            if (albumId != -1L) {
                where.append(" AND AlbumId=?");
                whereArgs.add(String.valueOf(albumId));
                columns.add("TrackNumber");
                // AlbumGenreId and AlbumComposerId only narrow an album query and are ignored
                // without AlbumId.
                long albumGenreId = getLongArgOrDefault("AlbumGenreId", -1L);
                if (albumGenreId != -1L) {
                    where.append(" AND GenreId=?");
                    whereArgs.add(String.valueOf(albumGenreId));
                }
                long albumComposerId = getLongArgOrDefault("AlbumComposerId", -1L);
                if (albumComposerId != -1L) {
                    where.append(" AND ComposerId=?");
                    whereArgs.add(String.valueOf(albumComposerId));
                }
            } else if (artistId != -1L) {
                where.append(" AND ArtistId=?");
                whereArgs.add(String.valueOf(artistId));
            } else if (genreId != -1L) {
                where.append(" AND GenreId=?");
                whereArgs.add(String.valueOf(genreId));
            } else if (composerId != -1L) {
                where.append(" AND ComposerId=?");
                whereArgs.add(String.valueOf(composerId));
            }
        }

        // Columns shared by both the playlist and the library queries.
        columns.add("Title");
        columns.add("ArtistName");
        columns.add("LocalPath");
        columns.add("SourceType");
        columns.add("Pinned");
        columns.add("ArtworkLocalPath");
        columns.add("AlbumArtworkLocalPath");

        if (!TextUtils.isEmpty(filter)) {
            String[] words = filter.split(" ");
            // A single word such as "codec:flac" filters by codec; the length check makes sure a
            // name follows the prefix.
            if (words.length == 1 && words[0].length() > 6 && words[0].startsWith("codec:")) {
                NGMediaStore.AudioCodec codec = NGMediaStore.AudioCodec.fromCodecName(words[0].substring(6));
                // where may still be empty on the playlist path, so " AND " is only added after an
                // existing condition.
                if (where.length() > 0) {
                    where.append(" AND ");
                }
                where.append("AudioCodec=?");
                whereArgs.add(String.valueOf(codec.getVal()));
            } else if (words.length == 1 && words[0].length() > 4 && words[0].startsWith("src:")) {
                // "cloud" matches three cloud source types written into the SQL as literals rather
                // than bound arguments. "local" matches the local source, and any other value adds
                // no condition.
                String flt = words[0].substring(4);
                if ("cloud".equals(flt)) {
                    if (where.length() > 0) {
                        where.append(" AND ");
                    }
                    where.append("SourceType IN (")
                            .append(NGMediaStore.SourceType.Dropbox.getVal())
                            .append(",")
                            .append(NGMediaStore.SourceType.OneDrive.getVal())
                            .append(",")
                            .append(NGMediaStore.SourceType.GoogleDrive.getVal())
                            .append(")");
                } else if ("local".equals(flt)) {
                    if (where.length() > 0) {
                        where.append(" AND ");
                    }
                    where.append("SourceType=")
                            .append(NGMediaStore.SourceType.Local.getVal());
                }
            } else {
                // Each space-separated word must appear somewhere in artist name concatenated with
                // title, so "foo bar" requires both words; empty words from double spaces become
                // "%%" and match every row.
                for (int i = 0; i < words.length; i++) {
                    if (where.length() > 0) {
                        where.append(" AND ");
                    }
                    where.append("IFNULL(ArtistName,'')||");
                    where.append("Title LIKE ?");
                    whereArgs.add("%" + words[i] + "%");
                }
            }
        }

        String[] selectionArgs = null;
        String selection = null;

        // Local pick intents and the downloaded-only setting both limit rows to those with a local
        // file.
        if (activity.isLocalPickIntent() || SettingsUtils.getDownloadedOnly(c)) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append("LocalPath IS NOT NULL");
        }

        selection = where.toString();

        // An empty clause becomes a null selection with null arguments. Otherwise the bound
        // arguments are passed, even if there are none, as with "src:local" on a playlist.
        if (selection.length() == 0) {
            selection = null;
        } else {
            selectionArgs = whereArgs.toArray(new String[whereArgs.size()]);
        }

        String sortClause = getSortClause(sortOrder, sortReverse, albumId);

        // sortCol keeps its direction, as in "Year DESC". If it is listed in SORT_COLUMNS, only
        // the bare name before the space ("Year") is added to the projection.
        String sortCol = sortClause.split(",")[0];

        // make sure the primary sort column is part of the projection
        if (Arrays.asList(SongsCursorAdapter.SORT_COLUMNS).contains(sortCol)) {
            String actualSortCol = sortCol.split(" ")[0];
            columns.add(actualSortCol);
        }

        return new CursorLoader(c, contentUri, columns.toArray(new String[columns.size()]), selection, selectionArgs, sortClause);
    }

    /**
     * Builds "primary, secondary" ORDER BY text. Sort 2 inside an album gives "Year DESC,
     * TrackNumber ASC". Sort 9 inside an album takes the final branch and gets Media.sortOrder as
     * its secondary. Sort 0 or 10 outside an album has no secondary.
     */
    private static String getSortClause(int sortOrder, boolean sortReverse, long albumId) {

        String[] clauses = {null, null};

        switch (sortOrder) {
            case 0:
                clauses[0] = NGMediaStore.Media.sortOrder;
                break;
            case 1:
                clauses[0] = NGMediaStore.Media.artistSortOrder;
                break;
            case 2:
                clauses[0] = "Year DESC";
                break;
            case 3:
                clauses[0] = "Duration DESC";
                break;
            case 4:
                clauses[0] = "UserRating DESC";
                break;
            case 5:
                clauses[0] = "PlayCount DESC";
                break;
            case 6:
                clauses[0] = "DateAdded DESC";
                break;
            case 9:
                clauses[0] = "TrackNumber ASC";
                break;
            case 10:
                clauses[0] = "PlayOrder";
                break;
            // Values the sort menu does not give (see SORTS) throw.
            default:
                throw new IllegalStateException("unhandled sorting value: " + sortOrder);
        }

        if (sortReverse) {
            // Only the primary clause is reversed; the secondary keeps its direction.
            clauses[0] = ContentUtils.reverseSortOrder(clauses[0]);
        }

        // within an album, songs are ordered by track number as secondary sort
        if (albumId != -1L && sortOrder != 9) {
            clauses[1] = "TrackNumber ASC";
        } else if (sortOrder == 0 || sortOrder == 10) {
            clauses[1] = null;
        } else {
            clauses[1] = NGMediaStore.Media.sortOrder;
        }


        return clauses[1] != null ? (clauses[0] + ", " + clauses[1]) : clauses[0];
    }

    /**
     * Returns one id per cursor row, in cursor order. A null cursor gives null, and an empty
     * cursor gives an array of length 0. The cursor is left on its last row.
     */
    protected Long[] collectItemIds() {
        Cursor c = adapter.getCursor();
        if (c == null) {
            return null;
        }

        Long[] selected = new Long[c.getCount()];
        if (c.moveToFirst()) {
            int idx = 0;
            Long playlistId = getLongArg("CollectionId");
            // The id column follows the same playlist rule as getContentUri, an id of zero or more.
            int colId = c.getColumnIndex(playlistId != null && playlistId >= 0L
                    ? "MediaId"
                    : "_id");
            for (;;) {
                selected[idx++] = c.getLong(colId);
                if (!c.moveToNext()) {
                    break;
                }
            }
        }

        return selected;
    }

    @Override
    public void onItemClicked(int position, long itemId, String itemName, String itemUri, int data) {
        BasePlayerActivity activity = (BasePlayerActivity)getActivity();
        if (activity != null && activity.checkDataUseForFlags(data)) {
            if (activity.isPickIntent()) {
                // return activity result to pick data intent
                Intent result = new Intent();
                result.putExtra(Intent.EXTRA_TITLE, itemName);
                result.setData(NGMediaStore.Media.getMediaUri(itemId));
                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
            } else {
                // The whole list is queued and playback starts at the clicked position;
                // onFabClick instead starts at 0 with the last argument true.
                playItems(collectItemIds(), position, false);
            }
        }
    }

    @Override
    protected void onFabClick() {
        // Queues every loaded item starting at 0, passing true where a row click passes false.
        playItems(collectItemIds(), 0, true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.songs_list_menu, menu);
    }

    /** Sort menu items and the songs list's own sort codes, those of getSortClause and getDefaultSort. */
    static final int[][] SORTS = {
            {R.id.sort_title, 0}, {R.id.sort_artist, 1}, {R.id.sort_year, 2}, {R.id.sort_duration, 3},
            {R.id.sort_rating, 4}, {R.id.sort_play_count, 5}, {R.id.sort_date_added, 6},
            {R.id.sort_track, 9}, {R.id.sort_playlist, 10}};

    /**
     * An unknown menu id falls back to getDefaultSort rather than failing.
     */
    @Override
    protected int sortFromMenuId(int menuId) {
        for (int[] sort : SORTS) {
            if (sort[0] == menuId) return sort[1];
        }
        return getDefaultSort();
    }

    /**
     * Checks the item whose code equals the current sortOrder. The playlist-position item is shown
     * only when CollectionId is zero or more, matching setupAdapter and getContentUri.
     */
    @Override
    public void updateSortMenu(Menu menu) {
        for (int[] sort : SORTS) {
            MenuItem item = menu.findItem(sort[0]);
            if (item != null) item.setChecked(sort[1] == sortOrder);
        }

        MenuItem playlistPositionMenuItem = menu.findItem(R.id.sort_playlist);
        if (playlistPositionMenuItem != null) {
            Long playlistId = getLongArg("CollectionId");
            playlistPositionMenuItem.setVisible(playlistId != null && playlistId >= 0L);
        }
    }

    @Override
    protected int getSortMenuResId() {
        return R.menu.musicitemlist_sort;
    }

}
