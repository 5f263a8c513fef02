/*
 * Shows all songs in a single songs fragment, which is added on first creation and found by its
 * tag after recreation. When the activity was started to pick a song, a click listener returns the
 * song's media URI and title as the result and finishes; otherwise no listener is set here, and
 * the navigation drawer is shown.
 */
package com.valreVel.cloudPlayer

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.SearchView
import com.valreVel.providers.NGMediaStore
import unnamed.BasePlayerActivity
import unnamed.NextGenSongsFragment

class SongsActivity : BasePlayerActivity(), SearchView.OnQueryTextListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val songsFragment: NextGenSongsFragment
        if (savedInstanceState == null) {
            songsFragment = NextGenSongsFragment()

            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.content_frame, songsFragment, SONGS_FRAGMENT_TAG)
            transaction.commit()
        } else {
            songsFragment = supportFragmentManager.findFragmentByTag(SONGS_FRAGMENT_TAG) as NextGenSongsFragment
        }

        // Set after either branch, so a recreated picker also gets a listener bound to this
        // activity instance.
        if (isPickIntent()) {
            songsFragment.itemClickListener = { item ->
                val data = Intent()
                data.data = NGMediaStore.Media.getMediaUri(item.id)
                data.putExtra(Intent.EXTRA_TITLE, item.title)
                setResult(RESULT_OK, data)
                finish()
            }
        }
    }

    override fun hasNavigationDrawer(): Boolean {
        return !isPickIntent()
    }

    override fun getNavigationItemId(): Int {
        return if (isPickIntent()) 0 else 2131296675
    }

    override fun getTitleResId(): Int {
        return 2131755776
    }

    companion object {
        private val SONGS_FRAGMENT_TAG = "SongsFragment"
    }
}
