/*
 * Shows the list of playlists; a click on one either returns it to the caller, when the activity
 * was started to pick a playlist, or opens its songs on the back stack. Importing runs through
 * posted messages. The import menu action loads playlist entries, a multi-choice dialog lets the
 * user drop some, and a second dialog asks before overwriting names that already exist. The
 * import-done message then saves what is left and toasts the count. A playlist id in the launching
 * intent opens that playlist at once, and its name is looked up first when none was passed.
 */
package com.valreVel.cloudPlayer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.util.Pair
import android.view.Gravity
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import com.valreVel.db.MediaDatabase
import com.valreVel.providers.NGMediaStore
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AlertDialogFragment
import unnamed.CollectionItem
import unnamed.DatabaseUtil
import unnamed.JobActivity
import unnamed.MediaLookup
import unnamed.NextGenSongsFragment
import unnamed.PlaylistsFragment
import unnamed.ioContext
import unnamed.runOnMain

class PlaylistsActivity : JobActivity(), SearchView.OnQueryTextListener {
    override fun hasNavigationDrawer(): Boolean {
        return !isPickIntent()
    }

    override fun getNavigationItemId(): Int {
        return if (isPickIntent()) 0 else 2131296669
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On recreation the playlists fragment is found by its tag and given this activity
        // instance's click listener again; nothing new is added.
        if (savedInstanceState != null) {
            val playlistsFragment = supportFragmentManager.findFragmentByTag(PLAYLISTS_FRAGMENT_TAG) as? PlaylistsFragment
            if (playlistsFragment != null) {
                playlistsFragment.itemClickListener = onPlaylistClick
            }
        } else {
            val transaction = supportFragmentManager.beginTransaction()
            var fragment: PlaylistsFragment = PlaylistsFragment()
            fragment.itemClickListener = onPlaylistClick
            transaction.add(R.id.content_frame, fragment, PLAYLISTS_FRAGMENT_TAG)
            transaction.commit()

            // -1 means no id was passed. With a name the songs open at once; otherwise the name is
            // looked up through the handler, and an id with no matching name opens nothing.
            val playlistId = intent.getLongExtra(PLAYLIST_ID_KEY, -1)
            val playlistName = intent.getStringExtra(PLAYLIST_NAME_KEY)
            if (playlistId != -1L) {
                if (playlistName != null) {
                    showPlaylistSongs(playlistId, playlistName)
                } else {
                    postMessage(MSG_LOOKUP_PLAYLIST_NAME, playlistId, true)
                }
            }
        }
    }

    private fun showPlaylistSongs(playlistId: Long, playlistName: String) {
        val manager = supportFragmentManager
        // A songs fragment already registered under the tag is reused, so opening another playlist
        // only changes its collection id and title.
        var fragment = manager.findFragmentByTag(SONGS_FRAGMENT_TAG) as? NextGenSongsFragment
        if (fragment == null) {
            fragment = NextGenSongsFragment()
        }
        fragment.collectionId = playlistId
        fragment.title = playlistName

        val transaction = manager.beginTransaction()
        transaction.replace(R.id.content_frame, fragment, SONGS_FRAGMENT_TAG)
        // On the back stack, so Back returns to the playlists list.
        transaction.addToBackStack(null)
        // commit throws IllegalStateException once the activity's state is saved; the error is
        // only logged and the songs view does not open.
        try {
            transaction.commit()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "commit error", e);
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        when {
            itemId == R.id.action_import -> {
                postMessage(MSG_IMPORT_PLAYLISTS, null, true)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Called by the import dialog. Flag i is matched to the i-th key of the map's key array, so
     * the key order must be the one used to build the dialog items. Unchecked entries are removed
     * in place: with three playlists and flags true, false, true, two remain.
     */
    protected fun onImportPlaylists(playlists: HashMap<String, ArrayList<String>>, checkedStates: BooleanArray) {
        val keys = playlists.keys.toTypedArray()
        val numChecks = checkedStates.size
        for (i in 0 until numChecks) {
            if (!checkedStates[i]) {
                playlists.remove(keys[i])
            }
        }

        if (playlists.size == 0) {
            return  // nothing selected
        }

        // Existing collection names are read on the IO context, then counted against the selection
        // back on the launching context.
        launch {
            val collectionNames = withContext(ioContext()) {
                val db = MediaDatabase.getDatabase(applicationContext)
                db.collectionDao().allNames
            }
            var existingPlaylistsCount: Int = 0
            for (collectionName in collectionNames) {
                if (playlists.containsKey(collectionName)) {
                    ++existingPlaylistsCount
                }
            }
            if (existingPlaylistsCount > 0) {
                // ask before overwriting playlists that already exist
                val dialog = PlaylistOverwriteDialog()
                // The message text depends on whether exactly one name clashes or more. The map is
                // stored with the dialog so that its positive button can post the import-done
                // message.
                dialog
                        .setTitleId(2131755481)
                        .setMessageId(if (existingPlaylistsCount == 1) 2131755609 else 2131755608)
                        .setPositiveTextId(2131755582)
                        .setNegativeTextId(2131755158)
                        .putSerializable2(KEY_PLAYLISTS, playlists)
                dialog.show(supportFragmentManager, "PlaylistOverwriteDialog")
            } else {
                // No name clashes, so saving starts straight away.
                postMessage(MSG_IMPORT_DONE, playlists, true)
            }
        }
    }

    /**
     * Handles this activity's four message codes and returns true for them; any other code goes to
     * the base handler.
     */
    override fun handleBaseMessage(msg: Message): Boolean {
        val context: Context = applicationContext
        val what: Int = msg.what

        if (what == MSG_IMPORT_PLAYLISTS) {
            // Two passes: with no payload the entries are loaded and the message is reposted with
            // the map, and with a map the selection dialog is built. A null or empty load shows a
            // centred toast instead.
            if (msg.obj == null) {
                val playlists = MediaLookup.loadPlaylistEntries(context, null)
                if (playlists == null || playlists.size == 0) {
                    val toast = Toast.makeText(context, 2131755567, Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                } else {
                    postMessage(MSG_IMPORT_PLAYLISTS, playlists, false)
                }
            } else {
                val playlists = msg.obj as HashMap<String, ArrayList<String>>
                val keys = playlists.keys.toTypedArray()
                val numKeys = keys.size
                val checked = BooleanArray(numKeys)
                for (i in 0 until numKeys) {
                    checked[i] = true // check all by default
                }

                val dialog = ImportPlaylistsDialog()
                dialog
                        .setTitleId(2131755743)
                        .setPositiveTextId(2131755480)
                        .setNegativeTextId(2131755158)
                        .putSerializable2(KEY_PLAYLISTS, playlists)
                        .setMultiChoiceItems(keys, checked)
                dialog.show(supportFragmentManager, "ImportPlaylistsDialog")
            }
        } else if (what == MSG_IMPORT_DONE) {
            // Every playlist is saved with the current time. Only results above zero are counted,
            // so three saves where one returns 0 report 2.
            val playlists = msg.obj as HashMap<String, ArrayList<String>>
            var importCount = 0
            for (name in playlists.keys) {
                val ids = playlists[name]
                val idsArray = ids!!.toTypedArray()
                val result = MediaLookup.savePlaylist(context, name, idsArray.asList(), System.currentTimeMillis())
                if (result > 0) {
                    ++importCount
                }
            }

            // The quantity string picks its plural form from importCount, and the same number is
            // formatted into it.
            val text = context.resources.getQuantityString(2131689481, importCount)
            val format = String.format(text, importCount)
            val toast = Toast.makeText(context, format, Toast.LENGTH_LONG)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        } else if (what == MSG_SHOW_PLAYLIST) {
            // The payload is the android.util.Pair posted by the name lookup below.
            val obj = msg.obj as Pair<Long, String>
            showPlaylistSongs(obj.first, obj.second)
        } else if (what == MSG_LOOKUP_PLAYLIST_NAME) {
            val playlistId = msg.obj as Long
            val playlistUri = NGMediaStore.Collection2.getCollectionUri(playlistId)
            // Reads the Name column of the collection URI; when no name comes back, nothing is
            // shown.
            val playlistName = DatabaseUtil.getString(context, playlistUri, "Name", null, null, null, null)
            if (playlistName != null) {
                postMessage(MSG_SHOW_PLAYLIST, Pair<Long, String>(playlistId, playlistName))
            }
        } else {
            return super.handleBaseMessage(msg)
        }

        return true
    }

    override fun getTitleResId(): Int {
        return 2131755610
    }

    /**
     * In pick mode the activity finishes with the playlist's members URI as data and its name as
     * EXTRA_TITLE; otherwise the songs are opened through runOnMain.
     */
    private val onPlaylistClick: (CollectionItem) -> Unit = { item: CollectionItem ->
        if (isPickIntent()) {
            val data = Intent()
            data.data = NGMediaStore.Collection2.CollectionMembers.getMembersUri(item.id)
            data.putExtra(Intent.EXTRA_TITLE, item.collection.name)
            setResult(RESULT_OK, data)
            finish();
        } else {
            runOnMain(this) {
                showPlaylistSongs(item.id, item.collection.name)
            }
        }
    }

    /**
     * The positive button passes the stored map and the dialog's checked states to the activity,
     * but only when the activity is a PlaylistsActivity.
     */
    class ImportPlaylistsDialog : AlertDialogFragment() {
        override fun onPositiveClick() {
            val activity = activity
            if (activity is PlaylistsActivity) {
                val playlists = getSerializable2(KEY_PLAYLISTS) as HashMap<String, ArrayList<String>>
                activity.onImportPlaylists(playlists, checkedStates)
            }
        }
    }

    /**
     * Only the positive button is handled here: it posts the import-done message with the stored
     * map.
     */
    class PlaylistOverwriteDialog : AlertDialogFragment() {
        override fun onPositiveClick() {
            val activity = activity
            if (activity is PlaylistsActivity) {
                val playlists = getSerializable2(KEY_PLAYLISTS) as HashMap<String, ArrayList<String>>
                activity.postMessage(MSG_IMPORT_DONE, playlists, true)
            }
        }
    }

    companion object ExtraKeys {

        private val TAG = "PlaylistsActivity"
        private val SONGS_FRAGMENT_TAG = "SongsFragment"
        private val PLAYLISTS_FRAGMENT_TAG = "PlaylistsFragment"

        /**
         * Public getters for the private intent extra keys, so callers can launch this activity
         * with a playlist id and a name.
         */
        val playlistIdExtra: String
            get() = PLAYLIST_ID_KEY
        val playlistNameExtra: String
            get() = PLAYLIST_NAME_KEY

        private val PLAYLIST_ID_KEY = "PlaylistId"
        private val PLAYLIST_NAME_KEY = "PlaylistName"

        private val KEY_PLAYLISTS = "Playlists"
        /**
         * Message codes dispatched in handleBaseMessage.
         */
        private val MSG_IMPORT_PLAYLISTS = 1100
        private val MSG_IMPORT_DONE = 1101
        private val MSG_SHOW_PLAYLIST = 1102
        private val MSG_LOOKUP_PLAYLIST_NAME = 1103
    }
}
