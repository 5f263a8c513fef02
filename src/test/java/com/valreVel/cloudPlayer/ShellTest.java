package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import androidx.media.MediaBrowserServiceCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import unnamed.AppPrefs;
import unnamed.SettingsUtils;

/** The app's shell: onboarding (A2), the drawer (A3), theme and portrait lock (A4), and the start's rules. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppPrefs.cache.clear(); // a fresh install: the preferences are new for each test, their cache too
        // what the system hands the screens' media browser when it binds to the player service
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)
                .setComponent(new ComponentName(context, AudioPlayerService.class));
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class, bind).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, bind.getComponent(), service.onBind(bind));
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
