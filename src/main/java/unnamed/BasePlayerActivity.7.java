/*
 * Base activity for the player screens that runs numbered handler messages for lookups, deletes,
 * playlist changes, ringtones, navigation and queue changes. Background work resolves item ids
 * through the content provider and then re-posts the same message number to uiHandler with arg1
 * set to 1, wrapped with a WeakReference to the activity. Deletion moves from onDeleteSelection
 * through background message 6, the confirm dialog and confirmDelete to message 7. When storage
 * access is needed, the pending DeleteInfo is parked in a field until the document-tree result
 * comes back. The static dialog fragments reach back into the activity through getActivity and
 * return early once it is detached.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentManager;
import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.ArrayPlayQueue;
import com.valreVel.cloudPlayer.PlayQueue;
import com.valreVel.providers.NGMediaStore;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Screen state lives in these fields and is changed only from the message cases and activity
 * callbacks below.
 */
public abstract class BasePlayerActivity extends BaseActivity implements MenuBottomSheetFragment.MenuItemListener, FragmentManager.c {
    private boolean started = false;
    private BackgroundTask backgroundTask = null;
    /**
     * Text is reset to a fixed resource after some sign-in and account results in
     * onActivityResult.
     */
    private TextView nowPlayingLabel = null;
    /**
     * Finished by message 20 and by confirmDelete, and left null when no selection mode is open.
     */
    private ActionMode actionMode = null;
    private TextView artistView = null;
    /**
     * Shown by message 2 in place of artistView while content is still loading.
     */
    private View loadingView = null;
    private TextView subtitleView = null;
    private ImageView artworkView = null;
    private ImageView iconView = null;
    private ImageView actionIconView = null;
    protected MediaControllerCompat mediaController = null;
    /**
     * Holds an id while the write-settings screen (request 1027) is open; once the permission is
     * granted it is passed to setRingtone and cleared.
     */
    private Long pendingFolderId = null;
    /**
     * Holds a delete that is waiting for the document-tree picker (request 1024); set by
     * FolderPickerDialog and consumed or dropped in onActivityResult.
     */
    private DeleteInfo deleteInfo = null;

    @Override
    protected boolean handleBaseMessage(Message msg) {
        final Context ctx = getApplicationContext();

        switch (msg.what) {
            case 1: {
                showMessageById(msg.arg1);
                break;
            }
            case 2: {
                // The swap happens only while nothing is loaded, so a late message cannot hide
                // content that is already shown.
                if (!isLoaded()) {
                    artistView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 3: {
                schedulePositionUpdate();
                break;
            }
            case 4: {
                final PlayableItem queueItem = (PlayableItem) msg.obj;
                final int position = msg.arg1;
                playItem(queueItem, position);
                break;
            }
            case 5: {
                // Flags are passed as ints: only 1 means true, and any other value means false.
                final boolean enabled = (msg.arg1 == 1);
                final boolean single = (msg.arg2 == 1);
                setShuffleMode(enabled, single);
                break;
            }
            case 6: {
                // arg1 == 1: the lookup is done, show the dialog
                if (msg.arg1 == 1) {
                    final DeleteInfo deleteInfo = (DeleteInfo) msg.obj;
                    showDeleteDialog(deleteInfo);
                } else {
                    // Background half of the delete lookup: it turns item ids into media ids and
                    // prepares the delete before the UI half shows the dialog.
                    final DeleteInfo deleteInfo = (DeleteInfo) msg.obj;

                    // For Media and Video URIs the item ids are already media ids; for other URIs
                    // (album, artist, folder and so on) they are mapped through getMediaIdsForUri.
                    if (NGMediaStore.Media.contentUri.equals(deleteInfo.getUri()) ||
                            NGMediaStore.Video.contentUri.equals(deleteInfo.getUri())) {
                        deleteInfo.mediaIds = deleteInfo.itemIds;
                    } else {
                        deleteInfo.mediaIds = getMediaIdsForUri(deleteInfo.getUri(), deleteInfo.itemIds);
                    }

                    // A null lookup or a failed prepareDelete ends the flow silently, and no
                    // dialog is shown.
                    if (deleteInfo.mediaIds != null && prepareDelete(ctx, deleteInfo)) {
                        // Dropping queued UI messages 6 keeps only the newest confirmation, so a
                        // quick second selection doesn't open two dialogs.
                        uiHandler.removeMessages(6);

                        Message uiMessage = uiHandler.obtainMessage(6);
                        // The WeakReference keeps the queued message from holding on to an
                        // activity that has been destroyed.
                        uiMessage.obj = new Pair<>(new WeakReference<BaseActivity>(this), deleteInfo);
                        uiMessage.arg1 = 1;
                        uiHandler.sendMessage(uiMessage);
                    }
                }
                break;
            }
            case 7: {
                performDelete((DeleteInfo) msg.obj);
                break;
            }
            case 8: {
                // Two passes: a non-Media URI is resolved to media ids and sent to the UI handler
                // under the Media URI, so that message hits the first branch. For example, album
                // ids [3, 7] become their songs' media ids, and arg1 is carried through unchanged.
                final Pair<Uri, Long[]> pair = (Pair<Uri, Long[]>) msg.obj;

                if (NGMediaStore.Media.contentUri.equals(pair.first)) {
                    onMediaIdsResolved(pair.first, pair.second, msg.arg1);
                    break;
                } else {
                    Long[] mediaIds = getMediaIdsForUri(pair.first, pair.second);
                    Pair<Uri, Long[]> mediaPair = new Pair<>(NGMediaStore.Media.contentUri, mediaIds);

                    uiHandler.removeMessages(8);

                    Message uiMessage = uiHandler.obtainMessage(8);
                    uiMessage.obj = new Pair<>(new WeakReference<BaseActivity>(this), mediaPair);
                    uiMessage.arg1 = msg.arg1;
                    uiHandler.sendMessage(uiMessage);
                }
                break;
            }
            case 9: {
                final Pair<String, Object[]> playlistInfo = (Pair<String, Object[]>) msg.obj;

                // The count picks one of three outcomes: positive formats the number with a plural
                // resource, zero picks one of two strings depending on whether any items were
                // passed, and negative uses a third string.
                int count = MediaLookup.addToPlaylistByName(ctx, playlistInfo.first, playlistInfo.second);

                String message = null;
                if (count > 0) {
                    String plays = String.format(getResources().getQuantityString(2131689485, count), count);
                    message = getString(2131755062, plays, playlistInfo.first);
                } else if (count == 0) {
                    if (playlistInfo.second == null) {
                        message = getString(2131755228, playlistInfo.first);
                    } else {
                        message = getString(2131755311, playlistInfo.first);
                    }
                } else {
                    message = getString(2131755312, playlistInfo.first);
                }

                if (message != null) {
                    Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                // The event is logged whatever the count was.
                App.logEvent(ctx, "dt_playlist_created");
                break;
            }
            case 10: {
                if (msg.arg1 == 1) {
                    // arg1 == 1 is the UI half, which shows the dialog from a map already built in
                    // the background half.
                    final Pair<HashMap, Long[]> pair = (Pair<HashMap, Long[]>) msg.obj;
                    showAddToPlaylistDialog(pair.first, pair.second);
                    break;
                } else {
                    final Long[] ids = (Long[]) msg.obj;
                    // The map is read from the Name column, limited to collections whose Type
                    // equals the Normal playlist value, in the collections' default sort order.
                    final HashMap nameMap = ContentUtils.getIdToStringMap(ctx,
                            NGMediaStore.Collection2.contentUri, "Name",
                            "Type=?", new String[]{String.valueOf(NGMediaStore.PlaylistType.Normal.getVal())},
                            NGMediaStore.Collection2.defaultSortOrder);

                    uiHandler.removeMessages(10);

                    Message uiMessage = uiHandler.obtainMessage(10);
                    final Pair<HashMap, Long[]> uiMessagePair = new Pair<>(nameMap, ids);
                    uiMessage.obj = new Pair<>(new WeakReference<BaseActivity>(this), uiMessagePair);
                    uiMessage.arg1 = 1;
                    uiHandler.sendMessage(uiMessage);
                }
                break;
            }
            case 11: {
                final Object[] playlistInfo = (Object[]) msg.obj;
                // The array layout is fixed: [0] is the playlist id, [1] its name and [2] the
                // media ids to add.
                final Long playlistId = (Long) playlistInfo[0];
                final Long[] mediaIds = (Long[]) playlistInfo[2];
                final String name = (String) playlistInfo[1];

                int added = MediaLookup.addItemsToPlaylist(ctx, playlistId, mediaIds);

                String message;
                // Any result that is not positive, zero included, shows the not-added message with
                // the playlist name.
                if (added > 0) {
                    final String plays = String.format(getResources().getQuantityString(2131689485, added), added);
                    message = getString(2131755062, plays, name);
                } else {
                    message = getString(2131755311, name);
                }

                Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                Bundle params = new Bundle();
                // The logged value is the number of ids requested, not the number actually added.
                params.putLong("value", mediaIds.length);
                App.logEvent(ctx, "dt_playlist_songs_added", params);
                break;
            }
            case 12: {
                boolean success = false;

                // The payload type picks the lookup, either a media id or a PlayableItem; any
                // other type leaves success false, so the failure toast is shown.
                if (msg.obj instanceof Long) {
                    success = MediaLookup.setRingtoneFromId(ctx, (long) msg.obj);
                } else if (msg.obj instanceof PlayableItem) {
                    success = MediaLookup.setRingtoneFromItem(ctx, (PlayableItem) msg.obj);
                }

                Toast toast = Toast.makeText(ctx, success ? 2131755721 : 2131755719, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                App.logEvent(ctx, "dt_ringtone_set");
                break;
            }
            case 13: {
                // Two passes: metadata is turned into an artist id by name and sent back through
                // requestOpenArtist, and the Pair form then opens it.
                if (msg.obj instanceof MediaMetadataCompat) {
                    MediaMetadataCompat metadata = (MediaMetadataCompat) msg.obj;
                    String artistName = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
                    if (artistName == null) {
                        artistName = "<unknown>";
                    }

                    long artistId = ContentUtils.getLong(ctx, NGMediaStore.Artist.contentUri, "_id",
                            "ArtistName=?", new String[]{artistName}, null, -1L);

                    // -1 is the default returned when no row matches, in which case nothing is
                    // opened.
                    if (artistId != -1) {
                        requestOpenArtist(new Pair<>(artistId, artistName));
                    }
                } else {
                    Pair<Long, String> artistInfo = (Pair<Long, String>) msg.obj;
                    openArtist(artistInfo.first, artistInfo.second);
                }
                break;
            }
            case 14: {
                if (msg.obj instanceof MediaMetadataCompat) {
                    MediaMetadataCompat metadata = (MediaMetadataCompat) msg.obj;
                    String albumName = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
                    String artistName = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST);

                    if (albumName == null) {
                        albumName = "<unknown>";
                    }
                    if (artistName == null) {
                        artistName = "<unknown>";
                    }

                    // The album is matched on both the album name and the album artist, so albums
                    // with the same name by different artists stay apart.
                    long albumId = ContentUtils.getLong(ctx, NGMediaStore.Album.contentUri, "_id",
                            "AlbumName=? AND ArtistName=?", new String[]{albumName, artistName}, null, -1L);

                    if (albumId != -1) {
                        requestOpenAlbum(new Pair<>(albumId, albumName));
                    }
                } else {
                    Pair<Long, String> albumInfo = (Pair<Long, String>) msg.obj;
                    openAlbum(albumInfo.first, albumInfo.second, (String) null);
                }
                break;
            }
            case 15: {
                PlayQueue queue = getQueueFromIntent();
                if (queue != null) {
                    showQueue(queue, true);
                }
                break;
            }
            case 16: {
                // A nonzero arg2 is used as the request code for startActivityForResult; arg1 == 1
                // also finishes this activity after the launch.
                if (msg.arg2 != 0) {
                    startActivityForResult((Intent) msg.obj, msg.arg2);
                } else {
                    startActivity((Intent) msg.obj);
                }
                if (msg.arg1 == 1) {
                    finish();
                }
                break;
            }
            case 17: {
                MediaBatch mediaBatch = (MediaBatch) msg.obj;
                // MediaBatch.mediaIds is null on the first pass. On that pass the ids are resolved
                // here and postPendingRequest is called; when the list is already filled, the ids
                // are appended to the queue under the Domain class.
                if (mediaBatch.mediaIds != null) {
                    mediaBatch.queue.append(mediaBatch.mediaIds, NGMediaStore.Domain.class);
                } else {
                    mediaBatch.mediaIds = new ArrayList<>();

                    // The loop starts at index 1, so the item at positions[0] is not resolved on
                    // this pass; each other position picks an entry of itemIdArray.
                    for (int i = 1; i < mediaBatch.itemIdArray.length; i++) {
                        long itemId = mediaBatch.itemIdArray[mediaBatch.positions[i]];
                        final ArrayList<Long> mediaIds = MediaLookup.getMediaIdsForItem(ctx, itemId, mediaBatch.uri);
                        // An item whose lookup returns null is logged and skipped, and the other
                        // items still go in.
                        if (mediaIds != null) {
                            mediaBatch.mediaIds.addAll(mediaIds);
                        } else {
                            Logger.error("BasePlayerActivity", "error getting mediaIds for itemId=" + itemId);
                        }
                    }
                    // The request is passed on only if at least one media id was found.
                    if (mediaBatch.mediaIds.size() > 0) {
                        postPendingRequest(mediaBatch);
                    }
                }

                break;
            }
            case 18: {
                final Pair<Uri, Long[]> deleteInfo = (Pair<Uri, Long[]>) msg.obj;
                // arg1 == 1 is passed on as the boolean flag of the selection call.
                MediaLookup.applyMediaSelection(ctx, deleteInfo.first, deleteInfo.second, msg.arg1 == 1);
                break;
            }
            case 19: {
                // Two forms: a queue is turned into its Domain ids and re-posted as message 19
                // with a Long[], and that form goes to postQueueUpdate.
                if (msg.obj instanceof ArrayPlayQueue) {
                    ArrayPlayQueue queue = (ArrayPlayQueue) msg.obj;
                    Object[] itemIds = queue.getItemsByDomain(NGMediaStore.Domain.class);
                    if (itemIds != null && itemIds.length > 0) {
                        // getItemsByDomain returns Object[], so each element is cast into a Long[]
                        // before re-posting; an empty or null result posts nothing.
                        final Long[] domainIds = new Long[itemIds.length];
                        for (int i = 0; i < itemIds.length; i++) {
                            domainIds[i] = (Long) itemIds[i];
                        }
                        postMessage(19, domainIds, false);
                    }
                    break;
                } else if (msg.obj instanceof Long[]) {
                    final Long[] itemIds = (Long[]) msg.obj;
                    postQueueUpdate(itemIds);
                }
                break;
            }
            case 20: {
                if (actionMode != null) {
                    actionMode.c();
                }
                break;
            }
            case 21: {
                // ban folder: drop the folder and the media in it
                final long folderId = (long) msg.obj;
                // Order of steps: clear the folder's media links, delete the folder row, then look
                // up the folder's media ids and delete each one.
                MediaLookup.clearFolderMedia(ctx, folderId);

                final ContentResolver resolver = ctx.getContentResolver();
                resolver.delete(NGMediaStore.Folder.getFolderUri(folderId), null, null);

                final ArrayList<Long> mediaIds = MediaLookup.getMediaIdsForItem(ctx, folderId, NGMediaStore.Folder.contentUri);
                if (mediaIds != null && mediaIds.size() > 0) {
                    // All media rows go out in one applyBatch; for example, a folder holding 3
                    // items gives 3 delete operations.
                    final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                    for (Long mediaId : mediaIds) {
                        ops.add(ContentProviderOperation.newDelete(NGMediaStore.Media.getMediaUri(mediaId)).build());
                    }
                    try {
                        resolver.applyBatch(NGMediaStore.authority, ops);
                    } catch (Exception e) {
                        // A batch failure is logged and not rethrown, so the folder row stays
                        // deleted even if the media deletes fail.
                        Logger.error("BasePlayerActivity", "ban folder applyBatch error", e);
                    }
                }
                break;
            }
            case 22: {
                // The payload must be a boxed Integer here and a Boolean in message 23, or the
                // unboxing cast fails.
                setStatusBarColor2((int) msg.obj);
                break;
            }
            case 23: {
                setCachedMenuItemsVisible((boolean) msg.obj);
                break;
            }
            case 24: {
                showLicenseError();
                break;
            }
            case 25: {
                setPlayQueue((PlayQueue) msg.obj, (msg.arg1 == 1));
                break;
            }
            case 26: {
                // Payload for renaming one item: the collection URI, the row id and the new name.
                ItemInfo itemInfo = (ItemInfo) msg.obj;
                MediaLookup.renameItem(ctx, itemInfo.uri, itemInfo.itemId, itemInfo.name);
                break;
            }
            case 27: {
                showDeletePermissionDialog((DeleteInfo) msg.obj);
                break;
            }
            case 28: {
                updateShortcuts();
                break;
            }
            default:
                return super.handleBaseMessage(msg);
        }
        return true;
    }

    /**
     * Carries state between the two passes of message 17; positions index into itemIdArray, and a
     * null mediaIds marks the first pass.
     */
    static class MediaBatch {
        protected long[] itemIdArray = null;
        protected Uri uri = null;
        protected int[] positions = null;
        protected ArrayPlayQueue queue = null;
        protected ArrayList<Object> mediaIds = null;

        /**
         * mediaIds is not set here, so every new batch starts on the resolving pass.
         */
        protected MediaBatch(long[] itemIdArray, Uri uri, int[] positions, ArrayPlayQueue queue) {
            this.itemIdArray = itemIdArray;
            this.uri = uri;
            this.positions = positions;
            this.queue = queue;
        }
    }

    /**
     * Payload of message 26, handed to MediaLookup.renameItem.
     */
    static class ItemInfo {
        protected Uri uri;
        protected long itemId;
        protected String name;

        public ItemInfo(Uri domain, long itemId, String name) {
            this.uri = domain;
            this.itemId = itemId;
            this.name = name;
        }
    }

    /**
     * Dialog whose arguments hold "itemIds" and "playlistIds"; the list items shown must be in the
     * same order as playlistIds.
     */
    public static class AddToPlaylistDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            // getActivity is null once the fragment is detached, and then the click does nothing.
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            Bundle args = getArguments();
            Long[] ids = (Long[]) args.getSerializable("itemIds");
            activity.postQueueUpdate(ids);
        }

        @Override
        protected void onItemSelected(int index) {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            Bundle args = getArguments();
            String[] items = getItems();
            Long[] ids = (Long[]) args.getSerializable("itemIds");
            Long[] playlistIds = (Long[]) args.getSerializable("playlistIds");

            // The same index picks both the playlist id and its shown name, so the two arrays must
            // line up.
            activity.addToPlaylist(playlistIds[index], items[index], ids);
        }
    }

    /**
     * Stores the id under "FolderId", which BanFolderDialog reads back before posting message 21.
     */
    public void showBanFolderDialog(long id) {
        Bundle args = new Bundle();
        args.putLong("FolderId", id);
        AlertDialogFragment df = new BanFolderDialog();
        df.setArguments(args);
        df.setStyleId(getDialogTheme()).setTitleId(2131755130).setMessageId(2131755131).setPositiveTextId(2131755130).setNegativeTextId(2131755158);
        df.show(getSupportFragmentManager(), "BanFolderDialog");
    }

    /**
     * The document-tree result carries only the chosen URI, so the pending DeleteInfo is parked on
     * the activity first; request code 1024 matches onActivityResult.
     */
    public static class FolderPickerDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            Bundle args = getArguments();
            activity.deleteInfo = (DeleteInfo) args.getSerializable("deleteInfo");
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1024);
        }
    }

    /**
     * itemIds must not be null, since its length is read at once; an empty array returns before
     * any dialog or message.
     */
    public void onDeleteSelection(Uri uri, Long[] itemIds, boolean remove) {
        Logger.info("BasePlayerActivity", "onDeleteSelection: " + uri + ", itemCount=" + itemIds.length);

        if (itemIds.length == 0) {
            return;
        }

        final DeleteInfo deleteInfo = new DeleteInfo(uri, itemIds, remove);

        boolean isPlaylist = NGMediaStore.Collection2.contentUri.equals(deleteInfo.getUri());
        boolean isPlaylistItems = NGMediaStore.Collection2.CollectionMembers.isMembersUri(deleteInfo.getUri());

        // Deleting playlists, or removing members from a playlist, needs no media lookup, so the
        // dialog opens at once; everything else goes through background message 6. For example,
        // deleting two albums takes the background path.
        if (!isPlaylist && !(isPlaylistItems && remove)) {
            // A newer selection replaces a lookup that is still queued.
            backgroundHandler.removeMessages(6);

            final Message message = backgroundHandler.obtainMessage(6);
            message.obj = new Pair<>(new WeakReference(this), deleteInfo);
            backgroundHandler.sendMessage(message);
        } else {
            showDeleteDialog(deleteInfo);
        }
    }

    /**
     * Picks title, message and button texts from the URI and shows DeleteConfirmDialog; an
     * unhandled URI is logged and no dialog is shown.
     */
    private void showDeleteDialog(DeleteInfo deleteInfo) {
        final Context ctx = getApplicationContext();
        boolean plural;
        String message = null;

        // The default positive text depends on cloud-only items, and the playlist-member removal
        // branch replaces it.
        int positiveText = deleteInfo.isCloudOnly() ? 2131755252 : 2131755242;

        boolean isPlaylistItems = NGMediaStore.Collection2.CollectionMembers.isMembersUri(deleteInfo.getUri());
        // Only a count of exactly 1 uses the singular texts; onDeleteSelection never lets 0 reach
        // here.
        plural = (deleteInfo.itemIds.length == 1) ? false : true;

        int title, messageId;
        // Playlist members with remove set to false use the same texts as plain media.
        if (NGMediaStore.Media.contentUri.equals(deleteInfo.getUri()) || (isPlaylistItems && !deleteInfo.remove)) {
            title = plural ? 2131755263 : 2131755261;
            messageId = plural ? 2131755262 : 2131755260;

            // Each formatted message takes one of two strings, chosen by whether the items are
            // cloud-only.
            message = ctx.getString(messageId, ctx.getString(deleteInfo.isCloudOnly() ? 2131755185 : 2131755268));
        } else if (NGMediaStore.Video.contentUri.equals(deleteInfo.getUri())) {
            title = plural ? 2131755267 : 2131755265;
            messageId = plural ? 2131755266 : 2131755264;

            message = ctx.getString(messageId, ctx.getString(deleteInfo.isCloudOnly() ? 2131755185 : 2131755268));
        } else if (isPlaylistItems) {
            title = 2131755695;
            messageId = 2131755694;

            positiveText = 2131755692;
        } else if (NGMediaStore.Genre.contentUri.equals(deleteInfo.getUri())) {
            title = 2131755255;
            messageId = 2131755254;

            message = ctx.getString(messageId, ctx.getString(deleteInfo.isCloudOnly() ? 2131755185 : 2131755268));
        } else if (NGMediaStore.Composer.contentUri.equals(deleteInfo.getUri())) {
            title = 2131755248;
            messageId = 2131755247;

            message = ctx.getString(messageId, ctx.getString(deleteInfo.isCloudOnly() ? 2131755185 : 2131755268));
        } else if (NGMediaStore.Album.contentUri.equals(deleteInfo.getUri())) {
            title = 2131755244;
            messageId = 2131755243;

            message = ctx.getString(messageId, ctx.getString(deleteInfo.isCloudOnly() ? 2131755185 : 2131755268));
        } else if (NGMediaStore.Artist.contentUri.equals(deleteInfo.getUri()) || NGMediaStore.Artist.albumArtistsUri.equals(deleteInfo.getUri())) {
            title = 2131755246;
            messageId = 2131755245;

            message = ctx.getString(messageId, ctx.getString(deleteInfo.isCloudOnly() ? 2131755185 : 2131755268));
        } else if (NGMediaStore.Collection2.contentUri.equals(deleteInfo.getUri())) {
            title = 2131755258;
            messageId = 2131755257;
        } else if (NGMediaStore.Folder.contentUri.equals(deleteInfo.getUri())) {
            title = 2131755251;
            messageId = 2131755250;

            message = ctx.getString(messageId, ctx.getString(deleteInfo.isCloudOnly() ? 2131755185 : 2131755268));
        } else {
            Logger.info("BasePlayerActivity", "onDeleteSelection: unhandled uri=" + deleteInfo.getUri());
            return;
        }

        // The playlist and playlist-member branches leave message null, so their message id is
        // used as is.
        message = (message != null) ? message : ctx.getString(messageId);

        Bundle args = new Bundle();
        args.putSerializable("deleteInfo", deleteInfo);
        AlertDialogFragment df = new DeleteConfirmDialog();
        df.setArguments(args);
        df.setStyleId(getDialogTheme()).setTitleId(title).setMessage(message).setPositiveTextId(positiveText).setNegativeTextId(2131755158);

        // The cloud checkbox is shown only when the items exist both in the cloud and locally, and
        // not for playlist-member removal; its first state is the last saved "DeleteFromCloud"
        // choice.
        if (deleteInfo.isCloudAndLocal() && !(isPlaylistItems && deleteInfo.remove)) {
            final boolean checkedValue = AppPrefs.getBoolean(ctx, "DeleteFromCloud", false);
            df.setCheckboxOptions(2131755253, checkedValue);
        }

        df.show(getSupportFragmentManager(), "DeleteDialog");
    }

    /**
     * Saves the checkbox as the new default and copies it onto the DeleteInfo before confirmDelete
     * runs.
     */
    public static class DeleteConfirmDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            final Context ctx = activity.getApplicationContext();

            // update shared preference
            boolean value = isCheckboxChecked();
            AppPrefs.putBoolean(ctx, "DeleteFromCloud", value);
            DeleteInfo deleteInfo = (DeleteInfo) getArguments().getSerializable("deleteInfo");

            // set checkbox value
            deleteInfo.deleteFromCloud = value;
            activity.confirmDelete(deleteInfo);
        }
    }

    /**
     * Ends any open selection mode, then queues message 7 on the background handler; any delete
     * still queued is replaced first.
     */
    public void confirmDelete(DeleteInfo deleteInfo) {
        Logger.info("BasePlayerActivity", "onDeleteSelectionConfirmed: " + deleteInfo.getUri() + ", itemCount=" + deleteInfo.itemIds.length);

        boolean cancelledDialog = false;

        if (actionMode != null) {
            actionMode.c();
            cancelledDialog = true;
        }

        backgroundHandler.removeMessages(7);

        final Message deleteMessage = backgroundHandler.obtainMessage(7);
        deleteMessage.obj = new Pair<>(new WeakReference(this), deleteInfo);

        if (cancelledDialog) {
            // the action mode was just finished: post with a short delay
            backgroundHandler.sendMessageDelayed(deleteMessage, 150L);
        } else {
            backgroundHandler.sendMessage(deleteMessage);
        }
    }

    /**
     * Reached through message 27; the DeleteInfo travels in the arguments to FolderPickerDialog.
     */
    private void showDeletePermissionDialog(DeleteInfo deleteInfo) {
        Bundle args = new Bundle();
        args.putSerializable("deleteInfo", deleteInfo);
        AlertDialogFragment df = new FolderPickerDialog();
        df.setArguments(args);
        df.setTitleId(2131755591).setMessageId(2131755256).setPositiveTextId(2131755151).setNegativeTextId(2131755158);
        df.show(getSupportFragmentManager(), "DeletePermissionDialog");
    }

    public static class BanFolderDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            Bundle args = getArguments();
            // A missing argument gives -1, which is still posted.
            long folderId = args.getLong("FolderId", -1);

            activity.postMessage(21, Long.valueOf(folderId), true);
        }
    }

    public static class StoragePermissionDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            final BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) {
                return;
            }

            activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1115788051);
        }
    }

    /**
     * Both buttons store the do-not-show choice; positive also opens the battery-optimization
     * settings screen.
     */
    public static class BatteryOptimizationDialog extends AlertDialogFragment {
        @Override
        protected void onNegativeClick() {
            ensureArguments();
        }

        @Override
        protected void onPositiveClick() {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            ensureArguments();

            // Starting the settings screen can throw when no activity handles the action, so the
            // failure is logged instead of crashing the dialog.
            try {
                Intent intent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                activity.startActivity(intent);
            } catch (Exception e) {
                Logger.error("BasePlayerActivity", "error starting battery opt settings", e);
            }
        }

        // remembers the "do not show again" checkbox
        private void ensureArguments() {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            // Only a checked box writes the preference; it is never set back to false here.
            boolean value = isCheckboxChecked();
            if (!value) {
                return;
            }

            AppPrefs.putBoolean(activity.getApplicationContext(), "BatteryOptDoNotShow", true);
        }
    }

    /**
     * Positive passes getResult to the activity; negative and cancel both reset the state
     * controller to 0.
     */
    public static class PromptDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            activity.onDialogResult(getResult());
        }

        @Override
        protected void onNegativeClick() {
            onDialogCancel();
        }

        @Override
        protected void onDialogCancel() {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                activity.stateController.setState(0);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final Context ctx = getApplicationContext();
        if (requestCode == 1024) {
            if (resultCode == RESULT_OK) {
                // The chosen tree URI gets persistable read and write access before the parked
                // delete is re-posted as message 7. data.getData() is used without a null check.
                getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                if (deleteInfo != null) {
                    postMessage2(7, deleteInfo);
                    // The field is cleared after use, and also on cancel, so an old delete cannot
                    // run after a later pick.
                    deleteInfo = null;
                }
            } else {
                deleteInfo = null;
            }
        } else if (requestCode == 1028) {
            // The trial sign-in started from the drawer (1024 is the folder picker's).
            if (resultCode == 3 || resultCode == 4) {
                if (nowPlayingLabel != null) {
                    nowPlayingLabel.setText(2131755846);
                }
                if (resultCode == 4 && data != null && data.getBooleanExtra("Upgrade", false)) {
                    showMessageById(2131296676);
                }
            }
        } else if (requestCode == 1025) {
            // Any result other than 2 resets the label and shows a short toast.
            if (resultCode != 2) {
                if (nowPlayingLabel != null) {
                    nowPlayingLabel.setText(2131755846);
                }
                Toast toast = Toast.makeText(ctx, 2131755178, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else if (requestCode == 1026) {
            if (resultCode != 2) {
                Toast toast = Toast.makeText(ctx, 2131755177, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else if (requestCode == 1027) {
            // The settings screen returns no result, so the write permission is checked again
            // here; the waiting id is used only when it has been granted.
            if (!Settings.System.canWrite(ctx)) {
                // still no permission
                Toast toast = Toast.makeText(ctx, 2131755720, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else if (pendingFolderId != null) {
                setRingtone(pendingFolderId);
                pendingFolderId = null;
            }
        }
    }

    /**
     * Serializable so it can travel in dialog argument bundles; the Uri is transient and rebuilt
     * from uriStr, since android.net.Uri is Parcelable rather than Serializable.
     */
    static class DeleteInfo implements Serializable {
        private transient Uri uri = null;
        public Long[] itemIds = null;
        public Long[] mediaIds = null;
        public boolean remove = false;
        public boolean deleteFromCloud = false;
        public boolean hasLocal = false;
        public boolean hasCloud = false;
        public String uriStr = null;

        public DeleteInfo() {
        }

        /**
         * uri must not be null, because it is turned into a string at once.
         */
        public DeleteInfo(Uri uri, Long[] itemIds, boolean remove) {
            this.uriStr = uri.toString();
            this.itemIds = itemIds;
            this.remove = remove;
        }

        /**
         * Parses uriStr the first time it is called and caches the result; after deserialization
         * the transient field is null, so the URI is parsed again.
         */
        public Uri getUri() {
            if (uri == null) {
                uri = Uri.parse(uriStr);
            }
            return uri;
        }

        /**
         * When both flags are false, the items count as neither cloud-only nor cloud-and-local.
         */
        public boolean isCloudOnly() {
            return hasCloud && !hasLocal;
        }

        public boolean isCloudAndLocal() {
            return hasCloud && hasLocal;
        }
    }

}
