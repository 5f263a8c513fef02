package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.mediarouter.media.MediaRouter;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;
import com.lanbevex.platinum.StandInRenderers;
import com.valreVel.media.TagEditor;
import com.valreVel.providers.MediaTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import unnamed.AppPrefs;
import unnamed.MediaSessionConnection;
import unnamed.PremiumUtils;
import unnamed.SettingsUtils;

/**
 * The app's start, as the launcher starts it: the README's start command. Each run follows the screens
 * the app forwards to, saves the last one as target/start-*.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void firstRunShowsOnboardingThenTheDefaultScreen() throws Exception {
        AppPrefs.cache.clear(); // a fresh install (the preferences' cache outlives other tests in this JVM)
        assertEquals(FirstLaunchActivity.class, start("first").getClass());
        // a later run: the first-launch flag is now set, so the saved default screen (albums) opens
        assertEquals(HomeActivity.class, start("later").getClass());
    }

    /**
     * C1, B5 and H3 from the launcher with only what the phone gives (test/com/valreVel/PhoneHost): files put in the
     * music folder are scanned into the library the app opens with; a song tapped on the Songs screen plays with the
     * list from it as the queue, then on the DLNA renderer picked as route, which is told its track number and fetches
     * it from the app's server.
     */
    @Test
    public void laterRunScansTheMusicFolderAndATappedSongPlaysHereThenOnADlnaRenderer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInRenderers.reset(); // the renderers on the network, idle
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        String[] titles = {"Alpha", "Beta", "Gamma"};
        for (int i = 0; i < 3; i++) MediaLibraryScanTest.writeWav(new File(music, titles[i] + ".wav"), 8000, 20 + i); // told apart by size
        TagEditor tags = new TagEditor(); // Beta is track 2 of its album
        tags.open(new File(music, "Beta.wav").getPath());
        tags.setTitle("Beta");
        tags.setTrackNumber(2);
        assertTrue(tags.save());
        tags.release();
        AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        SettingsUtils.setDownloadArtwork(context, true); // the user allows mobile data
        Activity home = start("library");
        assertTrue(texts(home), MediaTestSupport.waitFor(() -> texts(home).contains("Albums (1)"), 20000));

        ((NavigationView) home.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(R.id.nav_songs, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Activity songs = Robolectric.buildActivity(SongsActivity.class, nextScreen(home)).setup().get();
        RecyclerView[] list = new RecyclerView[1];
        assertTrue(MediaTestSupport.waitFor(() -> (list[0] = LibraryScreensTest.list(songs)).getChildCount() == 3, 5000));
        for (int i = 0; i < 3; i++) {
            StringBuilder row = new StringBuilder();
            collectTexts(list[0].getChildAt(i), row);
            if (row.toString().contains("Beta")) list[0].getChildAt(i).performClick();
        }
        MediaSessionConnection player = MediaSessionConnection.Companion.obtain(context);
        // what the now-playing views show: the connection's metadata and state, from the player's session
        assertTrue(MediaTestSupport.waitFor(() -> player.getMetadata().getValue() != null
                && "Beta".equals(player.getMetadata().getValue().getDescription().getTitle().toString())
                && player.getPlaybackState().getValue().getState() == PlaybackStateCompat.STATE_PLAYING, 10000));
        ArrayPlayQueue queue = (ArrayPlayQueue) player.getService().getPlayQueue();
        assertEquals(Arrays.asList(3, 1), Arrays.asList(queue.size(), queue.getPosition()));

        // the phone is on Wi-Fi (here this machine's loopback); playing to other devices is paid: the test stores a purchase
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        PremiumUtils.savePurchases(context, Collections.singletonList(
                new Purchase("{\"productId\":\"" + PremiumUtils.DEFAULT_SKU + "\",\"purchaseTime\":1}", "sig")));
        MediaRouter router = MediaRouter.getInstance(context);
        MediaRouter.RouteInfo[] tv = new MediaRouter.RouteInfo[1];
        assertTrue(MediaTestSupport.waitFor(() -> {
            for (MediaRouter.RouteInfo route : router.getRoutes()) if ("Stand-in TV".equals(route.getName())) tv[0] = route;
            return tv[0] != null;
        }, 10000));
        tv[0].select();
        StandInRenderers.Renderer renderer = StandInRenderers.get("uuid:standin-renderer-1");
        assertTrue(renderer.received.toString(), MediaTestSupport.waitFor(() -> "PLAYING".equals(renderer.getState()), 10000));
        HttpURLConnection fetch = (HttpURLConnection) new URL(renderer.getUri()).openConnection();
        assertEquals(new File(music, "Beta.wav").length(), fetch.getContentLengthLong());
        assertTrue(renderer.getMetadata(), renderer.getMetadata().contains("<upnp:originalTrackNumber>2</upnp:originalTrackNumber>"));
        router.getDefaultRoute().select();
    }

    static Activity start(String name) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        while (intent != null) {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(type, intent).setup().get();
            intent = activity.isFinishing() ? nextScreen(activity) : null;
        }
        show(activity, new File("target/start-" + name + ".png"));
        return activity;
    }

    /** The app's next screen: a finishing screen may have asked for other things first (a permission). */
    static Intent nextScreen(Activity activity) {
        Intent next;
        do next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() == null);
        return next;
    }

    private static String texts(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    static void show(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + activity.getClass().getSimpleName() + " (" + png + "):" + texts(activity));
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
