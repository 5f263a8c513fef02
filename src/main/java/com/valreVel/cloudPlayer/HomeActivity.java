/*
 * Launcher entry that forwards to the screen chosen in settings. On the first launch of a
 * non-classic build it opens FirstLaunchActivity instead. Otherwise it maps the default-screen
 * setting to an activity, copies the launching intent's categories and data across, starts it, and
 * finishes. When the setting matches none of the known names, no intent is made, and this activity
 * stays as the inherited albums screen.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;

import unnamed.AppPrefs;
import unnamed.SettingsUtils;

public class HomeActivity extends AlbumsActivity {
    @Nullable
    private static Intent resolveStartIntent(@NonNull Context context, @Nullable Class def) {
        final Intent intent;
        final String screen = SettingsUtils.getDefaultScreen(context);
        if ("songs".equals(screen)) intent = new Intent(context, SongsActivity.class);
        else if ("artists".equals(screen)) intent = new Intent(context, ArtistsActivity.class);
        else if ("playlists".equals(screen)) intent = new Intent(context, PlaylistsActivity.class);
        else if ("composers".equals(screen)) intent = new Intent(context, ComposersActivity.class);
        else if ("genres".equals(screen)) intent = new Intent(context, GenresActivity.class);
        else if ("folders".equals(screen)) intent = new Intent(context, FoldersActivity.class);
        else if ("radio".equals(screen)) intent = new Intent(context, RadioActivity.class);
        else if ("podcasts".equals(screen)) intent = new Intent(context, PodcastsActivity.class);
        else if ("videos".equals(screen)) intent = new Intent(context, VideosActivity.class);
        else intent = def != null ? new Intent(context, def) : null;
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context ctx = getApplicationContext();
        final boolean isClassic = App.isClassicBuild;
        if (!isClassic && FirstLaunchActivity.Companion.isFirstLaunch(ctx)) {
            // The preference is written before the first-launch screen opens.
            AppPrefs.putBoolean(ctx, firstLaunchKey, true);
            final Intent fossIntent = new Intent(ctx, FirstLaunchActivity.class);
            startActivity(fossIntent);
            finish();
        } else {
            final Intent startIntent = resolveStartIntent(ctx, null);
            if (startIntent != null) {
                // Categories, and data with its action (a VIEW of a file to play), are copied from
                // the launching intent so the target activity receives them.
                final Intent currentIntent = getIntent();
                if (currentIntent != null) {
                    final Set<String> categories = currentIntent.getCategories();
                    if (categories != null) {
                        for (final String category : categories) {
                            startIntent.addCategory(category);
                        }
                    }
                    final Uri uri = currentIntent.getData();
                    if (uri != null) {
                        startIntent.setData(uri);
                        startIntent.setAction(currentIntent.getAction());
                    }
                }
                startActivity(startIntent);
                // Finishing here means Back from the target screen does not return to this
                // forwarding step.
                finish();
            }
        }
    }
}
