/*
 * Hosts the artists list and swaps an artist's albums, an artist's songs or one album's tracks
 * into the main fragment container, each pushed onto the back stack. List clicks arrive through
 * two function-typed handlers, which wait for the list animation before replacing fragments. At
 * the root, the action bar shows a two-item list navigation. Its position is saved to
 * App.settings.isNavigationItemSet and passed to the artists fragment through updateMultiSelect.
 * Away from the root, the bar switches to standard mode with a title. After recreation, onCreate
 * re-attaches the listeners to fragments found by tag, so the companion's tag strings must stay
 * stable.
 */
package com.valreVel.cloudPlayer

import android.os.Bundle
import android.util.Log
import android.widget.ArrayAdapter
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.SearchView
import unnamed.AlbumArtistFragment
import unnamed.AlbumModel
import unnamed.AlbumsFragment
import unnamed.ArtistModel
import unnamed.ArtistsFragment
import unnamed.BasePlayerActivity
import unnamed.Dispatchers
import unnamed.MediaListFragment
import unnamed.NextGenSongsFragment

class ArtistsActivity : BasePlayerActivity(), SearchView.OnQueryTextListener {

    override fun getNavigationItemId(): Int = 2131296661
    override fun getTitleResId(): Int = R.string.drawer_music_library

    private var spinnerAdapter: ArrayAdapter<CharSequence>? = null
    private lateinit var artistsFragment: ArtistsFragment

    /**
     * Both listeners are held as fields so that the same instances go to fragments on first
     * creation, on restore and in showArtistContent.
     */
    private val artistSelectListener: (ArtistModel) -> Unit = ArtistClickHandler()
    private val albumSelectListener: (AlbumModel) -> Unit = ArtistSongClickHandler()

    /**
     * Position 1 stores true and calls updateMultiSelect(true), and position 0 stores false. The
     * setting is saved even when no artists fragment is found under its tag. Returning true marks
     * the navigation event as handled.
     */
    private val navigationListener = ActionBar.OnNavigationListener { itemPosition, _ ->
        val items = supportFragmentManager.findFragmentByTag(artistsFragmentTag) as? ArtistsFragment
        App.settings.isNavigationItemSet = (itemPosition == 1)
        items?.updateMultiSelect(itemPosition == 1)
        true
    }

    private inner class ArtistClickHandler : (ArtistModel) -> Unit {
        override fun invoke(item: ArtistModel) {
            onArtistSelected(item)
        }
        fun onArtistSelected(item: ArtistModel) {
            // After the click delay this passes the inverse of recyclerBottom: false there
            // opens the albums list, true opens the songs list.
            Dispatchers.runOnMainDelayed(MediaListFragment.animDuration) { showArtistContent(item.getId(), item.getArtist().getName(), !artistsFragment.recyclerBottom) }
        }
    }

    private inner class ArtistSongClickHandler : (AlbumModel) -> Unit {
        override fun invoke(item: AlbumModel) {
            onSongSelected(item)
        }
        fun onSongSelected(item: AlbumModel) {
            Dispatchers.runOnMainDelayed(MediaListFragment.animDuration) {
                val albumArt = item.getArtworkLocalPath()
                showAlbumFragment(item.getId(), item.getAlbum().getName(), if (albumArt == null) null else "file://$albumArt")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null bundle means a fresh start, so the artists fragment is created. Otherwise the
        // fragments already exist and only need their listeners again.
        if (savedInstanceState == null) {
            artistsFragment = ArtistsFragment().apply {
                updateMultiSelect(App.settings.isNavigationItemSet)
                setSelectionListener(artistSelectListener)
            }
            supportFragmentManager.beginTransaction().add(R.id.main_fragment, artistsFragment, artistsFragmentTag).commit()
            // The default -1 stands for an absent extra. Any other id opens that artist's songs
            // directly, because isBottom is false.
            val artistId = intent.getLongExtra(artistIdExtra, -1)
            if (artistId != -1L) {
                val artistName = intent.getStringExtra(artistNameExtra)
                showArtistContent(artistId, artistName, false)
            }
        } else {
            // The non-null cast requires the artists fragment to be present under its tag after
            // recreation, and it throws otherwise.
            artistsFragment = supportFragmentManager.findFragmentByTag(artistsFragmentTag) as ArtistsFragment
            artistsFragment.setSelectionListener(artistSelectListener)
            (supportFragmentManager.findFragmentByTag(albumsFragmentTag) as? AlbumsFragment)?.setOnItemClick(albumSelectListener)
        }
        updateContentInset()
    }

    /**
     * updateContentInset re-reads isAtRootFragment when it runs, so the deferred call off the root
     * reflects the stack as it is at that later point.
     */
    override fun onBackStackChanged() {
        super.onBackStackChanged()
        if (isAtRootFragment()) {
            updateContentInset()
        } else {
            Dispatchers.runOnMain { updateContentInset() }
        }
    }

    /**
     * A fragment already registered under the tag is reused and given new arguments. Otherwise a
     * new one is created. If commit throws an IllegalStateException, the error is logged and the
     * screen stays as it was.
     */
    private fun showArtistContent(artistId: Long, artistName1: String?, isBottom: Boolean?) {
        setOverlayVisible(false, true)
        var artistName = artistName1
        if (artistName == "<unknown>") artistName = getString(R.string.unknown_artist_name)

        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()

        // Only true selects albums, while false and null both open the songs list.
        if (isBottom == true) {
            val fragment = fm.findFragmentByTag(albumsFragmentTag) as? AlbumsFragment ?: AlbumsFragment()
            fragment.setOnItemClick(albumSelectListener)
            fragment.setArtistId(artistId)
            fragment.title = artistName
            transaction.replace(R.id.main_fragment, fragment, albumsFragmentTag)
        } else {
            val fragment = fm.findFragmentByTag(songsFragmentTag) as? NextGenSongsFragment ?: NextGenSongsFragment()
            fragment.artistId = artistId
            fragment.title = artistName
            transaction.replace(R.id.main_fragment, fragment, songsFragmentTag)
        }
        // Back pops to the previous list, and the onBackStackChanged that follows restores the
        // spinner at the root.
        transaction.addToBackStack(null)
        try {
            transaction.commit()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "commit error", e)
        }
    }

    /**
     * External requests always open the songs view, never the albums view.
     */
    override fun openArtist(artistId: Long, title: String) {
        showArtistContent(artistId, title, false)
    }

    private fun showAlbumFragment(albumId: Long, album: String, art: String?) {
        val fm = supportFragmentManager
        val fragment = fm.findFragmentByTag(albumFragmentTag) as? AlbumArtistFragment ?: AlbumArtistFragment()
        fragment.setArgs(albumId, album, art)
        val transaction = fm.beginTransaction()
        transaction.replace(R.id.main_fragment, fragment, albumFragmentTag)
        transaction.addToBackStack(null)
        try {
            transaction.commit()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "commit error", e)
        }
    }

    /**
     * At the root, the bar shows the list spinner with no title, and elsewhere it shows the
     * standard title. Every call requires an action bar, because of the non-null assertions.
     */
    private fun updateContentInset() {
        val nav = isAtRootFragment()
        supportActionBar!!.setDisplayShowTitleEnabled(!nav)
        supportActionBar!!.setNavigationMode(if (nav) ActionBar.NAVIGATION_MODE_LIST else ActionBar.NAVIGATION_MODE_STANDARD)

        if (nav) {
            // The adapter is built once from the resource array and reused on every later return
            // to the root.
            if (spinnerAdapter == null) {
                spinnerAdapter = ArrayAdapter.createFromResource(supportActionBar!!.themedContext, R.array.navigation_mode_array, R.layout.support_simple_spinner_dropdown_item)
                spinnerAdapter!!.setDropDownViewResource(R.layout.spinner_item_dropdown_single_item)
            }

            supportActionBar!!.setListNavigationCallbacks(spinnerAdapter, navigationListener)

            val fragment = supportFragmentManager.findFragmentByTag(artistsFragmentTag) as? ArtistsFragment
            val bottom = App.settings.isNavigationItemSet
            // The selection follows the live fragment's recyclerBottom. If no fragment is
            // found, it falls back to the saved setting.
            supportActionBar!!.setSelectedNavigationItem(if (fragment != null) if (fragment.recyclerBottom) 1 else 0 else if (bottom) 1 else 0)
        }
    }

    /**
     * Only the two intent extra keys are exposed, through getters, so callers can build the intent
     * that onCreate reads.
     */
    companion object ExtraKeys {
        private var TAG = "ArtistsActivity"
        private var albumFragmentTag = "AlbumFragment"
        private var songsFragmentTag = "SongsFragment"
        private var albumsFragmentTag = "AlbumsFragment"
        private var artistsFragmentTag = "ArtistsFragment"
        private var artistIdExtra = "ArtistId"
        private var artistNameExtra = "ArtistName"

        fun getArtistIdExtra(): String = artistIdExtra

        fun getArtistNameExtra(): String = artistNameExtra
    }

}
