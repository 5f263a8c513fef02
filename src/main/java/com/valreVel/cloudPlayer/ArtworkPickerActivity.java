/*
 * Lets the user choose new artwork for one song, album or artist, then saves the choice and
 * closes. The activity hosts one ArtworkPickerFragment and passes the intent extras "ItemType" and
 * "ItemId" to it as arguments. The fragment starts LoadArtworkTask in the background, and the task
 * posts each candidate back as a message to be appended to a grid adapter. Candidates come from
 * online searches, pictures embedded in the audio, and image files beside the audio. Tapping a
 * tile, or picking an image through the system picker in the options menu, ends in setArtwork,
 * which saves the URI through ArtworkService by item type.
 */
package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.db.MediaDatabase;
import com.valreVel.media.DTMediaMetadataRetriever;
import com.valreVel.providers.NGMediaStore;
import com.zendesk.sdk.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import unnamed.ArtworkUtils.ArtworkFetcher;
import unnamed.BaseActivity;
import unnamed.BaseFragment;
import unnamed.PlayableItem;
import unnamed.PremiumUtils;
import unnamed.SettingsUtils;
import unnamed.MediaLookup;
import unnamed.FileUtils;
import unnamed.AdapterBase;
import unnamed.GridSpacingItemDecoration;
import androidx.fragment.app.FragmentTransaction;

public class ArtworkPickerActivity extends BaseActivity {
    private static final String TAG = "ArtworkPickerActivity";

    /**
     * Item kinds carried in the "ItemType" extra; createIntent sets them, and both the background
     * task and setArtwork branch on them.
     */
    private static final int ITEM_MEDIA = 1;
    private static final int ITEM_ALBUM = 2;
    private static final int ITEM_ARTIST = 3;

    /**
     * Request code that ties onActivityResult to the image picker launched from the options menu.
     */
    private static final int ARTWORK_PICKER_CODE = 3829;

    /**
     * Grid adapter that shows each candidate's thumbnail with a label naming its source, and
     * forwards taps to the listener given at construction.
     */
    static class ArtworkAdapter extends AdapterBase<ArtworkItem> {

        public interface ArtworkClickListener {
            void onItemClick(ArtworkItem item);
        }

        /**
         * When null, taps on tiles are ignored.
         */
        private ArtworkClickListener listener = null;

        public ArtworkAdapter(ArtworkClickListener listener) {
            this.listener = listener;
        }

        public static class ArtworkViewHolder extends RecyclerView.ViewHolder {
            protected final ImageView image;
            protected final TextView text;

            public ArtworkViewHolder(View view) {
                super(view);

                image = (ImageView) view.findViewById(R.id.image);
                text = (TextView) view.findViewById(R.id.text);
            }
        }

        @Override
        public ArtworkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(2131492921, parent, false);

            final ArtworkViewHolder holder = new ArtworkViewHolder(view);
            // The click listener is attached once per holder and reads the position at click time,
            // so a recycled holder reports the item currently bound to it.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(getItem(holder.getPosition()));
                    }
                }
            });

            return holder;
        }

        /**
         * The untyped override only casts and delegates to the typed overload below, which does
         * the binding.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            onBindViewHolder((ArtworkViewHolder)holder, i);
        }

        public void onBindViewHolder(ArtworkViewHolder holder, int i) {
            final Context context = holder.itemView.getContext().getApplicationContext();

            ArtworkItem item = getItem(i);
            // The label is chosen from the source alone, and each of the three sources has its own
            // case.
            switch (item.source) {
                case EMBEDDED: holder.text.setText(2131755301); break;
                case FILE: holder.text.setText(2131755371); break;
                case ONLINE: holder.text.setText(2131755577); break;
            }

            // The thumbnail URL is scaled to fill the tile and center-cropped. For embedded and
            // file items it is a file URI; for online items it is the search result's thumbnail
            // URL.
            App.getPicasso(context)
                .load(item.thumbUrl)
                .fit()
                .centerCrop()
                .into(holder.image);
        }
    }

    /**
     * Fragment with the grid, a progress view and an empty-state text; it owns the background
     * task. The task never touches views itself: it only sends messages, and handleFragmentMessage
     * applies them to the adapter, title and progress view.
     */
    public static class ArtworkPickerFragment extends BaseFragment implements ArtworkAdapter.ArtworkClickListener {
        static final String FRAGMENT_TAG = "ArtworkPickerFragment";

        /**
         * Message codes sent by the task; handleFragmentMessage maps each one to a UI change.
         */
        private static final int MESSAGE_TITLE_CHANGED = 1049;
        private static final int MESSAGE_ADD_ARTWORK = 1050;
        private static final int MESSAGE_SHOW_PROGRESS = 1051;
        private static final int MESSAGE_HIDE_PROGRESS = 1052;

        /**
         * Caps on online candidates: album search results stop at 8, artist images at 10.
         */
        private static final int ALBUM_IMAGE_SIZE = 8;
        private static final int ARTIST_IMAGE_SIZE = 10;

        private RecyclerView recyclerView = null;
        private ArtworkAdapter adapter = null;
        /**
         * Set when a load starts; onDestroyView cancels and clears it.
         */
        private LoadArtworkTask task = null;
        private TextView emptyText = null;
        private View progressView = null;
        /**
         * Title reported by the task, kept so it can be restored to the activity after a
         * configuration change.
         */
        private String title = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(2131493071, container, false);
            recyclerView = (RecyclerView) root.findViewById(R.id.gridview);
            emptyText = (TextView) root.findViewById(R.id.no_matches);
            progressView = root.findViewById(android.R.id.progress);
            return root;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            Context context = recyclerView.getContext().getApplicationContext();
            Resources resources = context.getResources();

            // The column count comes from settings. The adapter is created here, before
            // onActivityCreated either restores items into it or starts a load.
            int gridColumnCount = SettingsUtils.getGridColumns(context);

            recyclerView.addItemDecoration(new GridSpacingItemDecoration(context, resources.getDimensionPixelSize(2131165353)));
            recyclerView.setHasFixedSize(true);

            recyclerView.setLayoutManager(new GridLayoutManager(context, gridColumnCount));

            adapter = new ArtworkAdapter(this);
            recyclerView.setAdapter(adapter);
        }

        @Override
        public void onDestroyView() {
            // Scrolling is stopped and the adapter detached before the view goes. The task is
            // cancelled with interruption so that its isCancelled checks end the load early.
            recyclerView.stopScroll();
            recyclerView.setAdapter(null);
            recyclerView = null; // i.e. let go
            if (task != null) {
                task.cancel(true);
                task = null;
            }
            super.onDestroyView();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            Activity activity = getActivity();
            Context context = activity.getApplicationContext();

            // A load runs only when no saved item array exists. A restored array is copied into an
            // ArtworkItem array because getParcelableArray yields a Parcelable[].
            boolean retrieveArtwork = true;
            if (savedInstanceState != null) {
                title = savedInstanceState.getString("Title");
                if (title != null) {
                    activity.setTitle(title);
                }

                Parcelable[] items = savedInstanceState.getParcelableArray("Items");
                if (items != null) {
                    ArtworkItem[] val = new ArtworkItem[items.length];
                    System.arraycopy(items, 0, val, 0, items.length);
                    adapter.setItems(val);
                    retrieveArtwork = false;
                }
            }

            if (retrieveArtwork) {
                // Progress only appears if loading takes longer than 100 ms; MESSAGE_HIDE_PROGRESS
                // removes this pending message, so a fast load never shows it.
                sendEmptyMessageDelayed(MESSAGE_SHOW_PROGRESS, 100);

                task = new LoadArtworkTask();
                // The two task parameters are the application context and the arguments bundle, in
                // that order, matching the casts in doInBackground.
                task.execute(context, getArguments());
            } else {
                // With restored items no task runs, so the empty-state check that normally follows
                // MESSAGE_HIDE_PROGRESS happens here.
                getSortPrefKey();
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            if (title != null) {
                outState.putString("Title", title);
            }

            // Items are saved only while the progress view is GONE. When it is visible, nothing is
            // saved and the load starts again after restore.
            if (progressView.getVisibility() == View.GONE) {
                outState.putParcelableArray("Items", adapter.getItems().toArray(new ArtworkItem[0]));
            }
        }

        @Override
        public boolean handleFragmentMessage(Message msg) {
            Activity activity = getActivity();
            // With no activity attached, the message is reported as unhandled and no view is
            // touched.
            if (activity == null) {
                return false;
            }

            Context context = activity.getApplicationContext();

            switch (msg.what) {
                case MESSAGE_SHOW_PROGRESS:
                    progressView.setVisibility(View.VISIBLE);
                    break;
                case MESSAGE_HIDE_PROGRESS:
                    // Removing the delayed show message first keeps progress from appearing after
                    // a load that has already finished.
                    handler.removeMessages(MESSAGE_SHOW_PROGRESS);
                    progressView.setVisibility(View.GONE);
                    getSortPrefKey();
                    break;
                case MESSAGE_ADD_ARTWORK:
                    // Candidates are appended in arrival order. For songs and albums that is
                    // online results, then embedded pictures, then folder images.
                    adapter.addItem((ArtworkItem) msg.obj);
                    break;
                case MESSAGE_TITLE_CHANGED:
                    title = (String) msg.obj;
                    activity.setTitle(title);
                    break;
                default:
                    return false;
            }
            return true;
        }

        private void getSortPrefKey() {
            // Shows the empty-state text when the adapter has no items; nothing here hides it
            // again.
            if (adapter.getItemCount() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(2131755563);
            }
        }

        @Override
        public void onItemClick(ArtworkItem item) {
            ArtworkPickerActivity activity = (ArtworkPickerActivity) getActivity();
            if (activity != null) {
                // The full-size URL is applied as non-local artwork, so setArtwork may run its
                // premium check on it.
                activity.setArtwork(Uri.parse(item.fullUrl), false);
            }
        }

        /**
         * Runs one of three loaders chosen by ItemType and hands every result to the UI through
         * sendMessage. AsyncTask calls onCancelled instead of onPostExecute after a cancel, so
         * progress is hidden only when the load completes.
         */
        class LoadArtworkTask extends AsyncTask<Object, Void, Void> {
            @Override
            protected Void doInBackground(Object... args) {
                Bundle arguments = (Bundle) args[1];
                Context context = (Context) args[0];

                long itemId = arguments.getLong("ItemId");
                int itemType = arguments.getInt("ItemType");
                if (itemType == ITEM_MEDIA) {
                    loadFromLibrary(context, itemId);
                } else if (itemType == ITEM_ALBUM) {
                    loadFromAlbum(context, itemId);
                } else if (itemType == ITEM_ARTIST) {
                    loadFromArtist(context, itemId);
                } else {
                    // An unknown item type loads nothing; onPostExecute still hides progress, and
                    // the empty text then appears.
                    Log.d(TAG, "unhandled itemType=" + itemType);
                }
                return null;
            }

            @Override
            protected void onCancelled(Void aVoid) {
                Log.d(TAG, "onCancelled");
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                sendEmptyMessage(MESSAGE_HIDE_PROGRESS);
            }

            /**
             * Reads each entry with the metadata retriever and writes each newly seen embedded
             * picture to its own cache file, adding it as an EMBEDDED candidate. An error on one
             * entry is logged and the loop continues. Returns false when cancelled, so the caller
             * skips folder images.
             */
            private boolean extractEmbedded(Context context, ArrayList<PlayableItem> entries) {
                byte[] previousArtwork = null;
                for (PlayableItem entry : entries) {
                    // Cancellation is checked before each entry, so a long album stops between
                    // songs.
                    if (isCancelled()) {
                        return false;
                    }

                    Pair<Uri, Map<String, String>> mediaInfo = entry.getUriAndHeaders();
                    if (mediaInfo == null) {
                        continue;
                    }

                    DTMediaMetadataRetriever mmr = new DTMediaMetadataRetriever();

                    try {
                        mmr.setDataSource(context, mediaInfo.first, mediaInfo.second);

                        // Only the last added picture is compared. Sizes of 50,000, 50,000 and
                        // 60,000 bytes add the first and third; sizes of 50,000, 60,000 and 50,000
                        // add all three.
                        byte[] mArtwork = mmr.getEmbeddedPicture();
                        // artwork of the same size as the previous one is taken as a duplicate
                        if (mArtwork != null &&
                            (previousArtwork == null ||
                                        previousArtwork.length != mArtwork.length)) {
                            // A random UUID name gives each extracted picture its own cache file.
                            File artworkFile = new File(context.getCacheDir(), UUID.randomUUID().toString());
                            if (FileUtils.copyBytesToFile(mArtwork, artworkFile)) {
                                String u = Uri.fromFile(artworkFile).toString();

                                ArtworkItem item = new ArtworkItem(ArtworkItem.ArtworkSource.EMBEDDED);
                                item.thumbUrl = u;
                                item.fullUrl = u;
                                sendMessage(MESSAGE_ADD_ARTWORK, item);

                                // The remembered picture changes only after a successful write, so
                                // a failed copy does not mark that size as seen.
                                previousArtwork = mArtwork;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "error getting embedded artwork", e);
                    } finally {
                        // The retriever is released in finally, on success and on error alike.
                        mmr.release();
                    }
                }
                return !isCancelled();
            }

            /**
             * Skips the search when either name is missing or "<unknown>". Returns false only when
             * cancelled, so the caller stops the following steps.
             */
            private boolean searchOnline(Context context, String albumName, String artistName) {
                if (TextUtils.isEmpty(albumName) || "<unknown>".equals(albumName) || TextUtils.isEmpty(artistName) || "<unknown>".equals(artistName)) {
                    return !isCancelled();
                }

                // First a search by album name, filtered against both the album and artist names.
                // If that yields nothing, a name-only album search runs and is filtered the same
                // way.
                ArrayList<MetadataService.AlbumSearchResult> results = ArtworkFetcher.searchAlbums(context, albumName);
                if (results != null) {
                    Log.d(TAG, "album search result count: " + results.size());
                    if (results.size() > 0) {
                        results = ArtworkFetcher.filterAlbumResults(results, albumName, artistName);
                        Log.d(TAG, "album search filtered count: " + results.size());
                    }
                }
                if (isCancelled()) {
                    return false;
                }

                if (results == null || results.size() == 0) {
                    results = ArtworkFetcher.searchAlbumByName(context, albumName);
                    if (results != null) {
                        Log.d(TAG, "fallback album search count: " + results.size());
                        if (results.size() > 0) {
                            results = ArtworkFetcher.filterAlbumResults(results, albumName, artistName);
                            Log.d(TAG, "fallback album search filtered count: " + results.size());
                        }
                    }
                    if (isCancelled()) {
                        return false;
                    }
                }

                // At most ALBUM_IMAGE_SIZE results become candidates: with 12 filtered results,
                // count reaches 8 on the eighth and the loop breaks.
                if (results != null && results.size() > 0) {
                    int count = 0;
                    for (MetadataService.AlbumSearchResult result : results) {
                        ArtworkItem item = new ArtworkItem(ArtworkItem.ArtworkSource.ONLINE);
                        item.thumbUrl = result.thumbnailUrl;
                        item.fullUrl = result.artworkUrl;
                        sendMessage(MESSAGE_ADD_ARTWORK, item);
                        if (++count == ALBUM_IMAGE_SIZE) {
                            break;
                        }
                    }
                }

                return !isCancelled();
            }

            /**
             * Adds every .jpg, .jpeg or .png in the audio file's folder as a FILE candidate. The
             * suffix match is case-sensitive, so "Cover.JPG" is not picked. Any exception, such as
             * a path with no parent, is logged and ends the scan.
             */
            private void addFileArtwork(String fileName) {
                try {
                    File parentPath = new File(fileName).getParentFile();
                    File[] files = parentPath.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
                        }
                    });
                    // listFiles gives null when the folder cannot be listed; then nothing is
                    // added.
                    if (files != null && files.length > 0) {
                        for (File artworkFile : files) {
                            String u = Uri.fromFile(artworkFile).toString();

                            ArtworkItem item = new ArtworkItem(ArtworkItem.ArtworkSource.FILE);
                            item.thumbUrl = u;
                            item.fullUrl = u;
                            sendMessage(MESSAGE_ADD_ARTWORK, item);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "error getting file artwork", e);
                }
            }

            /**
             * Song flow: send the title, search online by album and album artist, take the
             * embedded picture from this one entry, then add images beside the file. A false from
             * either step means cancelled and stops the rest.
             */
            private void loadFromLibrary(Context context, long id) {
                NGMediaStore.Domain mediaStore = new NGMediaStore.Domain(context);
                PlayableItem mediaItem = mediaStore.getItem(id);
                if (mediaItem == null) {
                    return;
                }

                MediaMetadataCompat metadata = mediaItem.getMetadata();

                String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                sendMessage(MESSAGE_TITLE_CHANGED, title);

                String albumName = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
                // Online results are matched against the album artist key, not the track artist.
                String artistName = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST);
                if (!searchOnline(context, albumName, artistName)) {
                    return;
                }

                ArrayList<PlayableItem> entries = new ArrayList<PlayableItem>();
                entries.add(mediaItem);
                if (!extractEmbedded(context, entries)) {
                    return;
                }

                String fileName = mediaItem.getFilePath();
                if (fileName != null) {
                    addFileArtwork(fileName);
                }
            }

            /**
             * Album flow: the title shows a localized name for "<unknown>", but searchOnline gets
             * the raw name and skips the search for it. Embedded pictures are read from all songs
             * that resolve, while folder images come only from the first resolved song's folder.
             */
            private void loadFromAlbum(Context context, long id) {
                MediaLookup.LookupResult lookupResult = MediaLookup.getAlbumInfo(context, id);
                if (lookupResult == null) {
                    return;
                }

                String albumName = "<unknown>".equals(lookupResult.albumName) ? context.getString(2131755835) : lookupResult.albumName;
                sendMessage(MESSAGE_TITLE_CHANGED, albumName);

                if (!searchOnline(context, lookupResult.albumName, lookupResult.artistName)) {
                    return;
                }

                String fileName = null;
                ArrayList<Long> itemIds = MediaLookup.getAlbumSongIds(context, id);
                // Without song ids the album ends after the online step, with no embedded or
                // folder images.
                if (itemIds == null || itemIds.size() == 0) {
                    return;
                }

                NGMediaStore.Domain mediaStore = new NGMediaStore.Domain(context);
                ArrayList<PlayableItem> entries = new ArrayList<PlayableItem>();
                for (Long itemId : itemIds) {
                    PlayableItem mediaItem = mediaStore.getItem(itemId);
                    if (mediaItem == null) {
                        continue;
                    }
                    // Only the first resolved song's path is kept.
                    if (fileName == null) {
                        fileName = mediaItem.getFilePath();
                    }
                    entries.add(mediaItem);
                }

                if (entries.size() == 0) {
                    return;
                }

                if (!extractEmbedded(context, entries)) {
                    return;
                }

                if (fileName != null) {
                    addFileArtwork(fileName);
                }
            }

            /**
             * Artist flow: up to ARTIST_IMAGE_SIZE online artist images, then the one image from
             * the artist info lookup. Reaching the cap returns at once, so the info image is added
             * only when fewer than 10 images came back. An unknown artist gets a title and nothing
             * else.
             */
            private void loadFromArtist(Context context, long id) {
                String artistName = MediaDatabase.getInstance(context).artistDao().getArtistName(id);
                if (artistName == null) {
                    return;
                }

                boolean noArtist = "<unknown>".equals(artistName);

                String title = noArtist ? context.getString(2131755836) : artistName;
                sendMessage(MESSAGE_TITLE_CHANGED, title);

                if (noArtist) {
                    return;
                }

                ArrayList<String> images = ArtworkFetcher.fetchArtistImageUrls(context, artistName);
                if (images != null && images.size() > 0) {
                    int count = 0;
                    for (String url : images) {
                        ArtworkItem item = new ArtworkItem(ArtworkItem.ArtworkSource.ONLINE);
                                item.fullUrl = url;
                                item.thumbUrl = url;
                        sendMessage(MESSAGE_ADD_ARTWORK, item);
                        if (++count == ARTIST_IMAGE_SIZE) {
                            return;
                        }
                    }
                }

                if (isCancelled()) {
                    return;
                }

                MetadataService.ArtistInfo artistInfo = ArtworkFetcher.parseArtistInfo(context, artistName);
                if (artistInfo != null) {
                    if (artistInfo.imageUrl != null) {
                        ArtworkItem item = new ArtworkItem(ArtworkItem.ArtworkSource.ONLINE);
                        item.thumbUrl = artistInfo.imageUrl;
                        item.fullUrl = artistInfo.imageUrl;
                        sendMessage(MESSAGE_ADD_ARTWORK, item);
                    }
                }
            }
        }
    }

    /**
     * Parcelable candidate holding a source and full-size and thumbnail URLs. It is written as an
     * int, the full URL and the thumbnail URL, and read back in that same order.
     */
    static class ArtworkItem implements Parcelable {
        public enum ArtworkSource {
            /**
             * Each stored int equals the constant's ordinal, and the Parcel constructor relies on
             * that by indexing values() with it. Reordering constants or changing a value breaks
             * restore.
             */
            EMBEDDED(0),
            FILE(1),
            ONLINE(2);

            private final int value;

            private ArtworkSource(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }

        public static final Creator<ArtworkItem> CREATOR = new Creator<ArtworkItem>() {
            @Override
            public ArtworkItem createFromParcel(Parcel in) {
                return readFromParcel(in);
            }

            @Override
            public ArtworkItem[] newArray(int size) {
                return newItemArray(size);
            }

            public ArtworkItem readFromParcel(Parcel in) {
                return new ArtworkItem(in);
            }

            public ArtworkItem[] newItemArray(int size) {
                return new ArtworkItem[size];
            }
        };

        public ArtworkSource source = null;
        public String fullUrl = null;
        public String thumbUrl = null;

        public ArtworkItem(ArtworkSource source) {
            this.source = source;
        }

        private ArtworkItem(Parcel in) {
            int value = in.readInt();
            // A stored int outside 0 to 2 throws ArrayIndexOutOfBoundsException.
            source = ArtworkSource.values()[value];
            fullUrl = in.readString();
            thumbUrl = in.readString();
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            // The source must be set before writing; a null source throws here.
            dest.writeInt(source.getValue());
            dest.writeString(fullUrl);
            dest.writeString(thumbUrl);
        }
    }

    private ArtworkPickerFragment fragment = null;

    /**
     * Maps the content URI to an item type, and any other URI throws IllegalArgumentException.
     * Only the first id is used, so an empty array throws.
     */
    public static Intent createIntent(Context context, Uri contentUri, Long[] itemIds) {
        int itemType = 0;
        if (NGMediaStore.Media.contentUri.equals(contentUri)) {
            itemType = ITEM_MEDIA;
        } else if (NGMediaStore.Album.contentUri.equals(contentUri)) {
            itemType = ITEM_ALBUM;
        } else if (NGMediaStore.Artist.contentUri.equals(contentUri) ||
                   NGMediaStore.Artist.albumArtistsUri.equals(contentUri)) {
            itemType = ITEM_ARTIST;
        } else {
            throw new IllegalArgumentException("uri not allowed: " + contentUri);
        }

        Intent intent = new Intent(context, ArtworkPickerActivity.class);
        intent.putExtra("ItemType", itemType);
        intent.putExtra("ItemId", itemIds[0]);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();

        // On restore the existing fragment is found by its tag, and a new one is added only when
        // none is found, so recreation does not stack fragments.
        if (savedInstanceState != null) {
            fragment = (ArtworkPickerFragment) fm.findFragmentByTag(ArtworkPickerFragment.FRAGMENT_TAG);
        }

        if (fragment == null) {
            Intent intent = getIntent();

            fragment = new ArtworkPickerFragment();
            // The intent extras become the fragment's arguments, which LoadArtworkTask reads.
            fragment.setArguments(intent.getExtras());

            FragmentTransaction trans = fm.beginTransaction();
            trans.add(R.id.content_frame, fragment, ArtworkPickerFragment.FRAGMENT_TAG);
            trans.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(2131558406, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.openartwork) {
            Intent target = null;
            // Below KitKat, a GET_CONTENT chooser for any image is used; from KitKat on, the
            // document picker is limited to openable images.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                target = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                target = Intent.createChooser(target, getString(2131755173));
            } else {
                target = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                target.addCategory(Intent.CATEGORY_OPENABLE);
                target.setType("image/*");
            }
            startActivityForResult(target, ARTWORK_PICKER_CODE);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ARTWORK_PICKER_CODE && resultCode == RESULT_OK) {
            // A picked image is passed as local, so it skips the premium check.
            setArtwork(data.getData(), true);
        }
    }

    /**
     * In the classic build, a non-local URI whose scheme is not "file" needs Music Lover access;
     * without it the store opens and nothing is saved. An online http result with no access goes
     * to the store, while embedded or folder file URIs pass. Otherwise the URI string is saved by
     * item type, an event is logged and the activity finishes.
     */
    protected void setArtwork(Uri artworkUri, boolean localImage) {
        Context context = getApplicationContext();
        if (App.isClassicBuild && !localImage) {
            if (!"file".equals(artworkUri.getScheme()) && !PremiumUtils.hasMusicLoverAccess(context)) {
                Intent intent = new Intent(context, StoreActivity.class);
                startActivity(intent);
                return;
            }
        }

        Bundle args = getIntent().getExtras();
        long itemId = args.getLong("ItemId");
        int itemType = args.getInt("ItemType");
        if (itemType == ITEM_MEDIA) {
            ArtworkService.Companion.saveMediaImage(context, itemId, artworkUri.toString());
        } else if (itemType == ITEM_ALBUM) {
            ArtworkService.Companion.saveAlbumImage(context, itemId, artworkUri.toString());
        } else if (itemType == ITEM_ARTIST) {
            ArtworkService.Companion.saveArtistImage(context, itemId, artworkUri.toString());
        } else {
            // An unknown type logs and returns without saving or finishing.
            Log.d(TAG, "unhandled itemType=" + itemType);
            return;
        }
        App.logEvent(context, "dt_artwork_picked");
        finish();
    }
}
