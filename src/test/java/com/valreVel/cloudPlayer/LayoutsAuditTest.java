package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.valreVel.providers.NGPodcastStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

import unnamed.AppPrefs;

/** The project's layouts on the screens reached from the launcher: what the code binds shows and takes a finger. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsAuditTest {
    /**
     * E1 and E3 while a song plays: a subscription's menu button shows its mark (it had none), a tap on the podcast
     * opens its episodes (the shared now-playing view had no transition name: the app stopped), and the episodes
     * list keeps its room above the player (the now-playing space took all of it).
     */
    @Test
    public void podcastsWhilePlaying() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File track = new File(context.getFilesDir(), "track.wav");
        MediaLibraryScanTest.writeWav(track, 8000, 30);
        PodcastScreensTest.bindPlayerService(context).setPlayQueue(ArrayPlayQueue.fromCollection(
                Collections.singletonList(Uri.fromFile(track).toString()), FileMediaDomain.class), true);
        ContentValues podcast = new ContentValues();
        podcast.put("FeedUrl", "http://feeds.invalid/show.xml");
        podcast.put("Title", "Show");
        String id = context.getContentResolver().insert(NGPodcastStore.Podcasts.getPodcastsUri(), podcast).getLastPathSegment();
        ContentValues subscription = new ContentValues();
        subscription.put("PodcastId", id);
        context.getContentResolver().insert(NGPodcastStore.Subscriptions.getSubscriptionsUri(), subscription);
        ContentValues episode = new ContentValues();
        episode.put("PodcastId", id);
        episode.put("SourceUri", "http://feeds.invalid/one.mp3");
        episode.put("Title", "One");
        context.getContentResolver().insert(NGPodcastStore.Episodes.getContentUri(), episode);
        AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        AppPrefs.putBoolean(context, "DrawerDisplayed", true);
        Activity home = AppStartTest.start("layouts-audit");
        ((NavigationView) home.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(R.id.nav_podcasts, 0);
        LibraryScreensTest.settle();
        Activity podcasts = Robolectric.buildActivity(PodcastsActivity.class, AppStartTest.nextScreen(home)).setup().get();
        View row = ((RecyclerView) laidOut(podcasts).findViewById(R.id.list)).getChildAt(0);
        ImageView menu = row.findViewById(R.id.menu);
        assertTrue(menu.isShown() && menu.getDrawable() != null && menu.getHeight() > 0);

        row.performClick();
        Intent next = AppStartTest.nextScreen(podcasts);
        assertTrue(next.getBooleanExtra("PlayerVisible", false));
        RecyclerView episodes = laidOut(Robolectric.buildActivity(PodcastEpisodesActivity.class, next).setup().get()).findViewById(R.id.list);
        assertEquals(1, episodes.getChildCount());
        assertTrue(episodes.getHeight() > 0);
    }

    /** The screen settled and laid out on a 1080 x 1920 window; its root. */
    private static View laidOut(Activity activity) {
        LibraryScreensTest.settle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }
}
