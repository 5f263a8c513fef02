/*
 * Lets the user browse within one container, from genres to a genre's albums to an album's tracks,
 * and onPlayRequest shows a genre's song list. Each step replaces the fragment in genres_root and
 * is added to the back stack, so Back returns one level at a time. Clicks reach the activity
 * through lambdas posted to the main thread after the list animation's duration. On recreation the
 * fragment manager restores the fragments, and onCreate attaches the listener lambdas to them
 * again.
 */
package com.valreVel.cloudPlayer

import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.widget.SearchView
import unnamed.AlbumArtistFragment
import unnamed.AlbumModel
import unnamed.BasePlayerActivity
import unnamed.GenreWithCounts
import unnamed.GenresFragment
import unnamed.MediaListFragment
import unnamed.AlbumsFragment
import unnamed.Dispatchers
import unnamed.NextGenSongsFragment

class GenresActivity : BasePlayerActivity(),
        SearchView.OnQueryTextListener {
    companion object {
        private val TAG = "GenresActivity"

        private val genresFragmentTag = "GenresFragment"
        private val albumsFragmentTag = "AlbumsFragment"
        private val albumFragmentTag = "AlbumFragment"
        private val songsFragmentTag = "SongsFragment"
    }

    override fun getTitleResId(): Int {
        return R.string.genres_title
    }

    override fun getNavigationItemId(): Int {
        return R.id.nav_genres
    }

    /**
     * Both listeners run on the main thread after the click delay, and return Unit to match the
     * fragments' callback type.
     */
    private val genreClickListener = { genre: GenreWithCounts ->
        Dispatchers.runOnMainDelayed(MediaListFragment.animDuration) {
            // Uses the genre's id and its stored name, which showAlbums turns into the albums
            // title.
            showAlbums(genre.id, genre.genre.name)
        }
        Unit
    }

    private val albumClickListener = { album: AlbumModel ->
        Dispatchers.runOnMainDelayed(MediaListFragment.animDuration) {
            val artUrl = album.artworkLocalPath
            showSongs(album.id, album.album.name, if (artUrl != null) "file://" + artUrl else null)
        }
        Unit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only a fresh start adds the genres fragment; after recreation the restored fragments get
        // their click listeners back by tag.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.genres_root, GenresFragment().apply { itemClickListener = genreClickListener }, genresFragmentTag)
                    .commit()
        } else {
            val genresFragment = supportFragmentManager.findFragmentByTag(genresFragmentTag)
            if (genresFragment is GenresFragment) {
                genresFragment.itemClickListener = genreClickListener
            }

            val albumsFragment = supportFragmentManager.findFragmentByTag(albumsFragmentTag)
            if (albumsFragment is AlbumsFragment) {
                albumsFragment.setOnItemClick(albumClickListener)
            }
        }
    }

    private fun showAlbums(genreId: Long, genreName: String) {
        var albumArtist = genreName
        // The raw <unknown> name is shown as the localized unknown string.
        if (albumArtist == "<unknown>") {
            albumArtist = getString(R.string.unknown)
        }

        val fragmentManager = supportFragmentManager
        var fragment = fragmentManager.findFragmentByTag(albumsFragmentTag)
        // An albums fragment already registered under the tag is reused and reconfigured rather
        // than created again.
        val albumsFragment = (fragment as? AlbumsFragment) ?: AlbumsFragment()
        albumsFragment.setOnItemClick(albumClickListener)
        albumsFragment.setGenreId(genreId)
        albumsFragment.title = albumArtist

        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.genres_root, albumsFragment, albumsFragmentTag)
                .addToBackStack(null)
        // commit throws IllegalStateException once the activity state is saved; the transaction is
        // then dropped and only logged.
        try {
            transaction.commit()
        } catch (ise: IllegalStateException) {
            Log.e(TAG, "commit error", ise)
        }
    }

    /**
     * The albums fragment is expected to exist with a genre set; if it is gone by the time the
     * delayed click runs, nothing is shown.
     */
    private fun showSongs(albumId: Long, albumArtist: String, artUrl: String?) {
        val fragmentManager = supportFragmentManager
        val albumsFragment = fragmentManager.findFragmentByTag(albumsFragmentTag) as? AlbumsFragment ?: return
        // The album's tracks are limited to the genre held by the albums fragment, and the third
        // argument is passed as -1.
        val genreId = albumsFragment.getGenreId() ?: return

        val fragment = fragmentManager.findFragmentByTag(albumFragmentTag)
        val albumArtistFragment = (fragment as? AlbumArtistFragment) ?: AlbumArtistFragment()
        albumArtistFragment.setArgs(albumId, genreId, -1, albumArtist, artUrl)

        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.genres_root, albumArtistFragment, albumFragmentTag)
                .addToBackStack(null)
        try {
            transaction.commit()
        } catch (ise: IllegalStateException) {
            Log.e(TAG, "commit error", ise)
        }
    }

    /**
     * Shows that genre's songs under its title, with <unknown> replaced as in showAlbums;
     * contentUri is not read here.
     */
    override fun onPlayRequest(contentUri: Uri, genreId: Long, title: String) {
        var genreArtist = title
        if (genreArtist == "<unknown>") {
            genreArtist = getString(R.string.unknown)
        }

        val fragmentManager = supportFragmentManager
        var fragment = fragmentManager.findFragmentByTag(songsFragmentTag)
        // Reuses the tagged songs fragment when present, the same pattern the other two screens
        // use.
        val songsFragment = (fragment as? NextGenSongsFragment) ?: NextGenSongsFragment()
        songsFragment.genreId = genreId
        songsFragment.title = genreArtist

        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.genres_root, songsFragment, songsFragmentTag)
                .addToBackStack(null)
        try {
            transaction.commit()
        } catch (ise: IllegalStateException) {
            Log.e(TAG, "commit error", ise)
        }
    }
}
