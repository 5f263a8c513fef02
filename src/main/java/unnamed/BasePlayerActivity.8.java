/*
 * Base activity for player screens that turns menu commands on selected items into playback,
 * queue, playlist, ringtone, tag-edit and delete actions. Requests such as art loading, playlist
 * edits and scheduled deletion go to backgroundHandler as Messages. For those sent by this class,
 * obj pairs a WeakReference to this activity with the request data, and any pending message with
 * the same code is removed first. The nested dialog fragments call back into the activity when
 * confirmed. Deletion carries a DeleteInfo from the confirm dialog to deleteMedia, which deletes
 * the local file, then the cloud copy, then the database entry. A queue handoff runs at once when
 * playerService is set; otherwise it waits in pendingRequest until the media session connects.
 */
package unnamed;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.widget.Toast;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentManager;
import com.valreVel.cloudPlayer.ArrayPlayQueue;
import com.valreVel.cloudPlayer.ArtworkPickerActivity;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.MetadataEditorActivity;
import com.valreVel.cloudPlayer.PlayQueue;
import com.valreVel.cloudPlayer.VideoPlayerActivity;
import com.valreVel.db.MediaDatabase;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.widget.DTSlidingQueueView;
import com.dropbox.core.v2.files.DeleteErrorException;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Abstract base; the fields below hold per-activity state that the dialog and message flows read
 * back.
 */
public abstract class BasePlayerActivity extends BaseActivity implements MenuBottomSheetFragment.MenuItemListener, FragmentManager.c {
    private static final String TAG = "BasePlayerActivity";

    /**
     * Request code passed to startActivityForResult when the ringtone flow sends the user to grant
     * the write-settings permission.
     */
    private static final int PERMISSION_REQ_SETTINGS = 1027;

    private Integer lastPermissionResult = null;

    /**
     * Current action mode, or null; several actions call its c() before acting, and edit_tag
     * schedules a delayed UI message while it is set.
     */
    private ActionMode actionMode = null;

    /**
     * Queue view that is invalidated after items are queued next or appended, so it redraws with
     * the new entries.
     */
    private DTSlidingQueueView slidingQueueView = null;

    /**
     * Connected player service, or null before connection; setPlayQueue uses null to decide
     * whether to run now or defer.
     */
    private AudioPlayerService playerService = null;

    /**
     * If still showing after a queue has been handed to the service, this dialog is dismissed by
     * that handoff.
     */
    private SleepTimer batteryOptDialog = null;

    /**
     * Handoff stored by setPlayQueue while no service is connected; only one is kept, so a second
     * call before connecting replaces the first.
     */
    private Runnable pendingRequest = null;

    /**
     * First item id of a set_ringtone request, saved when write permission is lacking; it is the
     * same id that showBanFolderDialog gets when permission is already granted.
     */
    private Long pendingFolderId = null;

    /**
     * Confirmation dialog whose positive button runs performMenuAction with one fixed menu id.
     */
    public static class MenuActionConfirmDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            final BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            // getActivity() is null once the fragment is detached, so the click is dropped instead
            // of failing the cast target.
            if (activity == null) return;
            activity.performMenuAction(2131296674);
        }
    }

    /**
     * Serializable so it can travel in fragment arguments under "deleteInfo"; it carries the
     * target URI, the selected ids, the resolved media ids and the flags that steer deleteMedia.
     */
    static class DeleteInfo implements Serializable {
        /**
         * Stored as a String because Uri is Parcelable, not Serializable; getUri() parses and
         * caches it.
         */
        public String uriStr = null;
        /**
         * Ids of rows in the collection named by the URI, such as playlists or playlist members.
         */
        public Long[] itemIds = null;
        /**
         * Media row ids the items resolve to, filled separately (see resolveMediaIds); deleteMedia
         * stops early when these are null or empty.
         */
        public Long[] mediaIds = null;
        /**
         * With a playlist-members URI, true makes deleteMedia stop after removing the member rows
         * and leave media files and entries alone.
         */
        public boolean remove = false;

        /**
         * Set from the confirm dialog checkbox; when true, cloud-backed items are also deleted
         * from their cloud store.
         */
        public boolean deleteFromCloud = false;
        /**
         * Set by collectSourceFlags: true when any media id has the Local source type.
         */
        public boolean hasLocal = false;
        /**
         * Set by collectSourceFlags: true when any media id has a source type other than Local.
         */
        public boolean hasCloud = false;

        // cache for URI
        private transient Uri uri = null;

        /**
         * Leaves every field at its default.
         */
        public DeleteInfo() {}

        /**
         * uri must be non-null; mediaIds and the source flags stay unset here.
         */
        public DeleteInfo(Uri uri, Long[] itemIds, boolean remove) {
            this.uriStr = uri.toString();
            this.itemIds = itemIds;
            this.remove = remove;
        }

        public Uri getUri() {
            // uri is transient, so after deserialization it is null and is parsed again from
            // uriStr on first use.
            if (uri == null) uri = Uri.parse(uriStr);
            return uri;
        }

        /**
         * True only when at least one cloud item and no local item were found; deleteMedia treats
         * this as permission to delete from the cloud even with the checkbox off.
         */
        public boolean isCloudOnly() {
            return hasCloud && !hasLocal;
        }

        public boolean isCloudAndLocal() {
            return hasCloud && hasLocal;
        }
    }

    /**
     * On confirm, saves the checkbox state as the DeleteFromCloud preference, copies it into the
     * DeleteInfo from the arguments and passes that to onDeleteConfirmed.
     */
    public static class DeleteConfirmDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            final BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity == null) return;
            final Context context = activity.getApplicationContext();
            final boolean deleteFromCloud = isChecked();
            Prefs.setBoolean(context, "DeleteFromCloud", deleteFromCloud);
            // The DeleteInfo is read back from the fragment arguments, so it survives fragment
            // re-creation; it must have been stored under "deleteInfo".
            final DeleteInfo dInfo = (DeleteInfo)getArguments().getSerializable("deleteInfo");
            dInfo.deleteFromCloud = deleteFromCloud;
            activity.onDeleteConfirmed(dInfo);
        }
    }

    public static class FolderConfirmDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            final BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity == null) return;
            // Posts message 21 with the folder id from the arguments; -1 is used when "FolderId"
            // is absent.
            activity.postMessage(21, Long.valueOf(getArguments().getLong("FolderId", -1L)), true);
        }
    }

    /**
     * Asks MediaIdQuery for the media ids behind each item in contentUri and concatenates them in
     * item order. An item whose query returns null is logged and skipped, so the result can be
     * shorter than the input or empty, and duplicates are kept. Example: items {5, 7}, where 5
     * yields [11, 12] and 7 fails, give [11, 12].
     */
    public Long[] resolveMediaIds(Uri contentUri, Long[] itemIds) {
        ArrayList<Long> mediaIds = new ArrayList<>();
        Context context = getApplicationContext();
        for (int i = 0; i < itemIds.length; i++) {
            final ArrayList<Long> ret = MediaIdQuery.getMediaIds(context, itemIds[i], contentUri);
            if (ret == null) {
                Logger.error(TAG, "error getting mediaIds for uri=" + contentUri + ", itemId=" + itemIds[i]);
            } else {
                mediaIds.addAll(ret);
            }
        }
        return mediaIds.toArray(new Long[mediaIds.size()]);
    }

    /**
     * Reads SourceType for each media id and records whether local and cloud items are present;
     * any non-Local value counts as cloud. It returns false without touching dInfo when a row has
     * no SourceType (the -1 default), so callers can tell a failed lookup from a result. The loop
     * stops once both kinds are seen: Local then Dropbox sets both flags and ends after the second
     * id. mediaIds must be non-null.
     */
    private static boolean collectSourceFlags(Context context, DeleteInfo dInfo) {
        boolean hasLocal = false, hasCloud = false;
        for (int i = 0; i < dInfo.mediaIds.length; i++) {
            final int sourceType = ContentUtils.getInt(context, NGMediaStore.Media.contentUri,
                    "SourceType",
                    BaseColumns._ID + "=?",
                    new String[] { String.valueOf(dInfo.mediaIds[i]) },
                    null,
                    -1);
            if (sourceType == -1) return false;
            if (sourceType == NGMediaStore.SourceType.Local.getVal())
                hasLocal = true;
            else
                hasCloud = true;
            if (hasCloud && hasLocal) break;
        }
        dInfo.hasLocal = hasLocal;
        dInfo.hasCloud = hasCloud;
        return true;
    }

    /**
     * Handles three cases. Playlist rows are deleted one by one and the method returns.
     * Playlist-member URIs have their rows removed and the playlist's DateModified updated, then
     * it returns if remove is set. Otherwise, and after members when remove is false, each media
     * id is deleted locally, then from the cloud if chosen, then from the database.
     */
    public void deleteMedia(final DeleteInfo dInfo) {
        final Context context = getApplicationContext();
        final ContentResolver cr = context.getContentResolver();
        // Here each itemId is a playlist row id; a count other than 1 is logged and the loop goes
        // on. Media files are never touched in this branch.
        if (NGMediaStore.Collection2.contentUri.equals(dInfo.getUri())) {
            for (int i = 0; i < dInfo.itemIds.length; i++) {
                final long playlistId = dInfo.itemIds[i];
                final int count = cr.delete(dInfo.getUri(), BaseColumns._ID + "=?",
                        new String[] { String.valueOf(playlistId) });
                if (count != 1) {
                    Logger.error(TAG, "error deleting playlist " + playlistId);
                }
                Logger.debug(TAG, "playlist deleted");
            }
            return;
        } else if (NGMediaStore.Collection2.CollectionMembers.isMembersUri(dInfo.getUri())) {
            // The member deletes and the playlist timestamp update go into one applyBatch call.
            final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            for (int i = 0; i < dInfo.itemIds.length; i++) {
                ops.add(ContentProviderOperation.newDelete(dInfo.getUri())
                        .withSelection(BaseColumns._ID + "=?",
                                new String[] { String.valueOf(dInfo.itemIds[i]) })
                        .build());
            }
            // The playlist id is taken from path segment index 1 of the members URI; it must parse
            // as a long, or NumberFormatException is thrown before the batch runs.
            ops.add(ContentProviderOperation.newUpdate(
                    NGMediaStore.Collection2.getCollectionUri(
                            Long.parseLong(dInfo.getUri().getPathSegments().get(1)))
                    )
                    .withValue("DateModified", System.currentTimeMillis())
                    .build());
            // A failed batch is only logged; with remove false, execution still goes on to delete
            // the media.
            try {
                cr.applyBatch(NGMediaStore.authority, ops);
            } catch (Exception e) {
                Logger.error(TAG, "error deleting playlist members", e);
            }
            if (dInfo.remove) return;
        }

        // mediaIds must be filled before this point; null or empty ends the call with only a debug
        // log.
        if (dInfo.mediaIds == null || dInfo.mediaIds.length == 0) {
            Logger.debug(TAG, "deleteMedia: null or empty list of mediaIds");
            return;
        }

        // For the Video URI, entries are deleted through the object returned by MediaDatabase's
        // getGenreDao() instead of the content resolver; for other URIs deletedGenres stays null.
        intArray deletedGenres = null;
        if (NGMediaStore.Video.getContentUri().equals(dInfo.getUri()))
            deletedGenres = MediaDatabase.Companion.getInstance(context).getGenreDao();
        // Media ids whose file could be deleted neither directly nor through a DocumentFile; they
        // are posted again as a new DeleteInfo at the end.
        ArrayList<Long> deleteFromDb = new ArrayList<>();
        NGMediaStore.Domain domain = new NGMediaStore.Domain(context);
        // couldNotDelete counts cloud and pre-API-21 file failures; skipDelete counts cloud items
        // kept because cloud deletion was not chosen.
        int couldNotDelete = 0;
        int skipDelete = 0;
        for (int i = 0; i < dInfo.mediaIds.length; i++) {
            final Long mediaId = dInfo.mediaIds[i];
            final PlayableItem item = domain.getItem(mediaId);
            // An id the domain cannot resolve is skipped and not counted.
            if (item == null) {
                Logger.error(TAG, "domain returned null item for delete");
                continue;
            }
            final String path = item.getPath();
            // attempt local delete
            if (path != null && PathUtil.isLocalFile(path)) {
                final File localFile = new File(path);
                if (!StorageUtil.deleteFile(localFile)) {
                    if (Build.VERSION.SDK_INT < 21) {
                        Logger.error(TAG, "error deleting media file: " + path);
                        ++couldNotDelete;
                        continue;
                    }
                    final DocumentFileWrapper df = StorageUtil.getDocumentFile(context, localFile);
                    if (df == null || !df.delete()) {
                        Logger.error(TAG, "error deleting media file: " + path);
                        // queue deletion from DB
                        deleteFromDb.add(mediaId);
                        continue;
                    }
                }
            }
            // Cloud deletion runs when the selection is cloud-only or the checkbox was ticked.
            // Otherwise non-Local items are kept and counted, while Local items fall through to
            // entry deletion. Example: a mixed selection without the checkbox deletes the local
            // file and its entry, and skips a Dropbox item, so skipDelete is 1.
            if (!dInfo.isCloudOnly() && !dInfo.deleteFromCloud) {
                if (item.getSourceType() != NGMediaStore.SourceType.Local) {
                    Logger.debug(TAG, "deleteFromCloud false, so not deleting db entry");
                    ++skipDelete;
                    continue;
                }
            } else {
                // cloud only or flag set in dialog: attempt delete from cloud
                final String cloudPath = item.getCloudPath();
                try {
                    // Local needs no cloud call. When a client getter returns null, no cloud call
                    // is made and the entry is still deleted below.
                    switch (item.getSourceType()) {
                        case Local: break;
                        case Dropbox:
                            final DropboxClient client = SettingsUtils.getDropboxClient(context);
                            if (client != null) {
                                try {
                                    // A DeleteErrorException is swallowed only when both checks on
                                    // its errorValue hold; any other exception reaches the outer
                                    // catch and counts as a failure.
                                    client.files().a(cloudPath);
                                } catch (DeleteErrorException e) {
                                    // rethrow unless the error matches the ignored lookup case
                                    if (!(e.errorValue.b() && e.errorValue.c().c())) throw e;
                                }
                            }
                            break;
                        case OneDrive:
                            final OneDriveClient oneDriveClient = SettingsUtils.getOneDriveClient(context);
                            // A false result counts as a failure; continue here goes on with the
                            // for loop, not the switch, so the database entry is kept.
                            if (oneDriveClient != null) if (!oneDriveClient.deleteItem(cloudPath)) {
                                ++couldNotDelete;
                                continue;
                            }
                            break;
                        case GoogleDrive:
                            final GoogleDriveClient googleDriveClient = SettingsUtils.getGoogleDriveClient(context);
                            if (googleDriveClient != null) if (!googleDriveClient.trashFile(cloudPath)) {
                                ++couldNotDelete;
                                continue;
                            }
                            break;
                        // An unhandled source type skips the item without counting it.
                        default:
                            Logger.debug(TAG, "delete for unhandled sourceType: " + item.getSourceType());
                            continue;
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "error deleting media from cloud: " + cloudPath, e);
                    ++couldNotDelete;
                    continue;
                }
            }
            // the entry is deleted only when both the media file and entry in cloud
            // are successfully deleted
            int count = 0;
            // A count other than 1 is only logged; the counters are not changed.
            if (deletedGenres != null) {
                count = deletedGenres.delete(mediaId);
            } else {
                final Uri uri = NGMediaStore.Media.getMediaUri(mediaId);
                count = cr.delete(uri, null, null);
            }
            if (count != 1) Logger.error(TAG, "error deleting media entry " + mediaId);
        }
        // Only one toast is shown, and failures win: couldNotDelete 2 with skipDelete 3 shows only
        // the could-not-delete text for 2 songs.
        if (couldNotDelete > 0) {
            showCountToast(R.string.could_not_delete, couldNotDelete);
        } else if (skipDelete > 0) {
            showCountToast(R.string.not_deleted_from_cloud, skipDelete);
        }
        if (deleteFromDb.size() > 0) {
            // The retry ids become both itemIds and mediaIds under the Media content URI; uri and
            // uriStr are set together so getUri() agrees with the serialized string.
            dInfo.itemIds = dInfo.mediaIds = deleteFromDb.toArray(new Long[deleteFromDb.size()]);
            dInfo.uri = NGMediaStore.Media.contentUri;
            dInfo.uriStr = dInfo.uri.toString();
            postMessage(27, dInfo);
        }
    }

    public void openVideo(Uri mediaUri) {
        // The media URI goes in as intent data for VideoPlayerActivity.
        final Intent intent = new Intent(getApplicationContext(), VideoPlayerActivity.class);
        intent.setData(mediaUri);
        startActivity(intent);
    }

    /**
     * Dispatches a menu command id on selected items; a null or empty selection is ignored.
     * Commands on non-media URIs such as albums or artists go to background message 8 with the
     * URI, ids and command id. Commands on media ids are handled in the else branch.
     */
    public void onMediaCommand(Uri dataUri, final Long[] itemIds, int id) {
        if (itemIds == null || itemIds.length == 0) {
            Logger.debug(TAG, "onMediaCmd: null or empty list of itemIds");
            return;
        }
        final Context context = getApplicationContext();
        if (id == R.id.download) {
            // download opens ArtworkPickerActivity only when resolveThemeOverride returns true;
            // either way nothing else runs.
            if (resolveThemeOverride(context)) {
                startActivity(ArtworkPickerActivity.createIntent(context, dataUri, itemIds));
            }
            return;
        } else if (NGMediaStore.Video.contentUri.equals(dataUri)) {
            if (id == R.id.play) {
                // Only the first id is opened: play on videos {3, 9} plays 3.
                openVideo(NGMediaStore.Media.getMediaUri(itemIds[0]));
                return;
            }
            // Remaining video commands are rewritten to the Media URI, so video ids follow the
            // same path as audio media ids.
            dataUri = NGMediaStore.Media.contentUri;
        }
        if (!NGMediaStore.Media.contentUri.equals(dataUri)) {
            // Any pending message 8 is removed first so only the latest request is queued; the
            // WeakReference keeps the queued message from holding the activity.
            backgroundHandler.removeMessages(8);
            final Message m = backgroundHandler.obtainMessage(8);
            final Pair<Uri, Long[]> data = new Pair<>(dataUri, itemIds);
            m.obj = new Pair<>(new WeakReference<>(this), data);
            m.arg1 = id;
            backgroundHandler.sendMessage(m);
        } else {
            // load_art goes to background message 10 with the ids, again replacing any pending
            // one.
            if (id == R.id.load_art) {
                backgroundHandler.removeMessages(10);
                final Message m = backgroundHandler.obtainMessage(10);
                m.obj = new Pair<>(new WeakReference<>(this), itemIds);
                backgroundHandler.sendMessage(m);
                return;
            }
            if (id == R.id.set_ringtone) {
                // From API 23 writing system settings needs a user grant; if it is missing, the id
                // is saved and the ACTION_MANAGE_WRITE_SETTINGS screen for this package is opened,
                // with a centered toast if no activity handles it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.System.canWrite(context)) {
                        pendingFolderId = itemIds[0];
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        try {
                            startActivityForResult(intent, PERMISSION_REQ_SETTINGS);
                        } catch (ActivityNotFoundException e) {
                            final Toast toast = Toast.makeText(context, R.string.activity_not_found,
                                    Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        return;
                    }
                }
                // Only the first selected id is used.
                showBanFolderDialog(itemIds[0]);
                return;
            }
            if (id == R.id.edit_tag) {
                // While an action mode is active, UI message 20 is posted 1000 ms later with a
                // weak reference, and the metadata editor gets all ids.
                if (actionMode != null) {
                    final Message m = uiHandler.obtainMessage(20);
                    m.obj = new WeakReference<>(this);
                    uiHandler.sendMessageDelayed(m, 1000);
                }
                startActivity(MetadataEditorActivity.createIntent(context, itemIds));
                return;
            }
            if (actionMode != null) actionMode.c();
            final List<Long> items = Arrays.asList(itemIds);
            // Queue next or append works only when the service's current queue is an
            // ArrayPlayQueue. With no service or another queue type, control falls through and the
            // selection replaces the queue and starts playing.
            if (id == R.id.play_next || id == R.id.append) {
                final PlayQueue playQueue = playerService != null ? playerService.getPlayQueue() : null;
                if (playQueue instanceof ArrayPlayQueue) {
                    final int resId;
                    if (id == R.id.play_next) {
                        ((ArrayPlayQueue) playQueue).addNext(items, NGMediaStore.Domain.class);
                        resId = R.string.queued_next;
                    } else {
                        ((ArrayPlayQueue) playQueue).append(items, NGMediaStore.Domain.class);
                        resId = R.string.added;
                    }
                    if (slidingQueueView != null) slidingQueueView.invalidate();
                    showCountToast(resId, items.size());
                    return;
                }
            }
            // New queue of the selection starting at index 0, played at once.
            setPlayQueue(new ArrayPlayQueue(items, 0, NGMediaStore.Domain.class), true);
            showCountToast(R.string.play_count, items.size());
        }
    }

    protected void showCountToast(final int id, final int count) {
        // Defaults to the long toast duration.
        showCountToast(id, count, true);
    }

    protected void showCountToast(final int id, final int count, boolean longDuration) {
        // Formats the song_count plural for count, for example its singular form when count is 1,
        // and inserts it into the string id; the toast is centered.
        final Toast toast = Toast.makeText(getApplicationContext(),
                getString(id, String.format(getResources().getQuantityString(R.plurals.song_count, count), count)),
                longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The handoff is wrapped in a Runnable so the same steps can run now or after connecting. The
     * Runnable reads playerService when it runs, so it must not run before that field is set.
     */
    public void setPlayQueue(final PlayQueue queue, final boolean playNow) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                playerService.setPlayQueue(queue, playNow);
                onQueueReady(queue);
                if (batteryOptDialog != null && batteryOptDialog.isShowing())
                    batteryOptDialog.dismiss();
            }
        };
        if (playerService != null) {
            r.run();
        } else {
            // Stored until the session connects; connectedObserver is attached against this
            // activity on the connection's connected value.
            pendingRequest = r;
            // connect to the player service and run the request once connected
            final MediaSessionConnection connection = MediaSessionConnection.Companion.obtain(this);
            connection.getConnected().a(this, connectedObserver);
        }
    }

    protected void postQueueRequest(PlayQueue queue, boolean playNow) {
        // Posts message 25 with playNow encoded as arg 1 or 0 instead of calling setPlayQueue
        // directly.
        postMessage(25, queue, playNow ? 1 : 0);
    }

    public void scheduleDeletion(Uri uri, Long[] itemIds, boolean isJellyBean) {
        // Message 18 replaces any pending one; isJellyBean travels as arg1 1 or 0.
        backgroundHandler.removeMessages(18);
        final Message m = backgroundHandler.obtainMessage(18);
        final Pair<Uri, Long[]> data = new Pair<>(uri, itemIds);
        m.obj = new Pair<>(new WeakReference<>(this), data);
        m.arg1 = isJellyBean ? 1 : 0;
        backgroundHandler.sendMessage(m);
    }

    public void showAddToPlaylist(HashMap<Long, String> map, final Long[] itemIds) {
        // With no existing playlists, the new-playlist dialog opens at once.
        if (map == null || map.size() == 0) {
            showNewPlaylistDialog(itemIds);
            return;
        }
        // The map is flattened into parallel arrays, so list index which maps to the same playlist
        // id; HashMap iteration order is unspecified, so the list order is arbitrary.
        int i = 0;
        final int size = map.size();
        final Long[] playlistIds = new Long[size];
        final String[] items = new String[size];
        for (Long playlistId : map.keySet()) {
            playlistIds[i] = playlistId;
            items[i++] = map.get(playlistId);
        }
        // Positive starts a new playlist; picking a row adds the items to that playlist.
        final AlertDialogFragment newFragment = new AddToPlaylistDialog();
        final Bundle args = new Bundle();
        args.putSerializable("itemIds", itemIds);
        args.putSerializable("playlistIds", playlistIds);
        newFragment.setArguments(args);
        newFragment
                .setTitleId(R.string.add_to_playlist)
                .setItems(items)
                .setPositiveTextId(R.string.ok)
                .setNegativeTextId(R.string.cancel);
        newFragment.show(getSupportFragmentManager(), "AddToPlaylistDialog");
    }

    public static class AddToPlaylistDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            final BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity == null) return;
            final Long[] itemIds = (Long[])getArguments().getSerializable("itemIds");
            activity.showNewPlaylistDialog(itemIds);
        }

        @Override
        protected void onItemSelected(int which) {
            final BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity == null) return;
            final Bundle args = getArguments();
            final String[] items = getItems();
            final Long[] itemIds = (Long[])args.getSerializable("itemIds");
            final Long[] playlistIds = (Long[])args.getSerializable("playlistIds");
            // The dialog's items array is indexed like playlistIds, so position which gives both
            // the id and the name.
            activity.addItemsToPlaylist(playlistIds[which], items[which], itemIds);
        }
    }

    /**
     * Sends background message 11 with {playlistId, playlistName, itemIds} in that order;
     * playlistId is boxed to Long.
     */
    protected void addItemsToPlaylist(long playlistId, String playlistName, Long[] itemIds) {
        if (actionMode != null) actionMode.c();
        backgroundHandler.removeMessages(11);
        final Message m = backgroundHandler.obtainMessage(11);
        final Object[] params = new Object[] { playlistId, playlistName, itemIds };
        m.obj = new Pair<>(new WeakReference<>(this), params);
        backgroundHandler.sendMessage(m);
    }

    public void showNewPlaylistDialog(final Long[] itemIds) {
        final AlertDialogFragment newFragment = new AddToPlaylistDialog2();
        final Bundle args = new Bundle();
        // itemIds may be null, and then no "itemIds" key is stored; the validator requires a name
        // of at least one character.
        if (itemIds != null) args.putSerializable("itemIds", itemIds);
        newFragment.setArguments(args);
        newFragment
                .setTitleId(R.string.new_playlist)
                .setCustomViewId(R.layout.dialog_layout)
                .setPositiveTextId(R.string.save)
                .setNegativeTextId(R.string.cancel)
                .setTextValidator(AlertDialogFragment.LengthValidator.forMinLength(1));
        newFragment.show(getSupportFragmentManager(), "NewPlaylistDialog");
    }

    public static class AddToPlaylistDialog2 extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            final BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity == null) return;
            // Reads back null when showNewPlaylistDialog got no ids.
            final Long[] itemIds = (Long[])getArguments().getSerializable("itemIds");
            activity.createPlaylist(getMainInputText(), itemIds);
        }
    }

    /**
     * An empty or null name is logged and dropped; otherwise background message 9 gets the name
     * and ids as a Pair.
     */
    private void createPlaylist(final String name, final Long[] itemIds) {
        if (actionMode != null) actionMode.c();
        if (TextUtils.isEmpty(name)) {
            Logger.debug(TAG, "empty playlist name");
            return;
        }
        backgroundHandler.removeMessages(9);
        final Message m = backgroundHandler.obtainMessage(9);
        // use Pair as a container
        final Pair<String, Long[]> params = new Pair<>(name, itemIds);
        m.obj = new Pair<>(new WeakReference<>(this), params);
        backgroundHandler.sendMessage(m);
    }

    /**
     * The dialog opens prefilled with the current name; uri and itemId in the arguments identify
     * the row for ItemActionFragment.
     */
    protected void showRenameDialog(Uri dataUri, long itemId, String name) {
        final Bundle args = new Bundle();
        args.putParcelable("uri", dataUri);
        args.putLong("itemId", itemId);
        final AlertDialogFragment newFragment = new ItemActionFragment();
        newFragment.setArguments(args);
        newFragment
                .setTitleId(R.string.rename_playlist)
                .setCustomViewId(R.layout.dialog_layout)
                .setPositiveTextId(R.string.rename)
                .setNegativeTextId(R.string.cancel)
                .setTextValidator(AlertDialogFragment.LengthValidator.forMinLength(1))
                .setText(name);
        newFragment.show(getSupportFragmentManager(), "RenameDialog");
    }

    public static class ItemActionFragment extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            final BaseActivity activity = (BaseActivity)getActivity();
            if (activity != null) {
                // Posts message 26 with the URI, the item id (-1 when absent) and the entered
                // text.
                activity.postMessage2(26,
                        new ItemInfo((Uri)getParcelable("uri"),
                        getLong2("itemId", -1L), getMainInputText()));
            }
        }
    }

    public static class AirPlayFragment extends AlertDialogFragment {

        @Override
        protected void onPositiveClick() {
            final BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity == null) return;
            activity.postStatusUpdate(getMainInputText());
        }

        @Override
        protected void onNegativeClick() {
            // Negative goes through onCancelled, so both paths make the same mediaRouter call.
            onCancelled();
        }

        @Override
        protected void onCancelled() {
            final BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity != null) activity.mediaRouter.a(0);
        }
    }

    /**
     * Matches dataUri against the store's content URIs to pick the header icon (0 when none match)
     * and the menu items to remove. Flag bits: 1 keeps set_ringtone, 2 marks cloud for items that
     * are not playlists or folders, 4 shows hide as checked. Example: flags 5 on an audio item
     * keeps set_ringtone but removes hide, because bit 2 is clear.
     */
    protected void showOptionMenu(Uri dataUri, long itemId, String title, int flags) {
        final boolean isAudio = NGMediaStore.Media.contentUri.equals(dataUri);
        final boolean isVideo = NGMediaStore.Video.contentUri.equals(dataUri);
        final boolean isAlbum = NGMediaStore.Album.contentUri.equals(dataUri);
        final boolean isGenre = NGMediaStore.Genre.contentUri.equals(dataUri);
        final boolean isArtist = NGMediaStore.Artist.contentUri.equals(dataUri);
        final boolean isFolder = NGMediaStore.Folder.contentUri.equals(dataUri);
        final boolean isComposer = NGMediaStore.Composer.contentUri.equals(dataUri);
        final boolean isPlaylist = NGMediaStore.Collection2.contentUri.equals(dataUri);
        final boolean isMembers = NGMediaStore.Collection2.CollectionMembers.isMembersUri(dataUri);
        final boolean isAlbumArtist = NGMediaStore.Artist.albumArtistsUri.equals(dataUri);

        final Context context = getApplicationContext();

        final int icon;
        if (isAudio || isMembers) {
            icon = R.drawable.icons_music;
        } else if (isVideo) {
            icon = R.drawable.icons_video;
        } else if (isAlbum) {
            icon = R.drawable.icons_album;
        } else if (isGenre) {
            icon = R.drawable.icons_genre;
        } else if (isArtist || isAlbumArtist) {
            icon = R.drawable.icons_artist;
        } else if (isFolder) {
            icon = R.drawable.icons_folder;
        } else if (isComposer) {
            icon = R.drawable.icons_composer;
        } else if (isPlaylist) {
            icon = R.drawable.icons_playlist;
        } else {
            icon = 0;
        }

        final Bundle args = new Bundle();
        args.putInt("flags", flags);
        // Key "tilte" is used as is; the sheet receives these through its extra bundle.
        args.putString("tilte", title);
        args.putLong("itemId", itemId);
        args.putParcelable("contentUri", dataUri);

        MenuBottomSheetFragment sheet = MenuBottomSheetFragment.newInstance(2131558417).setIconId(icon).setTitle(title);
        sheet = sheet.setExtraBundle(args);

        // Videos lose play_next; every other URI loses the item with the fixed id instead.
        if (isVideo) sheet.addRemovedItem(R.id.play_next);
        else sheet.addRemovedItem(2131296584);
        if (!(isGenre || isComposer)) sheet.addRemovedItem(R.id.power_search);
        if (!isMembers) sheet.addRemovedItem(R.id.remove_from_playlist);
        if (isPlaylist) {
            sheet.addRemovedItem(R.id.load_art);
            sheet.addRemovedItem(R.id.edit_tag);
        }
        // remove_from_notifications stays only for playlists when NotificationHelper reports
        // support.
        if (!isPlaylist || !(NotificationHelper.isSupported(context)))
            sheet.addRemovedItem(R.id.remove_from_notifications);
        // share_playlist needs a playlist with a non-negative id.
        if (!isPlaylist || itemId < 0) sheet.addRemovedItem(R.id.share_playlist);
        if (!(isAudio || isAlbum || isArtist || isAlbumArtist)) sheet.addRemovedItem(R.id.download);
        if (!isFolder) sheet.addRemovedItem(R.id.ban);
        // Playlists and folders count as cloud when any cloud account is linked; other items use
        // flag bit 2.
        final boolean hasCloud = isPlaylist || isFolder ? SettingsUtils.isAnyCloudLinked(context) : (flags & 2) != 0;
        if ((flags & 1) == 0) sheet.addRemovedItem(R.id.set_ringtone);
        if (hasCloud) {
            if ((flags & 4) != 0) sheet.addCheckedItem(R.id.hide);
        } else {
            sheet.addRemovedItem(R.id.hide);
        }

        // show can throw IllegalStateException, for example after the activity state is saved; it
        // is logged and the menu is not shown.
        try {
            sheet.show(getSupportFragmentManager(), "OptionMenu");
        } catch (IllegalStateException e) {
            Logger.error(TAG, "show error", e);
        }
    }
}
