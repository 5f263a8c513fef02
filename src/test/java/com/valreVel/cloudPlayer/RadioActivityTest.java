package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.helpers.RadioTimeHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.RadioDirectoryStandIn;
import unnamed.BrowseAdapter;
import unnamed.RadioListFragment;

/**
 * E5 from the radio screen: RadioActivity opens the radio list, which shows the nearby stations of
 * the local radio directory; a station row is audio, a genre row opens a folder.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioActivityTest {
    private static RadioDirectoryStandIn directory;

    @BeforeClass
    public static void startDirectory() {
        directory = new RadioDirectoryStandIn();
        System.setProperty("radiotime.url", directory.baseUrl());
    }

    @org.junit.After
    public void afterEach() throws Exception {
        PodcastScreensTest.forgetSingletons();
    }

    @AfterClass
    public static void stopDirectory() {
        System.clearProperty("radiotime.url");
        directory.stop();
    }

    @Test
    public void theRadioScreenListsNearbyStations() throws Exception {
        // an earlier test's media router must not outlive its application
        PodcastScreensTest.forgetSingletons();
        PodcastScreensTest.bindPlayerService(RuntimeEnvironment.getApplication());
        RadioActivity activity = Robolectric.buildActivity(RadioActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RadioActivity.class)).setup().get();
        RadioListFragment fragment = (RadioListFragment) activity.getSupportFragmentManager().findFragmentByTag("RadioFragment");
        assertNotNull(fragment);
        RecyclerView list = fragment.getView().findViewById(2131296749);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0)) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        BrowseAdapter adapter = (BrowseAdapter) list.getAdapter();
        assertEquals(7, adapter.getItemCount());
        RadioTimeHelper.BrowseItem station = adapter.getItem(1);
        assertEquals("Loopback FM", station.text);
        assertTrue(station.isAudio());
        assertEquals("/Browse.ashx", directory.requests().get(0).path);
    }
}
