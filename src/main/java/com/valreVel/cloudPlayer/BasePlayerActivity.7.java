/*
 * Base activity that turns menu and dialog choices about media into play-queue changes, playlist
 * and delete requests, ringtone, editor and artwork screens, and that keeps the bottom queue bar
 * in step with the current queue. Static dialog fragments read their data from Bundle arguments
 * and call back into the hosting activity through getActivity(). Most heavier work is queued on
 * the handler as a Message whose obj pairs a WeakReference to the activity with the payload.
 * Before sending, each path removes pending messages with the same code, so only the latest
 * request of a kind waits. Queue changes go to playerService first and then to updateForQueue,
 * which redraws the bar and may hide it through animateQueueBar.
 */
package com.valreVel.cloudPlayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.view.ActionMode;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.valreVel.dialog.ActionDialogFragment;
import com.valreVel.graphics.GradientController;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.util.Prefs;
import com.valreVel.util.TextViewUtils;
import com.valreVel.widget.DTSlidingQueueView;
import com.valreVel.widget.DrawShadowFrameLayout;
import com.valreVel.widget.MenuSheet;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Sheet menu choices arrive in onSheetItemSelected, which routes most of them to
 * onDeleteSelection, onMediaCommand or the dialog and queue helpers below.
 */
public abstract class BasePlayerActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener, MenuSheet.OnSheetStateListener {

    private static final String TAG = "BasePlayerActivity";

    /**
     * Message codes for the background handler; each sender removes queued messages of its own
     * code first, so repeated taps leave one request.
     */
    private static final int HANDLER_DELETE_SELECTION = 6;
    private static final int HANDLER_DELETE_CONFIRMED = 7;
    private static final int HANDLER_MEDIA_COMMAND = 8;
    private static final int HANDLER_ADD_TO_PLAYLIST = 10;
    private static final int HANDLER_PLAY_PLAYLIST = 11;

    /**
     * Code for the UI handler, sent with a one second delay when the metadata editor is opened
     * during an action mode.
     */
    private static final int UI_HANDLER_EDITOR_SHOW_TASK = 20;

    /**
     * Request codes handed to startActivityForResult for the folder-tree picker and the system
     * write-settings screen.
     */
    private static final int RESULT_DOCUMENTTREE = 1024;
    private static final int RESULT_WRITE_SETTINGS = 1027;

    /**
     * Action codes for sendActionMessage and postActionMessage: the save code carries the current
     * play queue, the open code carries a MediaRef.
     */
    private static final int DIALOG_SAVE_LIST = 19;
    private static final int DIALOG_OPEN_URI = 26;

    private Integer lastPermissionResult = null;

    /**
     * Moved up and down together with the bottom sheet; it may be null, so every use checks it
     * first.
     */
    protected FloatingActionButton fabButton = null;
    /**
     * animateQueueBar casts this to DrawShadowFrameLayout and pads its bottom by the bar height,
     * so it must be that type whenever the bar is shown or hidden.
     */
    protected View contentView = null;

    private ActionBarDrawerToggle drawerToggle = null;
    /**
     * While true, a request to show the queue bar only sets pausedBySearch and returns, leaving
     * the bar hidden.
     */
    private boolean fragmentFlag = false;

    /**
     * Lists existing playlists; its arguments hold "itemIds" to add and "playlistIds" in the same
     * order as the shown names, and its positive button asks for a new playlist instead.
     */
    public static class PlaylistPickerDialog extends ActionDialogFragment {
        @Override
        protected void performAction() {
            // getActivity() returns null once the fragment is detached, so the callback does
            // nothing then.
            BasePlayerActivity a = (BasePlayerActivity)getActivity();
            if (a != null) {
                a.showNewPlaylistDialog((Long[]) getArguments().getSerializable("itemIds"));
            }
        }

        @Override
        protected void onPlaylistItemClicked(int which) {
            BasePlayerActivity a = (BasePlayerActivity)getActivity();
            if (a != null) {
                Bundle args = getArguments();
                String[] playlistNames = getItems();
                Long[] itemIds = (Long[]) args.getSerializable("itemIds");
                Long[] playlistIds = (Long[]) args.getSerializable("playlistIds");

                // The position indexes both arrays because showAddToPlaylistDialog fills ids and
                // names in the same loop step.
                long playlistId = playlistIds[which];
                String playlistName = playlistNames[which];
                a.playPlaylist(playlistId, playlistName, itemIds);
            }
        }
    }

    /**
     * Asks the user to pick a folder tree; the DeleteInfo from its arguments is kept on the
     * activity so the pending deletion is still known when the picker returns with
     * RESULT_DOCUMENTTREE.
     */
    public static class FolderAccessDialog extends ActionDialogFragment {
        @Override
        protected void performAction() {
            BasePlayerActivity a = (BasePlayerActivity)getActivity();
            if (a != null) {
                Bundle args = getArguments();

                a.pendingDeleteInfo = (DeleteInfo) args.getSerializable("deleteInfo");

                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                a.startActivityForResult(i, RESULT_DOCUMENTTREE);
            }
        }
    }

    /**
     * The checkbox choice is saved under "DeleteFromCloud" and also written into the DeleteInfo,
     * which then goes straight to onDeleteSelectionConfirmed.
     */
    public static class DeleteFromCloudDialog extends ActionDialogFragment {
        @Override
        protected void performAction() {
            BasePlayerActivity a = (BasePlayerActivity)getActivity();
            if (a != null) {
                Context ctx = a.getApplicationContext();

                boolean deleteFromCloud = isChecked();
                Prefs.putBoolean(ctx, "DeleteFromCloud", deleteFromCloud);

                DeleteInfo info = (DeleteInfo) getArguments().getSerializable("deleteInfo");
                info.deleteFromCloud = deleteFromCloud;
                a.onDeleteSelectionConfirmed(info);
            }
        }
    }

    /**
     * Confirms banning a folder by sending action 21 with the folder id; a missing "FolderId"
     * argument yields -1.
     */
    public static class FolderActionDialog extends ActionDialogFragment {
        @Override
        protected void performAction() {
            BasePlayerActivity a = (BasePlayerActivity)getActivity();
            if (a != null) {
                a.sendActionMessage(21, getArguments().getLong("FolderId", -1L), true);
            }
        }
    }

    /**
     * Both the positive and the negative button store "BatteryOptDoNotShow" when the checkbox is
     * ticked, so either choice can silence the prompt.
     */
    public static class BatteryOptimizationDialog extends ActionDialogFragment {
        private void markBatteryOptDismissed() {
            Activity activity = getActivity();
            if (activity != null && isChecked()) {
                Context ctx = activity.getApplicationContext();
                Prefs.putBoolean(ctx, "BatteryOptDoNotShow", true);
            }
        }

        @Override
        protected void performAction() {
            Activity activity = getActivity();
            if (activity != null) {
                markBatteryOptDismissed();
                // The catch keeps a device without this settings screen from crashing the
                // activity; the failure is only logged.
                try {
                    activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                } catch (Exception e) {
                    Log.e(TAG, "error starting battery opt settings", e);
                }
            }
        }

        @Override
        protected void onNegativeClick() {
            markBatteryOptDismissed();
        }
    }

    /**
     * Passes the folder id through the fragment's arguments so FolderActionDialog can read it back
     * when the user confirms.
     */
    public void showBanFolderDialog(long folderId) {
        Bundle b = new Bundle();
        b.putLong("FolderId", folderId);
        FolderActionDialog f = new FolderActionDialog();
        f.setArguments(b);
        f.setDialogHost(getDialogHost()).setTitle(R.string.ban_folder).setMessage(R.string.ban_folder_prompt).setPositiveButton(R.string.ban_folder).setNegativeButton(R.string.cancel);
        f.show(getFragmentManager(), "BanFolderDialog");
    }

    private MenuItem castMenuItem = null;

    private ActionMode actionMode = null;

    private View bottomSheet = null;
    private ImageView backdropView = null;
    private GradientController gradientController = null;
    private LayerDrawable artworkLayers = null;
    private TextView titleView = null;
    private DTSlidingQueueView queueView = null;
    private TextView artistView = null;
    private ImageView albumArtView = null;
    private ImageView prevButton = null;
    private ImageView nextButton = null;
    private ImageView moreButton = null;
    private MediaRouteButton mediaRouteButton = null;

    private ArrayPlayQueue.PlayQueueAdapter queueAdapter = null;

    private static boolean sInitialized = false;
    /**
     * animateQueueBar checks this for null, while onMediaCommand, setPlayQueue and
     * onSheetItemSelected call it directly and so need it set.
     */
    private AudioPlayerService playerService = null;
    protected MediaControllerCompat mediaController = null;

    /**
     * Items shown or hidden as a group by setMenuItemsVisible; null means there is nothing to
     * toggle.
     */
    private ArrayList<MenuItem> filteredMenuItems = null;

    private Long pendingItemId = null; // item to set as ringtone once writing settings is allowed

    private MediaItem currentItem = null; // for the MediaItem associated with the bottom sheet
    
    /**
     * Posts DIALOG_OPEN_URI with a MediaRef built from the "uri" and "itemId" arguments (itemId
     * defaults to -1) and the text typed by the user.
     */
    public static class OpenUriFragment extends ActionDialogFragment {
        @Override
        protected void performAction() {
            BaseActivity a = (BaseActivity)getActivity();
            if (a != null) {
                a.postActionMessage(DIALOG_OPEN_URI, new MediaRef((Uri)getParcelableArg("uri"), getLongArg("itemId", -1L), getInputText()));
            }
        }
    }

    /**
     * Holder that carries the URI, item id and typed title from OpenUriFragment to the action
     * message in one object.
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
     * finish() right after startActivity removes this screen, so Back from the artist page does
     * not return here.
     */
    public void openArtistPage(long artistId, String artistName) {
        Context ctx = getApplicationContext();
        Intent intent = new Intent(ctx, ArtistsActivity.class);
        intent.putExtra("ArtistId", artistId);
        intent.putExtra("ArtistName", artistName);
        startActivity(intent);
        finish();
    }

    /**
     * Any open action mode is closed first; the id is boxed into the Object array next to name and
     * item ids, and the WeakReference keeps the queued message from holding the activity strongly.
     */
    protected void playPlaylist(long id, String name, Long[] itemIds) {
        if (actionMode != null) {
            actionMode.finish();
        }

        handler.removeMessages(HANDLER_PLAY_PLAYLIST);
        Message msg = handler.obtainMessage(HANDLER_PLAY_PLAYLIST);
        Object obj[] = { id, name, itemIds };
        msg.obj = new Pair<>(new WeakReference<>(BasePlayerActivity.this), obj);
        handler.sendMessage(msg);
    }

    /**
     * Reuses OpenUriFragment with a text field filled with the current name; the confirmed text
     * comes back as the MediaRef title.
     */
    protected void showRenameDialog(Uri uri, long itemId, String currentName) {
        Bundle b = new Bundle();
        b.putParcelable("uri", uri);
        b.putLong("itemId", itemId);
        OpenUriFragment f = new OpenUriFragment();
        f.setArguments(b);
        f.setTitle(R.string.playlist_name).setLayout(R.layout.dialog_edittext).setPositiveButton(R.string.rename).setNegativeButton(R.string.cancel).setInputSpec(ActionDialogFragment.InputSpec.forInputType(InputType.TYPE_CLASS_TEXT)).setInputText(currentName);
        f.show(getFragmentManager(), "RenameDialog");
    }

    /**
     * Chooses a path from the URI and command. Video URIs either open the first video directly
     * (new queue) or are handled as plain media. Other non-media URIs go to the handler with cmd
     * in arg1. Media items go to playlist, ringtone, metadata, or queue handling. A null or empty
     * id array only logs.
     */
    public void onMediaCommand(Uri uri, Long[] itemIds, int cmd) {
        if (itemIds != null && itemIds.length != 0) {
            Context ctx = getApplicationContext();

            if (cmd == R.id.menu_edit_artwork) {
                // The artwork picker opens only when ensureDataUseAllowed returns true; otherwise
                // nothing happens here.
                if (ensureDataUseAllowed(ctx)) {
                    startActivity(ArtworkPickerActivity.createIntent(ctx, uri, itemIds));
                }
            } else {
                if (NGMediaStore.Video.CONTENT_URI.equals(uri)) {
                    // play the first video directly
                    if (cmd == R.id.menu_add_to_new_queue) {
                        Intent i = new Intent(ctx, VideoPlayerActivity.class);
                        i.setData(NGMediaStore.Media.getItemUri(itemIds[0]));
                        startActivity(i);
                        return;
                    }

                    // treat videos as generic media items
                    uri = NGMediaStore.Media.CONTENT_URI;
                }

                // Any URI other than the media content URI, such as a collection URI, is resolved
                // by the handler instead of here.
                if (!NGMediaStore.Media.CONTENT_URI.equals(uri)) {
                    handler.removeMessages(HANDLER_MEDIA_COMMAND);
                    Message msg = handler.obtainMessage(HANDLER_MEDIA_COMMAND);
                    Pair<Uri, Long[]> params = new Pair<Uri, Long[]>(uri, itemIds);
                    msg.obj = new Pair<>(new WeakReference<>(BasePlayerActivity.this), params);
                    msg.arg1 = cmd;
                    handler.sendMessage(msg);
                } else {
                    if (cmd == R.id.menu_add_to_playlist) {
                        handler.removeMessages(HANDLER_ADD_TO_PLAYLIST);
                        Message msg = handler.obtainMessage(HANDLER_ADD_TO_PLAYLIST);
                        msg.obj = new Pair<>(new WeakReference<>(this), itemIds);
                        handler.sendMessage(msg);
                    } else if (cmd == R.id.menu_set_as_ringtone) {
                        // From API 23 writing system settings needs the user's grant; without it
                        // the first id is kept in pendingItemId and the grant screen is opened,
                        // otherwise the ringtone is set at once. Only the first id is ever used.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                !Settings.System.canWrite(ctx)) {
                            pendingItemId = itemIds[0];
                            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The "package:" URI makes the settings screen open on this app's own
                            // entry.
                            i.setData(Uri.parse("package:" + getPackageName()));
                            try {
                                startActivityForResult(i, RESULT_WRITE_SETTINGS);
                            } catch (ActivityNotFoundException e) {
                                Toast toast = Toast.makeText(ctx, R.string.ringtone_permission_error, Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        } else {
                            setAsRingtone(itemIds[0]);
                        }
                    } else if (cmd == R.id.menu_edit_metadata) {
                        // The delayed UI message is sent only while an action mode is open; the
                        // editor starts in either case.
                        if (actionMode != null) {
                            // notify the ui handler after one second
                            Message msg = uiHandler.obtainMessage(UI_HANDLER_EDITOR_SHOW_TASK);
                            msg.obj = new WeakReference<>(this);
                            uiHandler.sendMessageDelayed(msg, 1000);
                        }
                        startActivity(MetadataEditorActivity.createIntent(ctx, itemIds));
                    } else {
                        if (actionMode != null) {
                            actionMode.finish();
                        }

                        // Arrays.asList wraps the array as a fixed-size list without copying it.
                        List<Long> ids = Arrays.asList(itemIds);
                        // Example: ids {5, 7, 9} with "add next" on an ArrayPlayQueue are inserted
                        // after the current item, the bar is redrawn and a message counts 3. A
                        // queue of another type falls through and is replaced.
                        if (cmd == R.id.menu_add_to_queue_next || cmd == R.id.menu_add_to_queue) {
                            PlayQueue queue = playerService.getPlayQueue();
                            if (queue instanceof ArrayPlayQueue) {
                                ArrayPlayQueue arrayQueue = (ArrayPlayQueue) queue;
                                int msg;
                                if (cmd == R.id.menu_add_to_queue_next) {
                                    arrayQueue.insertNext(ids, NGMediaStore.Domain.class);
                                    msg = R.string.inserted_into_playqueue;
                                } else {
                                    arrayQueue.append(ids, NGMediaStore.Domain.class);
                                    msg = R.string.added_to_playqueue;
                                }
                                if (queueView != null) {
                                    queueView.invalidate(); // refresh
                                }
                                showQuantityMessage(msg, ids.size());
                                return;
                            }
                        }

                        // Builds a fresh queue from the ids starting at index 0, replacing
                        // whatever was playing.
                        setPlayQueue(new ArrayPlayQueue(ids, 0, NGMediaStore.Domain.class), true);
                        showQuantityMessage(R.string.started_new_playqueue, ids.size());
                    }
                }
            }
        } else {
            Log.d(TAG, "onMediaCmd: null or empty list of itemIds");
        }
    }

    /**
     * Serializable so it can ride in Bundle arguments; the URI is kept as its string with a
     * transient cache, and the flags are filled in before the dialogs read them.
     */
    private static class DeleteInfo implements Serializable {
        public DeleteInfo() {}

        public DeleteInfo(Uri uri, Long[] itemIds, boolean remove) {
            this.uriStr = uri.toString();
            this.itemIds = itemIds;
            this.remove = remove;
        }

        /**
         * Parses the string once and caches it; after deserialization the transient cache is null
         * again, so the first call re-parses.
         */
        public Uri getUri() {
            if (cachedUri == null) {
                cachedUri = Uri.parse(uriStr);
            }
            return cachedUri;
        }

        /**
         * True only when cloud copies exist and no local ones do.
         */
        public boolean isCloudOnly() {
            return hasCloud && !hasLocal;
        }

        public boolean hasBothSources() {
            return hasCloud && hasLocal;
        }

        public String uriStr = null;
        public Long[] itemIds = null;
        public Long[] mediaIds = null;
        public boolean remove = false;
        public boolean deleteFromCloud = false;
        public boolean hasLocal = false;
        public boolean hasCloud = false;

        private transient Uri cachedUri = null;
    }

    /**
     * itemIds must be non-null since its length is read for the log. The music URI, or a playlist
     * URI with remove set, needs the confirmation dialog; everything else goes to the handler.
     * Example: a playlist URI with remove false goes to the handler, a music URI always asks
     * first.
     */
    public void onDeleteSelection(Uri uri, Long[] itemIds, boolean remove) {
        Log.d(TAG, "onDeleteSelection: " + uri + ", itemCount=" + itemIds.length);

        if (itemIds.length != 0) {
            DeleteInfo info = new DeleteInfo(uri, itemIds, remove);

            boolean hasMusic = NGMediaStore.Music.CONTENT_URI.equals(info.getUri());
            boolean hasPlaylists = NGMediaStore.Music.Playlists.isPlaylistUri(info.getUri());
            if (!hasMusic && (!hasPlaylists || !remove)) {
                handler.removeMessages(HANDLER_DELETE_SELECTION);
                Message msg = handler.obtainMessage(HANDLER_DELETE_SELECTION);
                msg.obj = new Pair<>(new WeakReference<>(BasePlayerActivity.this), info);
                handler.sendMessage(msg);
            } else {
                showDeleteConfirmation(info);
            }
        }
    }

    /**
     * Finishes any action mode, then queues the delete; with an action mode open the message waits
     * 150 ms so it can close first.
     */
    public void onDeleteSelectionConfirmed(DeleteInfo info) {
        Log.d(TAG, "onDeleteSelectionConfirmed: " + info.getUri() + ", itemCount=" + info.itemIds.length);

        boolean hasActionMode = false;
        if (actionMode != null) {
            actionMode.finish();
            hasActionMode = true;
        }

        handler.removeMessages(HANDLER_DELETE_CONFIRMED);
        Message msg = handler.obtainMessage(HANDLER_DELETE_CONFIRMED);
        msg.obj = new Pair<>(new WeakReference<>(BasePlayerActivity.this), info);
        if (hasActionMode) {
            // give the ActionMode time to finish
            handler.sendMessageDelayed(msg, 150);
        } else {
            handler.sendMessage(msg);
        }
    }

    /**
     * Expects the queue views, adapter, artwork layers, backdrop and gradient to be set up; a null
     * queue hides the bar, animated only while the sheet is not expanded.
     */
    protected void updateForQueue(PlayQueue queue) {
        queueView.invalidate(); // refresh

        refreshQueueViews();

        final boolean expanded = isBottomSheetExpanded();
        // Only an ArrayPlayQueue feeds the list adapter and artwork; for other queues the backdrop
        // is hidden while expanded, and the adapter is cleared.
        if (queue instanceof ArrayPlayQueue) {
            queueAdapter.setQueue((ArrayPlayQueue)queue);
            artworkLayers.setVisible(true, false);
            backdropView.setVisibility(View.VISIBLE);
        } else {
            artworkLayers.setVisible(false, false);
            backdropView.setVisibility(expanded ? View.INVISIBLE : View.VISIBLE);
            queueAdapter.setQueue(null);
        }

        // Gradient progress is 1 for an expanded sheet and 0 for a collapsed one.
        gradientController.setProgress(expanded ? 1f : 0);

        // update UI icons
        if (queue == null) {
            animateQueueBar(false, !expanded);
        } else {
            // Previous and next buttons are removed from layout, not just hidden, when the queue
            // cannot move that way.
            prevButton.setVisibility(queue.hasPrevious() ? View.VISIBLE : View.GONE);
            nextButton.setVisibility(queue.hasNext() ? View.VISIBLE : View.GONE);
            if (queue.supportsRepeat()) {
                albumArtView.setVisibility(View.VISIBLE);
                // The repeat mode's level picks the drawable frame in albumArtView, and the tint
                // call gets true only for RepeatMode.None.
                PlayQueue.RepeatMode mode = queue.getRepeatMode();
                albumArtView.setImageLevel(mode.getLevel());
                setIconTint(albumArtView, mode == PlayQueue.RepeatMode.None);
            } else {
                albumArtView.setVisibility(View.GONE);
            }
            if (queue.supportsShuffle()) {
                moreButton.setVisibility(View.VISIBLE);
                final boolean shuffle = queue.isShuffleOn();
                // Level 1 shows shuffle on and 0 shows it off; the tint flag is true when shuffle
                // is off.
                moreButton.setImageLevel(shuffle ? 1 : 0);
                setIconTint(moreButton, !shuffle);
            } else {
                moreButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The service gets the queue before the UI is refreshed, so updateForQueue reads the new
     * state; null clears the queue and hides the bar.
     */
    public void setPlayQueue(PlayQueue queue, boolean fromUser) {
        playerService.setPlayQueue(queue, fromUser);
        updateForQueue(queue);
    }

    @Override
    public void onSheetItemSelected(MenuSheet sheet, MenuItem item) {
        // An item set on currentItem takes priority; otherwise the service's current item is the
        // target.
        MediaItem mediaItem = (this.currentItem != null) ? this.currentItem : playerService.getCurrentItem();

        Context ctx = getApplicationContext();
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_delete:
                // The id is cast to Long, so getId() must return a Long here.
                onDeleteSelection(NGMediaStore.Media.CONTENT_URI, new Long[]{(Long)mediaItem.getId()}, false);
                break;
            case R.id.menu_add_to_playlist:
            case R.id.menu_set_as_ringtone:
                onMediaCommand(NGMediaStore.Media.CONTENT_URI, new Long[]{(Long)mediaItem.getId()}, id);
                break;
            case R.id.menu_browse_album:
                browseAlbum(mediaItem.getDetails());
                break;
            case R.id.menu_browse_artist:
                browseArtist(mediaItem.getDetails());
                break;
            case R.id.menu_supersound:
                showSuperSoundMenu();
                break;
            case R.id.menu_equalizer:
                startActivity(new Intent(ctx, EqualizerActivity.class));
                break;
            case R.id.menu_sleep_timer:
                boolean upgraded = PurchaseChecker.isUpgraded(ctx);
                SleepTimerDialog dialog = new SleepTimerDialog();
                // Minutes range from 1 to 120 with 15 preselected; without the upgrade the layout
                // and positive button offer the upgrade instead of setting a timer.
                dialog.setTitle(R.string.sleep_timer)
                        .setNumberPicker(upgraded ? R.layout.dialog_number_picker : R.layout.dialog_sleep_upgrade,
                                1, 120, 15, new ActionDialogFragment.ValueFormatter() {
                            @Override
                            public String format(int minutes) {
                                // The plural resource chooses the form from the count, so 1 and 15
                                // minutes read correctly.
                                return getResources().getQuantityString(R.plurals.Nminutes, minutes, minutes);
                            }
                        })
                        .setPositiveButton(upgraded ? R.string.set_timer : R.string.upgrade)
                        .setNegativeButton(R.string.cancel)
                        .show(getFragmentManager(), "SleepTimerDialog");
                break;
            case R.id.menu_clear_play_queue:
                setPlayQueue((PlayQueue)null, false);
                break;
            case R.id.menu_save_play_queue:
                // Sends the live queue object to the save-list dialog action.
                sendActionMessage(DIALOG_SAVE_LIST, playerService.getPlayQueue(), true);
                break;
            default:
                Log.d(TAG, "onMenuItemClick unhandled: " + item.getTitle());
                break;
        }

        this.currentItem = null; // one-shot use!
    }

    /**
     * Flattens the map into parallel arrays in key iteration order, e.g. {3: Rock, 8: Jazz} gives
     * ids [3, 8] and names [Rock, Jazz] at matching positions. A null or empty map skips the
     * picker and asks for a new playlist.
     */
    public void showAddToPlaylistDialog(HashMap<Long, String> playlistNames, Long[] itemIds) {
        if (playlistNames != null && playlistNames.size() != 0) {
            final int count = playlistNames.size();
            String[] items = new String[count];
            Long[] playlistIds = new Long[count];
            int which = 0;
            for (long id : playlistNames.keySet()) {
                playlistIds[which] = id;
                items[which] = playlistNames.get(id);
                ++which;
            }

            ActionDialogFragment f = new PlaylistPickerDialog();
            Bundle args = new Bundle();
            args.putSerializable("itemIds", itemIds);
            args.putSerializable("playlistIds", playlistIds);
            f.setArguments(args);
            f.setTitle(R.string.add_to_playlist).setItems(items).setPositiveButton(R.string.new_playlist).setNegativeButton(R.string.cancel);
            f.show(getFragmentManager(), "AddToPlaylistDialog");
        } else {
            showNewPlaylistDialog(itemIds);
        }
    }

    /**
     * Applies the same visibility to every stored item; with no stored list it does nothing.
     */
    public void setMenuItemsVisible(boolean visible) {
        if (filteredMenuItems != null) {
            Iterator<MenuItem> i = filteredMenuItems.iterator();
            while (i.hasNext()) {
                MenuItem item = i.next();
                item.setVisible(visible);
            }
        }
    }

    /**
     * Length of the queue bar slide in milliseconds.
     */
    private static final long ANIMATION_DURATION = 333;

    /**
     * Returns early if the bar is already in the asked state. Showing also needs fragmentFlag off
     * and a service with a queue; hiding collapses the sheet first. The sheet slides between the
     * bar height h and 0, and the fab follows at translation minus h.
     */
    protected void animateQueueBar(boolean shouldShow, boolean animate) {
        if (isOverlayVisible() == shouldShow) {
            return;
        }

        if (shouldShow) {
            if (fragmentFlag) {
                pausedBySearch = true;
                return;
            }
            if (playerService == null) {
                return;
            }
            PlayQueue q = playerService.getPlayQueue();
            if (q == null) {
                return;
            }
        } else {
            collapseOrExpandSheet(false, false);
        }

        int h = bottomBar.getLayoutParams().height;

        if (animate) {
            // Example with h = 56: showing runs 56 to 0, so the fab goes from 0 to -56 and ends
            // just above the bar; hiding runs the other way.
            ValueAnimator a = ValueAnimator.ofFloat((shouldShow ? h : 0), (shouldShow ? 0 : h));
            a.setDuration(ANIMATION_DURATION);
            a.setInterpolator(new DecelerateInterpolator());
            final int barHeight = h;
            final boolean visible = shouldShow;
            a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    float translationY = (float)animator.getAnimatedValue();
                    bottomSheet.setTranslationY(translationY);
                    if (fabButton != null) {
                        fabButton.setTranslationY(translationY - barHeight);
                    }
                }
            });
            a.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator a) {
                    // When showing, padding is added only at the end; when hiding it is removed at
                    // the start and the sheet is gone only at the end, so the bar stays visible
                    // while it moves.
                    if (visible) {
                        TextViewUtils.setBottomPadding(contentView, barHeight);
                    } else {
                        bottomSheet.setVisibility(View.GONE);
                    }
                    ((DrawShadowFrameLayout)contentView).setShadowVisible(shouldShow);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    if (visible) {
                        bottomSheet.setVisibility(View.VISIBLE);
                    } else {
                        TextViewUtils.setBottomPadding(contentView, 0);
                    }
                }
            });
            a.start();
        } else {
            // Without animation the same end state is set at once: visibility, shadow, padding of
            // h or 0, and a fab lifted by h.
            bottomSheet.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            ((DrawShadowFrameLayout)contentView).setShadowVisible(shouldShow);
            TextViewUtils.setBottomPadding(contentView, shouldShow ? h : 0);
            if (fabButton != null) {
                fabButton.setTranslationY(shouldShow ? -h : 0);
            }
        }
    }

}
