/*
 * Hosts the directory chooser library's fragment, set up from the "config" parcelable extra, and
 * returns the chosen path. A selection finishes with RESULT_FIRST_USER and the path in
 * "selected_dir"; a cancel, or any other finish, reports RESULT_CANCELED.
 */
package com.valreVel.cloudPlayer;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import unnamed.BaseActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

public class DirectoryChooserActivity extends BaseActivity implements DirectoryChooserFragment.OnFragmentInteractionListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTheme().applyStyle(R.style.DirectoryChooserOverlay, true); // the library's buttons read on the screen

        DirectoryChooserConfig config = getIntent().getParcelableExtra("config");
        // A missing config fails at once with IllegalArgumentException.
        if (config == null) {
            throw new IllegalArgumentException(
                    "You must provide EXTRA_CONFIG when starting the " + "DirectoryChooserActivity.");
        }

        // If the activity is not being restored, create and show the DirectoryChooserFragment.
        if (savedInstanceState == null) {
            FragmentManager fm = getFragmentManager();
            DirectoryChooserFragment chooserFragment = DirectoryChooserFragment.newInstance(config);

            fm.beginTransaction().add(R.id.content_frame, chooserFragment).commit();
        }
    }

    @Override
    public int getTitleResId() {
        return 2131755735;
    }


    @Override
    public void onCancelChooser() {
        finish();
    }

    @Override
    public void finish() {
        // Every finish through this override sets RESULT_CANCELED, replacing any result set
        // earlier.
        setResult(RESULT_CANCELED);
        super.finish();
    }

    @Override
    public void onSelectDirectory(String dir) {
        Intent data = new Intent();
        data.putExtra("selected_dir", dir);
        // Calls super.finish directly so the override above does not replace RESULT_FIRST_USER
        // with RESULT_CANCELED.
        setResult(RESULT_FIRST_USER, data);
        super.finish();
    }
}
