/*
 * Shows a composers list. Picking a composer opens that composer's albums, and picking an album
 * opens its tracks with the composer id passed along. onPlayRequest opens a composer's songs
 * instead. Each step replaces the main fragment and is added to the back stack. The click handlers
 * delay their work by the list animation duration. After recreation, the listeners are re-attached
 * to fragments found by tag.
 */
package com.valreVel.cloudPlayer

import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.widget.SearchView
import unnamed.AlbumArtistFragment
import unnamed.AlbumModel
import unnamed.AlbumsFragment
import unnamed.BasePlayerActivity
import unnamed.ComposerItem
import unnamed.ComposersFragment
import unnamed.Dispatchers
import unnamed.MediaListFragment
import unnamed.NextGenSongsFragment

class ComposersActivity : BasePlayerActivity(), SearchView.OnQueryTextListener {

    override fun getNavigationItemId(): Int = 2131296662
    override fun getTitleResId(): Int = R.string.drawer_composers

    /**
     * Held as fields so that the same instances go to new fragments and to fragments restored in
     * onCreate.
     */
    private val composerSelectListener: (ComposerItem) -> Unit = ComposerClickHandler()
    private val albumSelectListener: (AlbumModel) -> Unit = AlbumSongClickHandler()

    private inner class ComposerClickHandler : (ComposerItem) -> Unit {
        override fun invoke(value: ComposerItem) {
            onComposerSelected(value)
        }

        internal fun onComposerSelected(value: ComposerItem) {
            Dispatchers.runOnMainDelayed(MediaListFragment.animDuration) { showAlbumsFragment(value.getId(), value.getComposer().getName()) }
        }
    }

    private inner class AlbumSongClickHandler : (AlbumModel) -> Unit {
        override fun invoke(value: AlbumModel) {
            onAlbumSongSelected(value)
        }

        internal fun onAlbumSongSelected(value: AlbumModel) {
            Dispatchers.runOnMainDelayed(MediaListFragment.animDuration) {
                val albumArt = value.getArtworkLocalPath()
                showAlbumSongsFragment(
                        value.getId(), value.getAlbum().getName(), if (albumArt == null) null else "file://$albumArt")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a fresh start adds the composers fragment. On restore, the existing fragments get
        // their listeners back, and any missing fragment is skipped through the safe casts.
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            val composersFragment = ComposersFragment()
            composersFragment.setSelectionListener(composerSelectListener)
            transaction.add(R.id.main_fragment, composersFragment, composersFragmentTag).commit()
        } else {
            (supportFragmentManager.findFragmentByTag(composersFragmentTag) as? ComposersFragment)?.setSelectionListener(composerSelectListener)
            (supportFragmentManager.findFragmentByTag(albumsFragmentTag) as? AlbumsFragment)?.setOnItemClick(albumSelectListener)
        }
    }

    /**
     * "<unknown>" is swapped for the localized unknown-composer label before it becomes the albums
     * title. An albums fragment already under the tag is reused with the new composer id.
     */
    private fun showAlbumsFragment(composerId: Long, composer: String) {
        var tmpComposer = composer
        if (tmpComposer == "<unknown>")
            tmpComposer = getString(R.string.unknown_composer_name)

        val fm = supportFragmentManager
        val fragment = fm.findFragmentByTag(albumsFragmentTag) as? AlbumsFragment ?: AlbumsFragment()
        fragment.setOnItemClick(albumSelectListener)
        fragment.setComposerId(composerId)
        fragment.title = tmpComposer

        val transaction = fm.beginTransaction()
        transaction.replace(R.id.main_fragment, fragment, albumsFragmentTag)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    private fun showAlbumSongsFragment(albumId: Long, album: String, art: String?) {
        val fm = supportFragmentManager
        // The albums fragment is expected under its tag with a composer id set; if it is gone by
        // the time the delayed click runs, nothing is shown.
        val albums = fm.findFragmentByTag(albumsFragmentTag) as? AlbumsFragment ?: return
        // A null composer id also ends the call, so the tracks are never shown without a composer.
        val composerId = albums.getComposerId() ?: return
        val albumSongs = fm.findFragmentByTag(albumFragmentTag) as? AlbumArtistFragment ?: AlbumArtistFragment()
        // The composer id read from the albums fragment is what links the album's tracks to the
        // selected composer.
        albumSongs.setArgs(albumId, (-1).toLong(), composerId, album, art)
        val transaction = fm.beginTransaction()
        transaction.replace(R.id.main_fragment, albumSongs, albumFragmentTag)
        transaction.addToBackStack(null)
        try {
            transaction.commit()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "commit error", e)
        }
    }

    /**
     * Opens the composer's songs, reusing a songs fragment already under the tag if present. A
     * commit failure is logged and leaves the screen unchanged.
     */
    override fun onPlayRequest(contentUri: Uri, composerId: Long, title: String) {
        var name = title
        if (name == "<unknown>")
            name = getString(R.string.unknown_composer_name)

        val fm = supportFragmentManager
        val fragment = fm.findFragmentByTag(songsFragmentTag) as? NextGenSongsFragment ?: NextGenSongsFragment()
        fragment.composerId = composerId
        fragment.title = name
        val transaction = fm.beginTransaction()
        transaction.replace(R.id.main_fragment, fragment, songsFragmentTag)
        transaction.addToBackStack(null)
        try {
            transaction.commit()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "commit error", e)
        }
    }

    /**
     * Two tags are shared with ArtistsActivity, and the fragments are found again by these strings
     * after recreation.
     */
    companion object {

        private var TAG = "ComposersActivity"
        private var songsFragmentTag = "SongsFragment"
        private var albumsFragmentTag = "AlbumsFragment"
        private var albumFragmentTag = "AlbumFragment"
        private var composersFragmentTag = "ComposersFragment"
    }
}
