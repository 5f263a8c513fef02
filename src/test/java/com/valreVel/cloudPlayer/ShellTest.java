package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.drawerlayout.widget.DrawerLayout;


import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;
import com.valreVel.providers.MediaTestSupport;
import com.valreVel.storage.OneDriveActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Base64;
import java.util.Collections;

import standin.GoogleDriveStandIn;
import standin.OneDriveStandIn;

import unnamed.AppPrefs;
import unnamed.PremiumUtils;
import unnamed.SettingsUtils;

/** The app's shell: onboarding (A2), the drawer (A3), theme and portrait lock (A4), and the start's rules. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppPrefs.cache.clear(); // a fresh install: the preferences are new for each test, their cache too
    }

    private static Intent nextScreen(Activity activity) {
        Intent next;
        do next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() == null);
        return next;
    }

    private Activity launch() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // as on a device, a screen that finishes in onCreate goes no further (no start, no post-create)
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).create();
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        return controller.get();
    }

    /** A2: skipping onboarding opens the default screen and onboarding does not come back. */
    @Test
    public void onboardingSkipOpensTheDefaultScreen() {
        Activity home = launch();
        assertEquals(FirstLaunchActivity.class.getName(), nextScreen(home).getComponent().getClassName());
        FirstLaunchActivity onboarding = Robolectric.buildActivity(FirstLaunchActivity.class).setup().get();
        onboarding.findViewById(R.id.first_launch_skip_button).performClick();
        assertTrue(onboarding.isFinishing());
        assertEquals(HomeActivity.class.getName(), nextScreen(onboarding).getComponent().getClassName());
        assertFalse(FirstLaunchActivity.Companion.isFirstLaunch(context));
        Activity again = launch();
        assertFalse(again.isFinishing());
    }

    /** A2: the first page's white texts stand on art that keeps them readable (a contrast of 3 or more under every one of them). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onboardingTextsAreReadableOnTheirArt() {
        FirstLaunchActivity onboarding = Robolectric.buildActivity(FirstLaunchActivity.class).setup().get();
        View page = onboarding.findViewById(R.id.first_launch_background);
        Bitmap art = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.getBackground().setBounds(0, 0, art.getWidth(), art.getHeight());
        page.getBackground().draw(new Canvas(art));
        for (int id : new int[] {R.id.text_trial_title, R.id.first_launch_message, R.id.first_launch_trial_label}) {
            TextView text = onboarding.findViewById(id);
            assertEquals(Color.WHITE, text.getCurrentTextColor());
            Rect under = new Rect();
            page.getGlobalVisibleRect(under);
            Rect at = new Rect();
            assertTrue(text.getGlobalVisibleRect(at));
            at.offset(-under.left, -under.top);
            // the clouds drift sideways across the page: every point of the text's rows comes under it
            for (int y = at.top; y < at.bottom; y++) {
                for (int x = 0; x < art.getWidth(); x++) {
                    double contrast = 1.05 / (ColorUtils.calculateLuminance(art.getPixel(x, y)) + 0.05);
                    assertTrue(text.getText() + " at " + x + "," + y + ": " + contrast, contrast >= 3);
                }
            }
        }
    }

    /** A2: sign-in goes to the sign-in screen, offering the trial outside the promo region. */
    @Test
    public void onboardingSignInOpensSignInWithTrial() {
        FirstLaunchActivity onboarding = Robolectric.buildActivity(FirstLaunchActivity.class).setup().get();
        onboarding.findViewById(R.id.first_launch_signin_button).performClick();
        Intent next = nextScreen(onboarding);
        assertEquals(GoogleSignInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("Trial", false));
        assertFalse(onboarding.isFinishing());
    }

    /** A2: a sign-in that answers "upgrade" (code 4) ends onboarding in the store. */
    @Test
    public void onboardingSignInUpgradeOpensTheStore() {
        FirstLaunchActivity onboarding = Robolectric.buildActivity(FirstLaunchActivity.class).setup().get();
        onboarding.findViewById(R.id.first_launch_signin_button).performClick();
        Intent signIn = nextScreen(onboarding);
        shadowOf(onboarding).receiveResult(signIn, 4, new Intent().putExtra("Upgrade", true));
        Intent next = nextScreen(onboarding);
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(onboarding.isFinishing());
        assertFalse(FirstLaunchActivity.Companion.isFirstLaunch(context));
    }

    /** A2: the cloud page comes only with premium (unpaid: page one stays); paid, Google Drive and OneDrive link and scan their music. */
    @Test
    public void onboardingLinksACloudOnlyWithPremium() throws Exception {
        GoogleDriveStandIn drive = new GoogleDriveStandIn();
        OneDriveStandIn oneDrive = new OneDriveStandIn();
        System.setProperty("googledrive.url", drive.apiUrl());
        System.setProperty("onedrive.url", oneDrive.url());
        try {
            MediaTestSupport.installProvider();
            SettingsUtils.setDownloadArtwork(context, true); // the scan a link starts may use mobile data
            byte[] wav = Base64.getDecoder().decode("UklGRiQAAABXQVZFZm10IBAAAAABAAEAQB8AAIA+AAACABAAZGF0YQAAAAA=");
            drive.addFile("a1", "one.wav", "audio/wav", "root", wav);
            oneDrive.addAudio("o1", "two.wav", "root", wav, null, null, null);
            shadowOf(AccountManager.get(context)).addAccount(new Account("listener@example.com", "com.google"));

            int[] buttons = {R.id.first_launch_signin_google_button, R.id.first_launch_storage_button};
            for (int i = -1; i < buttons.length; i++) { // unpaid, then paid for each cloud the page offers
                FirstLaunchActivity onboarding = Robolectric.buildActivity(FirstLaunchActivity.class).setup().get();
                shadowOf(Looper.getMainLooper()).idle(); // the billing stand-in answers: unpaid
                if (i >= 0) PremiumUtils.savePurchases(context, Collections.singletonList(
                        new Purchase("{\"productId\":\"" + PremiumUtils.DEFAULT_SKU + "\",\"purchaseTime\":1}", "sig")));
                onboarding.findViewById(R.id.first_launch_signin_button).performClick();
                shadowOf(onboarding).receiveResult(nextScreen(onboarding), 2, null); // sign-in failed: no trial
                // the cloud page comes up (its background animates) only with premium
                assertEquals(i >= 0, ((Animatable) onboarding.findViewById(R.id.first_launch_second_background).getBackground()).isRunning());
                assertFalse(onboarding.isFinishing());
                if (i < 0) continue;
                onboarding.findViewById(buttons[i]).performClick();
                ShadowActivity.IntentForResult link = shadowOf(onboarding).getNextStartedActivityForResult();
                Intent result = null;
                if (link.requestCode == 4000) { // account picker
                    result = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "listener@example.com");
                } else { // OneDrive's sign-in page redirects back with a code
                    OneDriveActivity signIn = Robolectric.buildActivity(OneDriveActivity.class, link.intent).setup().get();
                    WebView page = (WebView) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
                    shadowOf(page).getWebViewClient().onPageFinished(page, "https://login.microsoftonline.com/common/oauth2/nativeclient?code=" + oneDrive.authCode);
                    assertTrue(MediaTestSupport.waitFor(signIn::isFinishing, 20000));
                }
                shadowOf(onboarding).receiveResult(link.intent, Activity.RESULT_OK, result);
                assertTrue(MediaTestSupport.waitFor(onboarding::isFinishing, 20000));
                assertEquals(HomeActivity.class.getName(), nextScreen(onboarding).getComponent().getClassName());
                int tracks = i + 1; // the linked cloud's track is scanned into the library
                assertTrue(MediaTestSupport.waitFor(() -> MediaTestSupport.count(context.getContentResolver(), MediaTestSupport.uri("media"), null) == tracks, 20000));
                assertTrue(i == 0 ? SettingsUtils.isGoogleDriveLinked(context) : SettingsUtils.isOneDriveLinked(context));
                SettingsUtils.unlinkGoogleDrive(context); // a linked cloud would skip the page next time
            }
        } finally {
            System.clearProperty("googledrive.url");
            System.clearProperty("onedrive.url");
            drive.stop();
            oneDrive.stop();
        }
    }

    /** A3: choosing a section in the drawer starts that section's screen and closes this one. */
    @Test
    public void drawerSectionStartsItsScreen() {
        launch(); // first run: onboarding
        Activity albums = launch();
        NavigationView drawer = albums.findViewById(R.id.navigation_drawer);
        assertTrue(drawer.getMenu().findItem(R.id.nav_albums).isChecked());
        drawer.getMenu().performIdentifierAction(R.id.nav_songs, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(SongsActivity.class.getName(), nextScreen(albums).getComponent().getClassName());
        assertTrue(albums.isFinishing());
    }

    /** A3: the drawer opens by itself on the first visit only; back with the drawer open keeps the screen. */
    @Test
    public void drawerOpensOnceAndBackStaysOnScreen() {
        launch(); // first run: onboarding
        Activity albums = launch();
        DrawerLayout drawerLayout = albums.findViewById(R.id.drawer_layout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(drawerLayout.isDrawerOpen(Gravity.START));
        albums.onBackPressed(); // goes to the drawer (its slide does not run here), not to leaving the screen
        assertFalse(albums.isFinishing());
        Activity later = launch();
        DrawerLayout laterDrawer = later.findViewById(R.id.drawer_layout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(laterDrawer.isDrawerOpen(Gravity.START));
    }

    /** A3/G3: the drawer's header signs in (the trial starts) and then shows the account; its menu signs out. */
    @Test
    public void drawerHeaderShowsTheSignedInAccountAndSignsOut() {
        launch(); // first run: onboarding
        Activity albums = launch();
        View header = ((NavigationView) albums.findViewById(R.id.navigation_drawer)).getHeaderView(0);
        assertEquals(View.VISIBLE, header.findViewById(R.id.signInLayout).getVisibility());

        header.findViewById(R.id.profile_button).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(albums).getNextStartedActivityForResult();
        assertEquals(GoogleSignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        shadowOf(AccountManager.get(context)).addAccount(new Account("listener@example.com", "com.google"));
        GoogleSignInActivity signInScreen = Robolectric.buildActivity(GoogleSignInActivity.class, signIn.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult chooser = shadowOf(signInScreen).getNextStartedActivityForResult(); // the account chooser
        shadowOf(signInScreen).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "listener@example.com"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(signInScreen.isFinishing());
        shadowOf(albums).receiveResult(signIn.intent, shadowOf(signInScreen).getResultCode(), shadowOf(signInScreen).getResultIntent());
        assertEquals(View.GONE, header.findViewById(R.id.signInLayout).getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id.signedInLayout).getVisibility());
        assertEquals("listener", ((TextView) header.findViewById(R.id.userNameText)).getText().toString());

        // the account menu holds what it handles: sign out
        header.findViewById(R.id.more_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(1, menu.getMenu().size());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        ShadowActivity.IntentForResult signOut = shadowOf(albums).getNextStartedActivityForResult();
        assertEquals(GoogleSignOutActivity.class.getName(), signOut.intent.getComponent().getClassName());
        GoogleSignOutActivity signOutScreen = Robolectric.buildActivity(GoogleSignOutActivity.class, signOut.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(albums).receiveResult(signOut.intent, shadowOf(signOutScreen).getResultCode(), null);
        assertEquals(View.VISIBLE, header.findViewById(R.id.signInLayout).getVisibility());
    }

    /** A3: the drawer header's sign-in takes a finger (it was as tall as its one line of text). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawerHeaderSignInTakesAFinger() {
        launch(); // first run: onboarding
        Activity albums = launch();
        View root = albums.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        View signIn = ((NavigationView) albums.findViewById(R.id.navigation_drawer)).getHeaderView(0).findViewById(R.id.profile_button);
        assertTrue(signIn.isShown() && signIn.getHeight() >= 48 * context.getResources().getDisplayMetrics().density);
    }

    /** A4: the theme and the portrait lock chosen in the settings apply to the screens. */
    @Test
    public void themeAndPortraitLockFromSettings() {
        launch(); // first run: onboarding
        SettingsUtils.setAppTheme(context, "dark");
        SettingsUtils.setPortraitLock(context, true);
        Activity albums = launch();
        assertEquals(R.style.AppTheme_Dark, (int) ReflectionHelpers.callInstanceMethod(albums, "getThemeResId"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, albums.getRequestedOrientation());
    }

    /** Rule: a saved default screen other than albums opens from the launcher once onboarding is done. */
    @Test
    public void savedDefaultScreenOpensFromTheLauncher() {
        launch(); // first run: onboarding
        SettingsUtils.setDefaultScreen(context, "artists");
        Activity home = launch();
        assertTrue(home.isFinishing());
        assertEquals(ArtistsActivity.class.getName(), nextScreen(home).getComponent().getClassName());
    }
}
