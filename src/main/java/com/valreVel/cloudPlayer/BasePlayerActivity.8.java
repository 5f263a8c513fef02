/*
 * Runs the shared player screen's dialogs, shuffle playback and message-driven commands. Most work
 * comes through handleMessage, which switches on a message code. Several codes run in two passes:
 * one pass gathers or looks up data, then posts the result to backgroundHandler under the same
 * code with arg1 set to 1 or with a filled-in payload, and the later pass shows or uses it. Those
 * payloads travel as a Pair of a WeakReference to this activity and the data. Shuffle playback
 * starts at once with one item; the rest of the items are queued in two steps through code 17.
 */
package com.valreVel.cloudPlayer;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.valreVel.color.GradientController;
import com.valreVel.dialog.ActionDialogFragment;
import com.valreVel.providers.MediaProviderHelper;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.util.CursorHelper;
import com.valreVel.util.Prefs;
import com.valreVel.util.RandomUtils;
import com.valreVel.widget.DTSeekBar;
import com.valreVel.widget.DTSlidingQueueView;
import com.valreVel.widget.sheet.OnSheetStateListener;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Subclasses must provide the UI hooks called here, such as updateProgress, loadArtwork,
 * animateQueueBar and setPlayQueue; it also takes back-stack changes and sheet state events.
 */
public abstract class BasePlayerActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener, OnSheetStateListener {

    private static boolean sInitialized = false;
    protected View contentView = null;

    private boolean mFirstResume = false;
    private ActionMode actionMode = null;
    private GradientController gradientController = null;

    /**
     * statusView and bufferingView swap visibility under message 2, which hides the status and
     * shows buffering only while the player sheet is closed.
     */
    private TextView statusView = null;
    private View bufferingView = null;

    private DTSlidingQueueView queueView = null;
    private TextView albumView = null;

    private DTSeekBar progressBar = null;
    private ImageView albumArtView = null;

    private MediaRouteButton mediaRouteButton = null;



    /**
     * A null itemIds puts no "itemIds" argument in the bundle, so CreatePlaylistDialog reads null
     * and passes it to createPlaylist, which is the case for creating an empty playlist.
     */
    public void showNewPlaylistDialog(Long[] itemIds) {
        ActionDialogFragment dialog = new CreatePlaylistDialog();
        Bundle args = new Bundle();
        if ( itemIds != null ) {
            args.putSerializable("itemIds", itemIds);
        }
        dialog.setArguments(args);
        dialog.setTitleId(R.string.new_playlist_name).
                setLayoutId(R.layout.dialog_edittext).
                setPositiveId(R.string.create_playlist).setNegativeId(R.string.cancel).
                setInputType(ActionDialogFragment.InputType.fromValue(1));
        // The positive button runs CreatePlaylistDialog.performAction, which reads the typed name
        // and the ids stored in the bundle here.
        dialog.show(getFragmentManager(), "NewPlaylistDialog");
    }

    /**
     * Carries shuffled playback through message 17: items stays null until the remaining media ids
     * are gathered, and a non-null list means they are ready to append to queue.
     */
    private static class PlayRequest {
        protected long[] ids = null;
        protected Uri uri = null;
        /**
         * positions is the shuffled index order over ids; positions[0] is already playing, so only
         * positions from index 1 on are gathered later.
         */
        protected int[] positions = null;
        protected ArrayPlayQueue queue = null;
        protected ArrayList<Object> items = null;

        protected PlayRequest(long[] ids, Uri uri, int[] positions, ArrayPlayQueue queue) {
            this.ids = ids;
            this.uri = uri;
            this.positions = positions;
            this.queue = queue;
        }
    }

    /**
     * Payload of message 26, which hands uri, itemId and title to MediaProviderHelper.updateItem.
     */
    private static class MediaRef {
        protected Uri uri;
        protected long itemId;
        protected String title;

        public MediaRef(Uri uri, long itemId, String title) {
            this.uri = uri;
            this.itemId = itemId;
            this.title = title;
        }
    }

    /**
     * Passed through the delete messages 6, 7 and 27; because it is Serializable, the Uri is kept
     * as uriStr and rebuilt by getUri.
     */
    private static class DeleteInfo implements Serializable {
        public String uriStr = null;
        public Long[] itemIds = null;
        /**
         * Stays null until message 6 fills it, either straight from itemIds or by resolving them
         * to media ids.
         */
        public Long[] mediaIds = null;
        public boolean remove = false;
        public boolean deleteFromCloud = false;
        /**
         * hasLocal and hasCloud are set by resolveSources; together they pick the isCloudOnly and
         * isCloudAndLocal cases.
         */
        public boolean hasLocal = false;
        public boolean hasCloud = false;
        private transient Uri uri = null;

        public DeleteInfo() {}

        public DeleteInfo(Uri uri, Long[] itemIds, boolean remove) {
            // uri must not be null here, since toString is called on it straight away.
            uriStr = uri.toString();
            this.itemIds = itemIds;
            this.remove = remove;
        }

        public Uri getUri() {
            // parsed lazily since the Uri itself is not serialized
            if (uri == null) {
                uri = Uri.parse(uriStr);
            }
            return uri;
        }

        public boolean isCloudOnly() {
            return hasCloud && !hasLocal;
        }

        public boolean isCloudAndLocal() {
            return hasCloud && hasLocal;
        }
    }

    /**
     * Plays the first shuffled item right away and lets message 17 fill in the rest. An empty ids
     * array does nothing.
     */
    protected void playShuffled(long[] ids, Uri uri) {
        if ( ids.length == 0 )
            return;

        // For example, 3 ids might give positions {2, 0, 1}, so ids[2] is resolved and played
        // first.
        int[] positions = RandomUtils.shuffledIndices(ids.length);

        ArrayList<Object> mediaIds = new ArrayList<>();
        Context context = getApplicationContext();

        long itemId = ids[positions[0]];

        // Only the first item is resolved here, so playback can begin before the other items are
        // looked up. A null result logs and stops with nothing played.
        ArrayList<Long> indvMediaIds = MediaProviderHelper.getMediaIds(context, itemId, uri);
        if ( indvMediaIds == null ) {
            Log.e("BasePlayerActivity", "error getting mediaIds for itemId="+itemId);
            return;
        }

        mediaIds.addAll(indvMediaIds);
        // An item with no media ids also stops here, and then no play request is started for the
        // other items.
        if ( mediaIds.size() == 0 )
            return;

        ArrayPlayQueue queue = new ArrayPlayQueue(mediaIds, 0, NGMediaStore.Domain.class);
        // Marks the queue as unordered, and setPlayQueue is called with resume true so playback
        // starts on this single-item queue.
        queue.setOrdered(false);
        setPlayQueue(queue, true);

        // With one id the queue is already complete, so no toast is shown and no play request is
        // made.
        if ( ids.length > 1 ) {
            int resId = 0;
            // Only album, artist, album-artist, composer and genre URIs pick a plural; for any
            // other URI resId stays 0, the toast is skipped, but the play request still goes
            // ahead.
            if ( NGMediaStore.Albums.CONTENT_URI.equals(uri) )
                resId = R.plurals.Nalbums;
            else if ( NGMediaStore.Artists.CONTENT_URI.equals(uri) || NGMediaStore.Artists.ALBUM_ARTISTS_URI.equals(uri) )
                resId = R.plurals.Nartists;
            else if ( NGMediaStore.Composers.CONTENT_URI.equals(uri) )
                resId = R.plurals.Ncomposers;
            else if (NGMediaStore.Genres.CONTENT_URI.equals(uri) )
                resId = R.plurals.Ngenres;

            if ( resId != 0 ) {
                // For 3 albums the plural gives a string such as "%d albums", which is formatted
                // to "3 albums" and then wrapped by shuffled_x.
                String tmp = String.format(context.getResources().getQuantityString(resId, ids.length), ids.length);
                tmp = context.getString(R.string.shuffled_x, tmp);
                Toast toast = Toast.makeText(context, tmp, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            // the remaining items are gathered in the background
            startPlayRequest(new PlayRequest(ids, uri, positions, queue));
        }
    }

    public static class CreatePlaylistDialog extends ActionDialogFragment {

        public CreatePlaylistDialog() {
            super();
        }

        @Override
        protected void performAction() {
            // getActivity can be null if the dialog is no longer attached, so the action is
            // dropped then. The cast means this dialog must be shown from a BasePlayerActivity.
            BasePlayerActivity phoneActivity = (BasePlayerActivity) getActivity();
            if ( phoneActivity != null ) {
                // Holds null when showNewPlaylistDialog was called without ids.
                Serializable serializable = getArguments().getSerializable("itemIds");
                Long[] itemIds = (Long[]) serializable;
                phoneActivity.createPlaylist(getInputText(), itemIds);
            }
        }
    }

    public static class BatteryOptimizationDialog extends ActionDialogFragment {

        public BatteryOptimizationDialog() {
            super();
        }

        /**
         * Saves the "do not show again" choice only when the dialog's checkbox is checked. Both
         * the positive and the negative button call it.
         */
        private void markBatteryOptDismissed() {
            Activity activity = getActivity();
            if (activity == null ) {
                return;
            }

            if ( isChecked() ) {
                Prefs.putBoolean(activity.getApplicationContext(), "BatteryOptDoNotShow", true);
            }
        }

        @Override
        protected void performAction() {
            Activity activity = getActivity();
            if ( activity == null ) {
                return;
            }

            // The choice is saved before the settings screen is opened, so it is kept even if that
            // launch fails.
            markBatteryOptDismissed();

            // Any failure to open the battery optimization settings is logged and not rethrown, so
            // the dialog still closes normally.
            try {
                activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            }
            catch (Exception e) {
                Log.e("BasePlayerActivity", "error starting battery opt settings", e);
            }
        }

        @Override
        protected void onNegativeClick() {
            markBatteryOptDismissed();
        }
    }

    public static class StoragePermissionDialog extends ActionDialogFragment {

        public StoragePermissionDialog() {
            super();
        }

        @Override
        protected void performAction() {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            if (baseActivity == null ) {
                return;
            }
            // The outcome arrives in the activity's permission result callback with this request
            // code.
            baseActivity.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 1115788051);
        }
    }

    /**
     * Returns false and shows a dialog that leads to settings when data use is not allowed, so
     * callers should stop their network action when this returns false.
     */
    protected boolean ensureDataUseAllowed(final Context context) {
        if ( !AppSettingsHelper.isDataUseAllowed(context) ) {
            ActionDialogFragment dialog = new SettingsNavFragment();
            dialog.setTitleId(R.string.data_use_required).
                    setMessageId(R.string.data_use_request).
                    setPositiveId(R.string.open_settings).setNegativeId(R.string.cancel);
            dialog.show(getFragmentManager(), "DataUseDialog");
            return false;
        }
        return true;
    }

    public static class SignInDialog  extends ActionDialogFragment {

        public SignInDialog() {
            super();
        }

        @Override
        protected void performAction() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if ( activity != null ) {
                Intent intent = new Intent(activity.getApplicationContext(), GoogleSignInActivity.class);
                // The result returns to this activity's onActivityResult under request code 1025.
                activity.startActivityForResult(intent, 1025);
            }
        }
    }

    public static class SettingsNavFragment extends ActionDialogFragment {

        public SettingsNavFragment() {
            super();
        }

        @Override
        protected void performAction() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if ( activity != null ) {
                activity.startNavActivity(R.id.nav_settings);
            }
        }
    }

    public static class FolderActionDialog  extends ActionDialogFragment {

        public FolderActionDialog() {
            super();
        }

        @Override
        protected void performAction() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if ( activity != null ) {
                // Reads -1 when no "FolderId" argument was given; the id is posted as message 21,
                // which bans and removes that folder.
                long folderId = getArguments().getLong("FolderId", -1);
                activity.postMessage(21, folderId, true);
            }
        }
    }

    @Override
    protected boolean handleMessage(Message msg) throws FileNotFoundException {
        Context context = getApplicationContext();
        switch ( msg.what ) {
            case 1: {
                // arg1 holds the navigation item id passed to startNavActivity.
                startNavActivity(msg.arg1);
            }
            break;

            case 2: {
                if (!isPlayerSheetOpen()) {
                    statusView.setVisibility(View.GONE);
                    bufferingView.setVisibility(View.VISIBLE);
                }
            }
            break;

            case 3:
                updateProgress();
                break;

            case 4: {
                MediaItem item = (MediaItem) msg.obj;
                int fitType = msg.arg1;
                loadArtwork(item, fitType);
            }
            break;

            case 5: {
                // arg1 and arg2 are 0/1 flags: show or hide the queue bar, and whether only the
                // queue part is affected.
                boolean show = (msg.arg1 == 1);
                boolean queueOnly = (msg.arg2 == 1);
                animateQueueBar(show, queueOnly);
            }
            break;

            case 6: {
                // Two passes: with arg1 != 1 the ids are resolved and sources checked, then the
                // same code is posted with arg1 = 1, which shows the confirmation.
                if ( msg.arg1 == 1 ) {
                    // show confirmation dialog
                    DeleteInfo deleteInfo = (DeleteInfo) msg.obj;
                    showDeleteConfirmation(deleteInfo);
                } else {
                    DeleteInfo deleteInfo = (DeleteInfo) msg.obj;
                    if ( NGMediaStore.MediaTable.CONTENT_URI.equals(deleteInfo.getUri())
                        || NGMediaStore.Episodes.CONTENT_URI.equals(deleteInfo.getUri())) {
                        // item ids are already media ids
                        deleteInfo.mediaIds = deleteInfo.itemIds;
                    } else {
                        // Collection URIs such as albums or folders are expanded into their media
                        // ids, with unresolvable items skipped by getMediaIds.
                        deleteInfo.mediaIds = getMediaIds(deleteInfo.getUri(), deleteInfo.itemIds);
                    }
                    if ( deleteInfo.mediaIds == null )
                        break;

                    // A false result from resolveSources stops the delete here with nothing
                    // posted.
                    if ( !resolveSources(context, deleteInfo) )
                        break;

                    // Removing pending message 6 first means only the latest delete request
                    // reaches the confirmation step.
                    backgroundHandler.removeMessages(6);
                    Message msg2 = backgroundHandler.obtainMessage(6);
                    msg2.obj = new Pair<>(new WeakReference<Context>(this), deleteInfo);
                    msg2.arg1 = 1;
                    backgroundHandler.sendMessage(msg2);
                }
            }
            break;

            case 7: {
                // delete entries
                deleteEntries((DeleteInfo) msg.obj);
            }
            break;

            case 8: {
                Pair uriAndDeleteIds = (Pair) msg.obj;
                Uri uri = (Uri) uriAndDeleteIds.first;
                Long[] itemIds = (Long[]) uriAndDeleteIds.second;
                // Media-table ids go straight to onMediaCommand with arg1 as the command. Any
                // other URI is first turned into media ids and reposted under the media-table URI
                // with the same arg1.
                if ( NGMediaStore.MediaTable.CONTENT_URI.equals(uri) ) {
                    onMediaCommand(uri, itemIds, msg.arg1);
                } else {
                    Long[] mediaIds = getMediaIds(uri, itemIds);
                    uriAndDeleteIds = new Pair(NGMediaStore.MediaTable.CONTENT_URI, mediaIds);
                    backgroundHandler.removeMessages(8);
                    Message msg2 = backgroundHandler.obtainMessage(8);
                    msg2.obj = new Pair<>(new WeakReference<Context>(this), uriAndDeleteIds);
                    msg2.arg1 = msg.arg1;
                    backgroundHandler.sendMessage(msg2);
                }
            }
            break;

            case 9: {
                Pair nameAndIds = (Pair) msg.obj;
                String name = (String) nameAndIds.first;
                Long[] ids = (Long[]) nameAndIds.second;
                // ret > 0 is the number of songs added; 0 with null ids means an empty playlist
                // was created; 0 with ids means none were added; a negative value means the
                // playlist could not be created.
                int ret = MediaProviderHelper.addToPlaylist(context, name, ids);
                String msgStr = null;
                if ( ret > 0 ) {
                    // For ret = 5 the plural gives "5 songs", which is put into added_to_playlist
                    // with the playlist name.
                    String tmp = getResources().getQuantityString(R.plurals.Nsongs, ret);
                    msgStr = getString(R.string.added_to_playlist, String.format(tmp,ret), nameAndIds.first);
                } else if ( ret == 0 ) {
                    if ( nameAndIds.second == null )
                        msgStr = getString(R.string.created_new_playlist, nameAndIds.first);
                    else
                        msgStr = getString(R.string.error_adding_to_playlist, nameAndIds.first);
                } else {
                    msgStr = getString(R.string.error_creating_playlist, nameAndIds.first);
                }
                if ( msgStr != null ) {
                    Toast toast = Toast.makeText(context, msgStr, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
            break;

            case 10: {
                // The first pass (arg1 != 1) loads names and ids of normal collections sorted by
                // the default order; the second pass shows the picker with that map and the item
                // ids.
                if ( msg.arg1 == 1 ) {
                    Pair<HashMap<String, Long>, Long[]> data = (Pair<HashMap<String, Long>, Long[]>) msg.obj;
                    showAddToPlaylistDialog(data.first, data.second);
                } else {
                    Long[] itemIds = (Long[]) msg.obj;
                    HashMap<String, Long> map = CursorHelper.queryMap(context,
                            NGMediaStore.Collections.CONTENT_URI,
                            "Name",
                            "Type=?",
                            new String[]{ String.valueOf(NGMediaStore.CollectionType.Normal.getValue()) },
                            NGMediaStore.Collections.DEFAULT_SORT_ORDER);
                    // Pending message 10 is cleared first so that only one playlist picker is
                    // built at a time.
                    backgroundHandler.removeMessages(10);
                    Message msg2 = backgroundHandler.obtainMessage(10);
                    Pair<HashMap<String, Long>, Long[]> data = new Pair(map, itemIds);
                    msg2.obj = new Pair<>(new WeakReference<Context>(this), data);
                    msg2.arg1 = 1;
                    backgroundHandler.sendMessage(msg2);
                }
            }
            break;

            case 11: {
                // The array order is fixed: [0] playlist id, [1] playlist name, [2] item ids.
                Object[] arr = (Object[]) msg.obj;
                Long id = (Long) arr[0];
                Long[] ids = (Long[]) arr[2];
                String name = (String) arr[1];
                int ret = MediaProviderHelper.addToPlaylist(context, id.longValue(), ids);
                String msgStr;
                if ( ret > 0 ) {
                    String tmp = getResources().getQuantityString(R.plurals.Nsongs, ret);
                    msgStr = getString(R.string.added_to_playlist, String.format(tmp, ret), name);
                }
                else {
                    msgStr = getString(R.string.error_adding_to_playlist, name);
                }
                Toast toast = Toast.makeText(context, msgStr, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            break;

            case 12: {
                boolean ret;
                // Accepts either a media id or a MediaItem; any other payload counts as a failure
                // and shows the error toast.
                if ( msg.obj instanceof Long )
                    ret = MediaProviderHelper.setRingtone(context, (Long)msg.obj);
                else if ( msg.obj instanceof MediaItem )
                    ret = MediaProviderHelper.setRingtone(context, (MediaItem) msg.obj);
                else
                    ret = false;

                int msgId = ( ret ? R.string.ringtone_success : R.string.ringtone_error );
                Toast toast = Toast.makeText(context, msgId, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            break;

            case 13: {
                // A MediaMetadataCompat payload is turned into an artist id by looking up the
                // artist name, with a missing name looked up as "<unknown>". A Pair(id, name)
                // payload opens the artist page.
                if ( msg.obj instanceof MediaMetadataCompat ) {
                    MediaMetadataCompat metadata = (MediaMetadataCompat) msg.obj;
                    String name = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
                    if ( name == null )
                        name = "<unknown>";
                    long artistId = CursorHelper.queryLong(context, NGMediaStore.Artists.CONTENT_URI,
                            "_id",
                            "ArtistName=?", new String[]{name}, null, -1);
                    // queryLong returns -1 when no artist row matches, and then nothing is posted.
                    if (artistId != -1)
                        postMetadataRefresh(new Pair(artistId, name));
                }
                else {
                    Pair values = (Pair) msg.obj;
                    long id = (Long) values.first;
                    String name = (String) values.second;
                    openArtistPage(id, name);
                }
            }
            break;

            case 14: {
                // Same two forms as message 13, but the album is matched on both album name and
                // album artist, and a Pair payload opens the album.
                if ( msg.obj instanceof MediaMetadataCompat ) {
                    MediaMetadataCompat metadata = (MediaMetadataCompat) msg.obj;
                    String album = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
                    String artistName = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST);
                    if ( album == null )
                        album = "<unknown>";
                    if ( artistName == null )
                        artistName = "<unknown>";
                    long albumId = CursorHelper.queryLong(context, NGMediaStore.Albums.CONTENT_URI,
                            "_id",
                            "AlbumName=? AND ArtistName=?",
                            new String[]{album, artistName}, null, -1);
                    if (albumId != -1)
                        postMetadataUpdate(new Pair(albumId, album));
                }
                else {
                    Pair values = (Pair) msg.obj;
                    long id = (long) values.first;
                    String name = (String) values.second;
                    // showAlbum also finishes this activity, and no artwork URI is passed.
                    showAlbum(id, name, null);
                }
            }
            break;

            case 15: {
                // A null queue from the intent means nothing is loaded.
                PlayQueue queue = buildQueueFromIntent();
                if ( queue != null ) {
                    loadPlayQueue(queue, true);
                }
            }
            break;

            case 16: {
                // A non-zero arg2 is used as the request code for startActivityForResult; arg1 ==
                // 1 finishes this activity after the launch.
                if ( msg.arg2 != 0 ) {
                    Intent intent = (Intent) msg.obj;
                    startActivityForResult(intent, msg.arg2);
                }
                else {
                    startActivity((Intent) msg.obj);
                }
                if ( msg.arg1 == 1 ) {
                    finish();
                }
            }
            break;

            case 17: {
                PlayRequest req = (PlayRequest) msg.obj;
                // The second pass: items were gathered earlier, so they are appended to the queue
                // that is already playing.
                if ( req.items != null ) {
                    req.queue.appendItems(req.items, NGMediaStore.Domain.class);
                }
                else {
                    req.items = new ArrayList<>();
                    // Starts at 1 because positions[0] was queued by playShuffled. With ids {a, b,
                    // c} and positions {2, 0, 1}, this gathers a then b, in shuffled order.
                    for (int i = 1; i < req.ids.length; i++) {
                        long itemId = req.ids[req.positions[i]];
                        ArrayList<Long> mediaIds = MediaProviderHelper.getMediaIds(context, itemId, req.uri);
                        if ( mediaIds == null ) {
                            Log.e("BasePlayerActivity", "error getting mediaIds for itemId=" + itemId);
                            continue;
                        }
                        req.items.addAll(mediaIds);
                    }
                    // Only a non-empty result is sent on for appending; if nothing was gathered
                    // the request ends here.
                    if ( req.items.size() > 0 ) {
                        startPlayRequest(req);
                    }
                }
            }
            break;

            case 18: {
                Pair cmdData = (Pair) msg.obj;
                Uri uri = (Uri) cmdData.first;
                Long[] ids = (Long[]) cmdData.second;
                // arg1 == 1 selects enqueue mode for updateItems.
                boolean enqueue = (msg.arg1 == 1);
                MediaProviderHelper.updateItems(context, uri, ids, enqueue);
            }
            break;

            case 19: {
                // Two passes: a queue payload is turned into a Long[] of its media ids and
                // reposted, and the Long[] form opens the new-playlist dialog. An empty queue does
                // nothing.
                if ( msg.obj instanceof ArrayPlayQueue ) {
                    Object[] mediaIds = ((ArrayPlayQueue) msg.obj).getItems(NGMediaStore.Domain.class);
                    if ( mediaIds != null && mediaIds.length > 0 ) {
                        Long[] ids = new Long[mediaIds.length];
                        for (int i = 0; i < mediaIds.length; i++) {
                            ids[i] = (Long) mediaIds[i];
                        }
                        postMessage(19, ids, false);
                    }
                }
                else if ( msg.obj instanceof Long[] ) {
                    showNewPlaylistDialog((Long[]) msg.obj);
                }
            }
            break;

            case 20: {
                // Ends the current contextual action mode, if one is active.
                if ( actionMode != null )
                    actionMode.finish();
            }
            break;

            case 21: {
                long folderId = (Long) msg.obj;
                // The folder is banned and its row deleted before its media rows are removed in
                // one batch.
                MediaProviderHelper.banFolder(context, folderId);
                ContentResolver resolver = context.getContentResolver();
                resolver.delete(NGMediaStore.Folders.buildUri(folderId), null, null);

                ArrayList<Long> audioIds = MediaProviderHelper.getMediaIds(context, folderId, NGMediaStore.Folders.CONTENT_URI);
                if ( audioIds != null && audioIds.size() > 0 ) {
                    ArrayList<ContentProviderOperation> batch = new ArrayList<>();
                    for (Long audioId : audioIds) {
                        batch.add(ContentProviderOperation.newDelete(NGMediaStore.MediaTable.buildUri(audioId)).build());
                    }
                    // A batch failure is logged only, so the folder is already banned and its row
                    // already deleted even if its media rows are not removed.
                    try {
                        resolver.applyBatch(NGMediaStore.AUTHORITY, batch);
                    } catch (Exception e) {
                        Log.e("BasePlayerActivity", "ban folder applyBatch error", e);
                    }
                }
            }
            break;

            case 22: {
                int resId = (Integer) msg.obj;
                showMessage(resId);
            }
            break;

            case 23: {
                boolean visible = (Boolean) msg.obj;
                setMenuItemsVisible(visible);
            }
            break;

            case 24: {
                showLicenseError();
            }
            break;

            case 25: {
                PlayQueue queue = (PlayQueue) msg.obj;
                // arg1 == 1 tells setPlayQueue to resume playback.
                boolean resume = ( msg.arg1 == 1 );
                setPlayQueue(queue, resume);
            }
            break;

            case 26: {
                MediaRef ref = (MediaRef) msg.obj;
                MediaProviderHelper.updateItem(context, ref.uri, ref.itemId, ref.title);
            }
            break;

            case 27: {
                showDeletePermissionDialog((DeleteInfo) msg.obj);
            }
            break;

            case 28: {
                updateShortcuts();
            }
            break;

            default:
                return super.handleMessage(msg);
        }
        return true;
    }

    /**
     * Expands each item id into its media ids and joins them in input order. Items whose lookup
     * fails are logged and skipped, so the result can be shorter than the input, and an empty
     * input gives an empty array. For example, album ids {7, 9} with 3 and 2 tracks give 5 ids.
     */
    public Long[] getMediaIds(Uri uri, Long[] itemIds) {
        ArrayList<Long> mediaIds = new ArrayList<>();
        Context context = getApplicationContext();

        for (int i = 0; i < itemIds.length; i++ ) {
            ArrayList<Long> indvMediaIds = MediaProviderHelper.getMediaIds(context, itemIds[i].longValue(), uri);
            if ( indvMediaIds == null ) {
                Log.e("BasePlayerActivity", "error getting mediaIds for uri=" + uri + ", itemId=" + itemIds[i]);
                continue;
            }
            mediaIds.addAll(indvMediaIds);
        }

        return mediaIds.toArray(new Long[mediaIds.size()]);
    }

    /**
     * Opens the album screen with its id, name and optional artwork URI, then finishes this
     * activity so it is not left on the back stack.
     */
    public void showAlbum(long albumId, String albumName, String artworkUri) {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, AlbumsActivity.class);
        intent.putExtra("AlbumId", albumId);
        intent.putExtra("AlbumName", albumName);
        if ( artworkUri != null ) {
            intent.putExtra("AlbumArtworkUri", artworkUri);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Does nothing here apart from a debug log; subclasses replace it to open the item.
     */
    protected void openItem(Uri uri, long itemId, String title) {
        Log.d("BasePlayerActivity", "NOP - subclass must override");
    }

    /**
     * Posts an update request as message 18. Removing any pending 18 first means a newer call
     * replaces one that has not run yet, and enqueue is sent as arg1 (1 or 0).
     */
    public void postUpdateItems(Uri uri, Long[] itemIds, boolean enqueue) {
        asyncHandler.removeMessages(18);
        Message msg = asyncHandler.obtainMessage(18);
        Pair<Uri, Long[]> data = new Pair<>(uri, itemIds);
        msg.obj = new Pair<>(new WeakReference<Context>(this), data);
        msg.arg1 = enqueue ? 1 : 0;
        asyncHandler.sendMessage(msg);
    }
}
