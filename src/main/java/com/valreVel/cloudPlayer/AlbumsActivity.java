package com.valreVel.cloudPlayer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import unnamed.AlbumArtistFragment;
import unnamed.AlbumsFragment;
import unnamed.BasePlayerActivity;

/**
 * The albums screen: the albums list, and an album's songs on top of it when one is opened (by a
 * click, or by the album extras of the starting intent). HomeActivity extends it, so it is also
 * the default screen.
 */
public class AlbumsActivity extends BasePlayerActivity implements SearchView.OnQueryTextListener {
    private static final String TAG = "AlbumsActivity";
    private static final String albumsFragmentTag = "AlbumsFragment";
    private static final String albumFragmentTag = "AlbumFragment";

    /** The preference FirstLaunchActivity reads: set once the onboarding screen has been shown. */
    protected static String firstLaunchKey = "FirstLaunchDisplayed";

    /** Names of the extras that open an album on start. */
    public static final class ExtraKeys {
        private static final String albumIdExtra = "AlbumId";
        private static final String albumNameExtra = "AlbumName";
        private static final String albumArtworkUriExtra = "AlbumArtworkUri";

        private ExtraKeys() {
        }

        public static String getAlbumIdExtra() {
            return albumIdExtra;
        }

        public static String getAlbumNameExtra() {
            return albumNameExtra;
        }

        public static String getAlbumArtworkUriExtra() {
            return albumArtworkUriExtra;
        }
    }

    @Override
    public int getNavigationItemId() {
        return R.id.nav_albums;
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_albums;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; after recreation the fragment manager restores the fragments.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new AlbumsFragment(), albumsFragmentTag)
                    .commit();
            // -1 means no album was passed; if one was, its songs open on top of the list.
            Intent intent = getIntent();
            long albumId = intent != null ? intent.getLongExtra(ExtraKeys.getAlbumIdExtra(), -1L) : -1L;
            if (albumId != -1L) {
                showAlbum(albumId, intent.getStringExtra(ExtraKeys.getAlbumNameExtra()),
                        intent.getStringExtra(ExtraKeys.getAlbumArtworkUriExtra()));
            }
        }
    }

    /** An album clicked in the list opens here, on top of the list, instead of in a new screen. */
    @Override
    public void openAlbum(long id, String name, String artworkUrl) {
        showAlbum(id, name, artworkUrl);
    }

    private void showAlbum(long albumId, String albumName, String artworkUri) {
        FragmentManager fm = getSupportFragmentManager();
        AlbumArtistFragment fragment = (AlbumArtistFragment) fm.findFragmentByTag(albumFragmentTag);
        if (fragment == null) {
            fragment = new AlbumArtistFragment();
        }
        fragment.setArgs(albumId, albumName, artworkUri);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, albumFragmentTag);
        // Kept on the back stack so Back returns to the albums.
        transaction.addToBackStack(null);
        try {
            transaction.commit();
        } catch (IllegalStateException e) {
            Log.e(TAG, "commit error", e);
        }
    }
}
