// G1: the settings screen opens from its intent; each group of preferences it shows (screens, playback,
// lock player, data use, AllPlay, send logs, about, theme) sets what the app reads back, and the
// premium-only ones send an unpaid user to the store and stay off.
package com.valreVel.cloudPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.mediarouter.media.MediaRouter;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import unnamed.AllPlayManager;
import unnamed.AppPrefs;
import unnamed.FileUtils;
import unnamed.MediaLookup;
import unnamed.SettingsUtils;

/**
 * Each test runs under Robolectric with its own application and preferences. The controller field
 * holds the settings activity that the helpers below act on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Assigned by each test before any helper is used; every helper reads the activity from it.
     */
    private ActivityController<SettingsActivity> controller;

    /**
     * Returns null if the activity has not added its fragment under this tag.
     */
    private PreferenceFragmentCompat fragment() {
        return (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentByTag("SettingsFragment");
    }

    /** What the list dialog does when the user picks an entry. */
    private static boolean choose(ListPreference list, String value) {
        // A false from the change listener stops here, so a refused entry is never written. For
        // example, "red" below returns false and the theme stays as it was.
        if (!list.callChangeListener(value)) return false;
        list.setValue(value);
        return true;
    }

    /**
     * Pops recorded activity starts, passing over any with neither a component nor an action, and
     * returns null once the queue is empty.
     */
    private Intent nextScreen() {
        Intent next;
        do next = shadowOf(controller.get()).getNextStartedActivity();
        while (next != null && next.getComponent() == null && next.getAction() == null);
        return next;
    }

    private void assertStoreOpened() {
        // Posted work runs first, so a store start queued through a handler is recorded before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = nextScreen();
        assertNotNull("the store is opened", next);
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
    }

    private AlertDialog dialog(String tag) {
        // Idles first so a dialog shown through a fragment transaction is attached and can be
        // found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment shown = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " is shown", shown);
        return (AlertDialog) shown.getDialog();
    }

    private void confirm(String tag) {
        // Presses the positive button and then idles, so whatever the button posts has run before
        // the caller checks.
        dialog(tag).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The mail intent the send-logs flow starts, once its background step has gathered the files. */
    private Intent sentLogs() throws InterruptedException {
        Intent send = null;
        // Polls every 20 ms for up to 10 seconds, idling the main looper on each pass so a result
        // posted back to it is delivered.
        for (long end = System.currentTimeMillis() + 10000; send == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            send = nextScreen();
        }
        assertNotNull("the logs are sent", send);
        return send;
    }

    @Test
    public void eachPreferenceGroupSetsWhatTheAppReadsBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(SettingsActivity.class, new Intent(context, SettingsActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat settings = fragment();
        assertNotNull(settings);
        // the screen as drawn: the rows fill the room under the toolbar
        View screen = controller.get().getWindow().getDecorView();
        Rect shown = new Rect();
        // The list's visible rectangle must exist and be more than half the window's height, so
        // rows hidden behind the toolbar or collapsed to nothing fail.
        assertTrue("the rows are on the screen", settings.getListView().getGlobalVisibleRect(shown) && shown.height() > screen.getHeight() / 2);
        // More than three drawn rows shows the list was filled, not just placed.
        assertTrue(settings.getListView().getChildCount() > 3);
        // one storage volume, no hidden folder: the code takes their rows away
        for (String gone : new String[] {"storage_volume", "banned_folders"}) assertNull(gone, settings.findPreference(gone));

        // screens: the default screen and the ones the drawer shows
        assertTrue(choose((ListPreference) settings.findPreference("default_screen"), "songs"));
        // The list row's new value is read back through the app's own SettingsUtils accessor.
        assertEquals("songs", SettingsUtils.getDefaultScreen(context));
        Set<String> screens = new HashSet<String>(Arrays.asList("albums", "songs", "radio"));
        MultiSelectListPreference nav = settings.findPreference("configure_nav");
        // Only the change listener is called here, so the read-back below checks what the listener
        // itself stores.
        assertTrue(nav.callChangeListener(screens));
        assertEquals(screens, SettingsUtils.getEnabledScreens(context));

        // playback and display switches; gapless playback and lock player need full access
        TwoStatePreference shuffle = settings.findPreference("remember_shuffle");
        // A click flips the switch from whatever it started as, so the check compares against the
        // new state rather than a fixed value.
        shuffle.performClick();
        assertEquals(shuffle.isChecked(), SettingsUtils.getRememberShuffle(context));
        TwoStatePreference portraitLock = settings.findPreference("portrait_lock");
        portraitLock.performClick();
        assertTrue(SettingsUtils.getPortraitLock(context));
        // Each premium-only switch is clicked once; it must stay off and send the user to the
        // store.
        for (String premiumOnly : new String[] {"gapless_playback", "lock_player"}) {
            TwoStatePreference pref = settings.findPreference(premiumOnly);
            pref.performClick();
            assertFalse(premiumOnly, pref.isChecked());
            assertStoreOpened();
        }
        // Read back after both clicks: neither premium option was stored as on.
        assertFalse(SettingsUtils.getGaplessPlayback(context));
        assertFalse(SettingsUtils.getLockPlayer(context));

        // data use: cellular data asks first
        settings.findPreference("cellular_data").performClick();
        // Before the confirmation, the artwork setting behind the cellular-data row is still off.
        assertFalse(SettingsUtils.getDownloadArtwork(context));
        confirm("CellularDataDialog");
        assertTrue(SettingsUtils.getDownloadArtwork(context));
        // After the confirmation, the row also shows as checked.
        assertTrue(((TwoStatePreference) settings.findPreference("cellular_data")).isChecked());

        // AllPlay: the switch registers the AllPlay route provider with the router
        settings.findPreference("allplay_support").performClick();
        assertTrue(SettingsUtils.isAllPlaySupported(context));
        boolean registered = false;
        // Scans every provider the router knows for one whose instance is an AllPlayManager.
        for (MediaRouter.ProviderInfo provider : MediaRouter.getInstance(context).getProviders()) {
            registered |= provider.getProviderInstance() instanceof AllPlayManager;
        }
        assertTrue("AllPlay provider registered", registered);

        // send logs: two prompts, then the app's log files go to the mail intent
        File logs = new File(FileUtils.getStorageDir(context), "logs");
        // Uses the existing logs folder or creates it, and fails if neither works.
        assertTrue(logs.isDirectory() || logs.mkdirs());
        // Writes one log file so the mail intent has something to attach.
        try (FileWriter log = new FileWriter(new File(logs, "app.log"))) {
            log.write("player log\n");
        }
        settings.findPreference("send_logs").performClick();
        // After the first prompt is confirmed, the second asks for a description, which is typed
        // into its input field.
        confirm("SendLogsDialog");
        ((EditText) dialog("SendLogsPromptDialog").findViewById(R.id.input)).setText("Playback stops after a minute");
        confirm("SendLogsPromptDialog");
        Intent send = sentLogs();
        // The attachments go out in one ACTION_SEND_MULTIPLE intent, with the typed text as
        // EXTRA_TEXT.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("Playback stops after a minute", send.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).isEmpty());

        // about
        settings.findPreference("about").performClick();
        assertNotNull(dialog("AboutDialog"));

        // theme: light and dark are free, the others need full access; a change recreates the screen
        ListPreference theme = settings.findPreference("app_theme");
        // The listener refuses "red", so nothing is written and the store opens.
        assertFalse(choose(theme, "red"));
        assertStoreOpened();
        // The theme is still light, so the refused choice changed nothing.
        assertEquals("light", SettingsUtils.getAppTheme(context));
        assertTrue(choose(theme, "dark"));
        assertEquals("dark", SettingsUtils.getAppTheme(context));
        assertEquals(Integer.valueOf(2131820996), SettingsUtils.getAppThemeResId(context));
        // Takes the activity through its teardown so it does not linger into the next test.
        controller.pause().stop().destroy();
    }

    /** A phone with a second storage volume (a memory card): Robolectric's context lists one. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class TwoVolumes extends com.valreVel.PhoneHost.Binding {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The second entry copies the first path with "external-files" replaced by "sdcard1".
            // If the path has no "external-files" part, both entries are the same.
            File first = getExternalFilesDir(type);
            return new File[] {first, new File(first.getPath().replace("external-files", "sdcard1"))};
        }
    }

    /** From the launcher's screen to Settings (a second storage volume, a hidden folder, a user without TwistPass). */
    @Test
    @Config(shadows = TwoVolumes.class)
    public void fromTheLauncherTheRowsOpenTheirChoicesAndTheActionsFlipNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // One hidden folder, so the hidden-folders dialog below lists one entry.
        MediaLookup.setBannedFolders(context, new String[] {"/storage/emulated/0/Ringtones"});
        AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        Activity home = AppStartTest.start("settings");
        ((NavigationView) home.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Runs main-looper tasks due within the next 300 ms, so the drawer's start of Settings is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The settings screen is built from the intent the home screen recorded.
        controller = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat settings = fragment();
        // Without TwistPass the report row is absent.
        assertNull("no cloud sync report without TwistPass", settings.findPreference("twistpass_report"));

        // storage and hidden folders open their choices
        for (String key : new String[] {"storage_volume", "banned_folders"}) {
            settings.findPreference(key).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // PreferenceFragmentCompat shows a preference's dialog under this fixed tag.
            PreferenceDialogFragmentCompat shown = (PreferenceDialogFragmentCompat) controller.get().getSupportFragmentManager()
                    .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
            assertEquals(key, shown.getPreference().getKey());
            // The storage list has 2 entries, from the two volumes TwoVolumes reports. The
            // hidden-folders list has 1, from the folder set above.
            assertEquals(key, "storage_volume".equals(key) ? 2 : 1, ((AlertDialog) shown.getDialog()).getListView().getCount());
            // Dismissed and idled so the next key's dialog is the only one under the shared tag.
            shown.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }

        // rating opens the store page; neither action stores a value
        settings.findPreference("rating").performClick();
        // The rating row starts an intent whose data ends in the store details path for this app's
        // package.
        assertTrue(nextScreen().getData().toString().endsWith("details?id=" + context.getPackageName()));
        settings.findPreference("extract_artwork").performClick();
        for (String key : new String[] {"rating", "extract_artwork"}) {
            // Neither action row may leave a value under its key in the shared preferences.
            assertFalse(key, settings.getPreferenceManager().getSharedPreferences().contains(key));
        }

        // unpaid, the grid columns dialog's button opens the store
        settings.findPreference("grid_columns").performClick();
        android.widget.Button toStore = dialog("GridColumnsDialog").getButton(DialogInterface.BUTTON_POSITIVE);
        // For an unpaid user, the positive button is labelled to open the store.
        assertEquals("Open the store", toStore.getText().toString());
        toStore.performClick();
        assertStoreOpened();
        controller.pause().stop().destroy();
        // AppPrefs.cache is a static field, so it is cleared to keep this test's values from
        // reaching later tests.
        AppPrefs.cache.clear();
    }

    /** Issue 27.3: from the launcher, Settings -> Send logs -> a text -> Send shares the copies of the databases. */
    @Test
    public void fromTheLauncherSendLogsSharesTheDatabaseCopies() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Grants external-storage write permission before the send-logs flow runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        Activity home = AppStartTest.start("send-logs");
        ((NavigationView) home.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        controller = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        fragment().findPreference("send_logs").performClick();
        confirm("SendLogsDialog");
        ((EditText) dialog("SendLogsPromptDialog").findViewById(R.id.input)).setText("The library lost its albums");
        confirm("SendLogsPromptDialog");
        // The expected attachment is a copy of MediaDatabase.sqlite, shared through the app's own
        // provider authority under external_cache.
        Uri copy = Uri.parse("content://" + context.getPackageName() + ".provider/external_cache/MediaDatabase.sqlite");
        assertTrue(sentLogs().getParcelableArrayListExtra(Intent.EXTRA_STREAM).contains(copy));
        // 15 bytes is the length of "SQLite format 3", the text every SQLite database file begins
        // with.
        byte[] header = new byte[15];
        try (java.io.InputStream shared = context.getContentResolver().openInputStream(copy)) {
            // Reads the shared copy through the content resolver; a shorter read gives a shorter
            // string and the check fails.
            assertEquals("SQLite format 3", new String(header, 0, shared.read(header)));
        }
        controller.pause().stop().destroy();
    }

    /** Hidden folders: a folder ticked in the list shows again, the others stay hidden. */
    @Test
    public void aTickedHiddenFolderShowsAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Two hidden folders, Alarms first and Ringtones second.
        MediaLookup.setBannedFolders(context, new String[] {"/storage/emulated/0/Alarms", "/storage/emulated/0/Ringtones"});
        controller = Robolectric.buildActivity(SettingsActivity.class, new Intent(context, SettingsActivity.class)).setup();
        fragment().findPreference("banned_folders").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = (AlertDialog) ((DialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
        // Position 1 is the Ringtones entry; ticking it shows that folder again.
        shown.getListView().performItemClick(null, 1, 1); // Ringtones
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the unticked Alarms stays hidden.
        assertArrayEquals(new String[] {"/storage/emulated/0/Alarms"}, MediaLookup.getBannedFolders(context));
        controller.pause().stop().destroy();
    }
}
