package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import unnamed.AppPrefs;
import unnamed.PremiumUtils;

/** Audit of small faults in the screens' look, checked from the launcher as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class UiAuditTest {
    /** The store opened from the drawer: the pass's buy button shows its word, and a tap on it ends unpaid. */
    @Test
    public void storeBuyButtonShowsAndItsTapEndsUnpaid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent next = fromTheDrawer(null, R.id.nav_store);
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
        Activity store = Robolectric.buildActivity(StoreActivity.class, next).setup().get();
        Button buy = visibleBuyButton(store);
        assertEquals("Buy", buy.getText().toString()); // the subscription's row (the pass) offers it
        assertTrue(buy.getHeight() > 0);

        buy.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        boolean flowEndedUnpaid = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BaseActivity")) {
            flowEndedUnpaid |= item.msg.equals("billing flow error 3");
        }
        assertTrue(flowEndedUnpaid);
        assertFalse(PremiumUtils.hasPremiumAccess(context));
        assertFalse(store.isFinishing());
    }

    /** Settings' Scan a folder when no document picker answers: the folder chooser's Cancel and Confirm show their words. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void folderChoosersButtonsShowTheirWords() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, fromTheDrawer(null, R.id.nav_settings)).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no document picker answers
        ((androidx.preference.PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("SettingsFragment"))
                .findPreference("scan_folder").performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(DirectoryChooserActivity.class.getName(), next.getComponent().getClassName());
        Activity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, next).setup().get();
        LibraryScreensTest.settle();
        AppStartTest.show(chooser, new java.io.File("target/folder-chooser.png"));
        Button cancel = chooser.findViewById(net.rdrei.android.dirchooser.R.id.btnCancel);
        Button confirm = chooser.findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm);
        assertEquals("Cancel Confirm", cancel.getText() + " " + confirm.getText());
        assertReadable(chooser.getWindow().getDecorView(), cancel, confirm);
    }

    /** The launcher's first run on a short screen: each onboarding page is held to the pager's height, so it scrolls (the pages were measured unbounded, taller than the pager). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onboardingPagesAreHeldToThePager() throws Exception {
        AppPrefs.cache.clear(); // a fresh install
        Activity onboarding = AppStartTest.start("ui-audit-first");
        assertEquals(FirstLaunchActivity.class, onboarding.getClass());
        assertReadable(onboarding.getWindow().getDecorView(), onboarding.findViewById(R.id.first_launch_trial_label), onboarding.findViewById(R.id.first_launch_skip_button));
        View root = onboarding.getWindow().getDecorView();
        for (int pass = 0; pass < 2; pass++) { // a screen 400 px high, shorter than a page's content
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 400);
        }
        int pager = onboarding.findViewById(R.id.first_launch_scroll_view).getHeight();
        assertEquals(pager, onboarding.findViewById(R.id.first_launch_background).getHeight());
        assertEquals(pager, onboarding.findViewById(R.id.first_launch_second_background).getHeight());
    }

    /** Settings' Grid columns, from the drawer: the two pickers are told apart by their labels, Landscape then Portrait. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gridColumnsPickersHaveTheirLabels() throws Exception {
        ViewGroup pickers = (ViewGroup) gridColumnsDialog(null).findViewById(R.id.grid_columns_landscape).getParent();
        TextView landscape = (TextView) pickers.getChildAt(pickers.indexOfChild(pickers.findViewById(R.id.grid_columns_landscape)) - 1);
        TextView portrait = (TextView) pickers.getChildAt(pickers.indexOfChild(pickers.findViewById(R.id.grid_columns_portrait)) - 1);
        assertEquals("Landscape Portrait", landscape.getText() + " " + portrait.getText());
        assertReadable(pickers.getRootView(), landscape, portrait);
    }

    /** The rate prompt on the launcher's screen, Send feedback: the contact form's hints read on the form (it lay on the primary colour). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void contactFormReadsOnItsBackground() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppPrefs.putLong(context, "LastUpgradeTime", System.currentTimeMillis() - 2 * android.text.format.DateUtils.DAY_IN_MILLIS);
        AppPrefs.putBoolean(context, "CloudPlaylistsPrompted", true);
        androidx.fragment.app.FragmentActivity home = (androidx.fragment.app.FragmentActivity) home(null);
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("RateAppDialog")).getDialog().findViewById(R.id.button2).performClick();
        LibraryScreensTest.settle();
        Activity contact = Robolectric.buildActivity(ContactActivity.class, AppStartTest.nextScreen(home)).setup().get();
        LibraryScreensTest.settle();
        ViewGroup form = contact.findViewById(com.zendesk.sdk.R.id.contact_form);
        EditText message = (EditText) ((ViewGroup) form.getChildAt(0)).getChildAt(1);
        int hint = message.getCurrentHintTextColor();
        message.setTextColor(hint); // the hint's colour, on a shown text
        message.setText("Playback stops");
        assertReadable(contact.getWindow().getDecorView(), message);
    }

    /** A video opened from another app: the controls show under the picture, the play button shows its mark, the bar spans the 0 to 1000 the code writes. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void videoPlayersControlsShowWithTheCodesRange() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        java.io.File clip = new java.io.File(context.getFilesDir(), "clip.wav");
        MediaLibraryScanTest.writeWav(clip, 8000, 5);
        Activity video = Robolectric.buildActivity(VideoPlayerActivity.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(android.net.Uri.fromFile(clip), "video/*").setClass(context, VideoPlayerActivity.class)).setup().get();
        LibraryScreensTest.settle();
        AppStartTest.show(video, new java.io.File("target/video-player.png"));
        View controls = video.findViewById(R.id.controls);
        int[] at = new int[2];
        controls.getLocationInWindow(at);
        assertTrue(controls.getHeight() > 0 && at[1] + controls.getHeight() <= 1920);
        ImageView play = video.findViewById(R.id.play_pause_button);
        assertTrue(play.isShown() && play.getWidth() > 0 && play.getDrawable() != null);
        assertEquals(1000, ((SeekBar) video.findViewById(android.R.id.progress)).getMax());
    }

    /** The small widgets as the home screen shows them at their least width, 250 dp (art 54 dp): the playing title reads on each one's own background, light or dark (they had none), 48 dp or wider, and every button lies inside. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void smallWidgetsTitlesReadOnTheirBackgrounds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        java.io.File track = new java.io.File(context.getFilesDir(), "track.wav");
        MediaLibraryScanTest.writeWav(track, 8000, 30);
        org.robolectric.android.controller.ServiceController<AudioPlayerService> player = Robolectric.buildService(AudioPlayerService.class).create();
        player.get().setPlayQueue(ArrayPlayQueue.fromCollection(java.util.Collections.singletonList(android.net.Uri.fromFile(track).toString()), FileMediaDomain.class), true);
        android.appwidget.AppWidgetManager widgets = android.appwidget.AppWidgetManager.getInstance(context);
        Class<?>[] providers = {SmallWidgetProvider.class, SmallDarkWidgetProvider.class};
        int[] layouts = {R.layout.widget_small_light, R.layout.widget_small_dark};
        for (int i = 0; i < 2; i++) {
            @SuppressWarnings("unchecked")
            int id = shadowOf(widgets).createWidget((Class<? extends android.appwidget.AppWidgetProvider>) providers[i], layouts[i]);
            android.os.Bundle size = new android.os.Bundle(); // as the host reports it
            size.putInt(android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
            size.putInt(android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 54);
            widgets.updateAppWidgetOptions(id, size);
            ((android.appwidget.AppWidgetProvider) providers[i].newInstance()).onReceive(context, new Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(new android.content.ComponentName(context, providers[i])).putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
            assertTrue(com.valreVel.providers.MediaTestSupport.waitFor(() -> { LibraryScreensTest.settle();
                return ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.title)).getText().toString().startsWith("track"); }, 20000));
            View widget = shadowOf(widgets).getViewFor(id);
            Activity home = Robolectric.buildActivity(Activity.class).setup().get(); // the home screen that hosts it, on a grey wallpaper
            home.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.GRAY));
            float dp = context.getResources().getDisplayMetrics().density;
            home.setContentView(widget, new ViewGroup.LayoutParams((int) (250 * dp), (int) (54 * dp)));
            assertReadable(home.getWindow().getDecorView(), widget.findViewById(R.id.title));
            assertTrue(widget.findViewById(R.id.title).getWidth() >= 48 * dp);
            for (int button : new int[] {R.id.artwork, R.id.play_pause, R.id.repeat, R.id.previous, R.id.next, R.id.shuffle}) {
                assertTrue(widget.findViewById(button).getRight() <= widget.getWidth());
            }
        }
        player.destroy();
    }

    /** Albums from the drawer: the list's play button, drawn as the screen shows it, has a white circle as its mark, as its name says (it was a grey square, then black). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumsPlayButtonIsAWhiteCircle() throws Exception {
        Activity albums = Robolectric.buildActivity(AlbumsActivity.class, fromTheDrawer(null, R.id.nav_albums)).setup().get();
        LibraryScreensTest.settle();
        View button = albums.findViewById(R.id.fab);
        Bitmap shot = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(shot));
        int x = button.getWidth() / 2, y = button.getHeight() / 2, corner = (int) (11 * albums.getResources().getDisplayMetrics().density);
        assertEquals(android.graphics.Color.WHITE, shot.getPixel(x, y));
        assertTrue(shot.getPixel(x - corner, y - corner) != android.graphics.Color.WHITE); // the mark's 24 dp box's corner shows the fill
    }

    /** The dark theme picked in Settings: a dialog's text buttons read on the dark dialog (they took the dark primary colour). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void darkThemesDialogButtonsRead() throws Exception {
        androidx.appcompat.app.AlertDialog dialog = gridColumnsDialog("dark");
        assertReadable(dialog.getWindow().getDecorView(), dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE), dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
    }

    /** The black theme picked in Settings: the store's Buy button, filled with the theme's primary colour, shows its word (it was black on black). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void blackThemesFilledButtonsShowTheirWords() throws Exception {
        Activity store = Robolectric.buildActivity(StoreActivity.class, fromTheDrawer("black", R.id.nav_store)).setup().get();
        assertReadable(store.getWindow().getDecorView(), visibleBuyButton(store));
    }

    /** The dark theme picked in Settings, then the launcher's drawer: the screen's own (checked) entry reads on the dark drawer. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void darkThemesDrawerShowsTheCheckedEntry() throws Exception {
        Activity home = home("dark");
        ((androidx.drawerlayout.widget.DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.START, false);
        LibraryScreensTest.settle();
        NavigationView drawer = home.findViewById(R.id.navigation_drawer);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        drawer.findViewsWithText(found, "Albums", View.FIND_VIEWS_WITH_TEXT);
        TextView albums = (TextView) found.get(0);
        assertTrue(((android.widget.Checkable) albums).isChecked());
        assertReadable(drawer, albums);
    }

    /** A returning user's app started from the launcher (in {@code theme}, or the default when null), then a drawer item: the screen it starts. */
    private static Intent fromTheDrawer(String theme, int item) throws Exception {
        Activity home = home(theme);
        ((NavigationView) home.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(item, 0);
        LibraryScreensTest.settle();
        return AppStartTest.nextScreen(home);
    }

    /** The launcher's screen past onboarding and the drawer's first showing, in the theme picked (null: the default). */
    private static Activity home(String theme) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        AppPrefs.putBoolean(context, "DrawerDisplayed", true);
        if (theme != null) unnamed.SettingsUtils.setAppTheme(context, theme);
        return AppStartTest.start(theme == null ? "ui-audit" : "ui-audit-" + theme);
    }

    /** Settings from the drawer, then its Grid columns row: the dialog shown. */
    private static androidx.appcompat.app.AlertDialog gridColumnsDialog(String theme) throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, fromTheDrawer(theme, R.id.nav_settings)).setup().get();
        ((androidx.preference.PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("SettingsFragment"))
                .findPreference("grid_columns").performClick();
        LibraryScreensTest.settle();
        return (androidx.appcompat.app.AlertDialog) ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("GridColumnsDialog")).getDialog();
    }

    /** The store's rows once listed: the Buy button that shows (the pass's row offers it). */
    private static Button visibleBuyButton(Activity store) {
        RecyclerView list = null;
        for (int i = 0; i < 100 && (list == null || list.getChildCount() < 2); i++) {
            LibraryScreensTest.settle();
            list = LibraryScreensTest.list(store);
        }
        Button buy = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View button = list.getChildAt(i).findViewById(R.id.buy_button);
            if (button.getVisibility() == View.VISIBLE) buy = (Button) button;
        }
        return buy;
    }

    /** Draws {@code root}: each text shows and contrasts (3:1) with the pixel at its right end (its background). */
    public static void assertReadable(View root, TextView... texts) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        int[] origin = new int[2], at = new int[2];
        root.getLocationInWindow(origin);
        for (TextView text : texts) {
            text.getLocationInWindow(at);
            int background = shot.getPixel(at[0] - origin[0] + text.getWidth() - 3, at[1] - origin[1] + text.getHeight() / 2);
            assertTrue("'" + text.getText() + "' shows", text.isShown() && text.getText().length() > 0);
            assertTrue("'" + text.getText() + "' reads on its background", ColorUtils.calculateContrast(text.getCurrentTextColor(), background) >= 3);
        }
    }
}
