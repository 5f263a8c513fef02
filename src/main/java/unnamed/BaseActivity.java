/*
 * Serves as the shared base for the app's activities, covering theming, toolbar setup, message
 * posting, in-app billing, sign-in and the ad consent form. onCreate applies any theme override,
 * status bar styling, the layout and the toolbar, and onResume re-checks the theme, the portrait
 * lock and purchases. postMessage wraps a weak reference to the activity with its payload and
 * sends it either to the main-thread uiHandler or to one static background thread; a shared
 * callback unwraps it and calls the overridable handleBaseMessage. Billing work goes through
 * runBillingRequest, which runs a request at once when the client is connected, or stores it and
 * connects first. Purchases from the purchase flow, from a broadcast receiver or from queries all
 * end in handlePurchases, which verifies, stores and reacts to them.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.AuthUI;
import androidx.core.graphics.drawable.DrawableCompat;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingClient;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.ArtworkService;
import com.valreVel.cloudPlayer.PodcastsActivity;
import com.valreVel.cloudPlayer.RadioActivity;
import com.valreVel.sync.SyncService;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.zendesk.sdk.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity
{
    /**
     * Resolved once, when the class loads: 0 below API 21 and 250 on API 21 and up.
     */
    protected static final int animationDuration = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                                                   0 : 250;

    /**
     * Shared by uiHandler and backgroundHandler. Messages carry only a weak reference to the
     * activity, so a queued message does not keep a destroyed activity in memory.
     */
    private static Handler.Callback messageCallback = new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            WeakReference<BaseActivity> ref;

            // the receiver can be either the WeakRef, or a Pair of [ref,extra-obj]
            if(msg.obj instanceof Pair) {
                //noinspection unchecked
                Pair<WeakReference<BaseActivity>,Object> refAndObj =
                        (Pair<WeakReference<BaseActivity>,Object>) msg.obj;

                // Replaces msg.obj with the extra object, so handleBaseMessage sees only the
                // payload and never the wrapper.
                ref = refAndObj.first;
                msg.obj = refAndObj.second;
            }
            else {
                //noinspection unchecked
                ref = (WeakReference<BaseActivity>) msg.obj;
                // Bare WeakReference messages, such as the one from requestPopBackStack, carry no
                // payload, so obj is cleared rather than left holding the reference.
                msg.obj = null;
            }

            // If the activity has already been collected, the message is dropped and logged.
            BaseActivity activity = ref.get();
            if(activity != null)
            {
                // Exceptions from a handler are caught and logged so they do not escape the
                // Looper, which matters most on the single background thread shared by every
                // activity.
                try {
                    //noinspection UnnecessaryLocalVariable
                    boolean handled = activity.handleBaseMessage(msg);
                    return handled;
                }
                catch(Exception e)
                {
                    Log.e("BaseActivity", "handleMessage error for what=" + msg.what, e);
                }
            }
            else
            {
                Log.e("BaseActivity", "handleMessage what=" + msg.what + " ref is null");
            }
            // Returning false lets the Handler fall back to its own handleMessage; these plain
            // Handlers do nothing there.
            return false;
        }
    };

    /**
     * Static, so one HandlerThread, created at class load, serves every instance for the life of
     * the process. Its messages run off the main thread, so code handling them must not touch
     * views.
     */
    protected static Handler backgroundHandler = new Handler(BaseActivity.createLooper(),
                                                             BaseActivity.messageCallback);

    /**
     * Cached in onCreate; the system UI flag helpers dereference it, so they must not be called
     * before onCreate.
     */
    private View decorView = null;
    protected View contentView = null;
    protected AppBarLayout appBarLayout = null;
    public Toolbar toolbar = null;
    protected CollapsingToolbarLayout collapsingToolbar = null;
    /**
     * Mirrors the last orientation applied in onResume. It starts false, so the first resume
     * applies the lock only when the setting is on.
     */
    private boolean orientationLocked = false;

    /**
     * Null until onPostCreate and again after disconnectBilling ends the connection;
     * runBillingRequest checks for this.
     */
    private BillingClient billingClient = null;
    /**
     * Pairs registerReceiver in onResume with unregisterReceiver in onPause, so the receiver is
     * never registered or unregistered twice.
     */
    private boolean receiverRegistered = false;
    /**
     * The first theme passed to setTheme, kept for the lifetime of this instance;
     * resolveThemeOverride compares it with a fixed theme id.
     */
    private Integer initialTheme = null;
    private int currentTheme = 0;
    /**
     * Lets onResume tell the first resume, where onPostCreate has just queried purchases, from a
     * return after a pause.
     */
    private boolean wasPaused = false;

    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
     * activity, which is the main thread.
     */
    public Handler uiHandler = new Handler(BaseActivity.messageCallback);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        final Context context = getApplicationContext();

        // The override has to be applied before super.onCreate and setContentView, so views are
        // inflated with the chosen theme.
        Integer overrideTheme = resolveThemeOverride(context);
        if(overrideTheme != null)
            setTheme(overrideTheme);

        super.onCreate(savedInstanceState);

        decorView = getWindow().getDecorView();

        // set status bar color, if layout style uses it
        final int layoutResId = getLayoutResId();
        // Only the default layout, the id getLayoutResId returns unless overridden, gets a status
        // bar painted with the theme's primary dark color.
        if(layoutResId == 2131492894)
            setStatusBarColor2(getPrimaryDarkColor());

        applyStatusBarStyle();

        setContentView(layoutResId);

        // Each of these may be null when a subclass layout lacks the view; setHeaderAlpha,
        // onPrepareOptionsMenu and the other helpers check for this where they need to.
        contentView = findViewById(R.id.contentView);
        appBarLayout = findViewById(R.id.appBarLayout);
        collapsingToolbar = findViewById(R.id.collapsingToolbar);

        // set up toolbar, if layout style uses it
        toolbar = findViewById(R.id.toolbar);
        if(toolbar != null)
        {
            float toolbarAlpha = getAppBarElevation();
            setHeaderAlpha(toolbarAlpha);

            // The toolbar becomes the support action bar with the up arrow shown. Its click is
            // routed to onHomeNavigation, so subclasses can change up behavior by overriding that
            // hook.
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onHomeNavigation();
                }
            });
        }

        // A title saved by onSaveInstanceState wins over the static one. When nothing was saved,
        // getTitleResId supplies it, and 0 leaves the default activity title.
        String title = null;
        if(savedInstanceState != null)
            title = savedInstanceState.getString("Title");

        if(title != null)
        {
            setTitle(title);
        }
        else
        {
            int resId = getTitleResId();
            if(resId != 0)
                setTitle(resId);
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        final Context appContext = getApplicationContext();
        try
        {
            // The client is built here, after onCreate, and a purchase query is requested at once;
            // runBillingRequest connects first because a new client is not ready yet.
            billingClient = BillingClient.newBuilder(appContext)
                                         .setListener(purchasesListener)
                                         .build();

            runBillingRequest(queryPurchasesRequest);
        }
        catch(Exception e)
        {
            // If building fails, billingClient stays null and later billing requests only log an
            // error.
            Log.e("BaseActivity", "error creating billing client", e);
        }
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // Activity.setTitle(int) calls this overload with the resolved text, so resource titles
        // are also passed through formatTitle; null is passed on unchanged.
        if(title != null)
            title = VersionUtils.formatTitle(this, title);

        super.setTitle(title);
    }

    protected void setHeaderAlpha(float alpha)
    {
        // With an app bar, the content view and the app bar fade together; with only a toolbar,
        // the toolbar alone fades; with neither, nothing changes.
        if(appBarLayout != null)
        {
            if(contentView != null)
                contentView.setAlpha(alpha);

            appBarLayout.setAlpha(alpha);
        }
        else if(toolbar != null)
        {
            toolbar.setAlpha(alpha);
        }
    }

    protected int getSystemUiFlags()
    {
        return decorView.getSystemUiVisibility();
    }

    protected void addSystemUiFlags(int flags)
    {
        int systemUiFlags = decorView.getSystemUiVisibility();
        // Example: flags 0 OR'd with SYSTEM_UI_FLAG_LIGHT_STATUS_BAR (0x2000) gives 0x2000 and is
        // applied; if 0x2000 is already set, the value is unchanged and no call is made.
        int newFlags = systemUiFlags | flags;
        if(newFlags != systemUiFlags)
            decorView.setSystemUiVisibility(newFlags);
    }

    protected void clearSystemUiFlags(int flags)
    {
        int systemUiFlags = decorView.getSystemUiVisibility();
        // Example: 0x2000 AND NOT 0x2000 gives 0 and is applied; clearing a flag that is not set
        // leaves the value equal and skips the call.
        int newFlags = systemUiFlags & ~flags;
        if(newFlags != systemUiFlags)
            decorView.setSystemUiVisibility(newFlags);
    }

    private Integer resolveThemeOverride(final Context context)
    {
        // Overrides are considered only when the first theme this activity set is that fixed theme
        // id; any other starting theme returns null.
        if(initialTheme != 2131820978)
            return null;

        Integer currentTheme = SettingsUtils.getAppThemeResId(context);
        // A setting equal to the theme already applied also yields null. Example: current theme A
        // with setting A gives null; setting B returns B, which onResume answers with a recreate
        // and onCreate then applies.
        if((currentTheme != null) && (this.currentTheme == currentTheme))
            currentTheme = null;

        return currentTheme;
    }

    @Override
    public void setTheme(int resId)
    {
        super.setTheme(resId);
        // The first id is recorded only once, while currentTheme follows every later call;
        // resolveThemeOverride reads both.
        if(initialTheme == null)
        {
            initialTheme = resId;
        }
        currentTheme = resId;
    }

    protected void onHomeNavigation()
    {
        // Default up behavior; subclasses override onHomeNavigation to navigate instead.
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The title is saved only while fragments are on the back stack; otherwise onCreate
        // rebuilds it from getTitleResId.
        if(!isBackStackEmpty())
        {
            CharSequence title = getTitle();
            if(title != null)
                savedInstanceState.putString("Title", title.toString());
        }
    }

    @Override
    public void onPause()
    {
        // The broadcast receiver is active only while resumed; it is registered again in onResume
        // if still needed.
        if(receiverRegistered)
        {
            unregisterReceiver(purchasesUpdatedReceiver);
            receiverRegistered = false;
        }
        // Marks the pause so the next onResume re-queries purchases.
        wasPaused = true;

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Copied and reset before any early return, so the flag describes only this resume.
        boolean wasPaused = this.wasPaused;
        this.wasPaused = false;

        final Context appContext = getApplicationContext();

        // check for a theme override when we resume a paused activity
        Integer overrideTheme = resolveThemeOverride(appContext);
        if(overrideTheme != null)
        {
            // The recreate goes through uiHandler, so it runs after onResume returns; the other
            // checks are skipped because the recreated instance repeats them.
            requestRecreate();
            return;
        }

        // check if the portrait lock setting has changed
        boolean portraitLock = SettingsUtils.getPortraitLock(appContext);
        // The requested orientation is changed only when the setting differs from what was last
        // applied; UNSPECIFIED hands the choice back to the system.
        if(portraitLock != orientationLocked)
        {
            orientationLocked = portraitLock;
            int orientation = portraitLock ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                                             ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

            setRequestedOrientation(orientation);
        }

        // check for any recent new purchases when we resume a paused activity
        if((billingClient != null) && !PremiumUtils.hasPremiumAccess(appContext))
        {
            if(!receiverRegistered)
            {
                // The Play Store sends it: exported (at target 34 Android 14 throws without the flag).
                IntentFilter purchasesFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    registerReceiver(purchasesUpdatedReceiver, purchasesFilter, RECEIVER_EXPORTED);
                else
                    registerReceiver(purchasesUpdatedReceiver, purchasesFilter);
                receiverRegistered = true;
            }

            // On the first resume onPostCreate has already queried, so the query is repeated only
            // after a pause.
            if(wasPaused)
                runBillingRequest(queryPurchasesRequest);
        }
    }

    @Override
    public void onDestroy()
    {
        // If the client is still connecting, the disconnect is stored as the pending request and
        // runs once setup finishes.
        disconnectBilling.run();

        super.onDestroy();
    }

    protected void setToolbarBackgroundColor(int color)
    {
        // Requires a layout that has a toolbar; toolbar is null otherwise.
        toolbar.setBackgroundColor(color);
    }

    protected int getActionBarSize()
    {
        // Read from the toolbar's own context, so any theme overlay on the toolbar applies.
        final TypedArray actionbarSizeArray =
                toolbar.getContext().obtainStyledAttributes(new int[]{R.attr.actionBarSize });

        float actionbarSize = 0;
        try
        {
            actionbarSize = actionbarSizeArray.getDimension(0, 0);
        }
        finally
        {
            actionbarSizeArray.recycle();
        }

        // The dimension is truncated to int. Example: 56dp at density 3.0 gives 168.0 and returns
        // 168; a missing attribute gives 0.
        return (int)actionbarSize;
    }

    protected float getAppBarElevation()
    {
        Resources r = getResources();
        int alphaId = R.dimen.design_appbar_elevation;
        // Returns the pixel size as a float.
        return r.getDimensionPixelSize(alphaId);
    }

    protected Fragment getContentFragment()
    {
        // Looks up the fragment hosted in the layout's content container, or in the container the
        // screen put its list in (Songs and Playlists, Artists and Composers, Genres, Folders).
        Fragment fragment = getSupportFragmentManager().findFragmentById(2131296557);
        // The fixed id is tried first, then each listed id in order; the first fragment found
        // wins, and null is returned if none match.
        for (int id : new int[] {R.id.content_frame, R.id.main_fragment, R.id.genres_root, R.id.content})
            if (fragment == null) fragment = getSupportFragmentManager().findFragmentById(id);
        return fragment;
    }

    protected boolean isBackStackEmpty()
    {
        return getSupportFragmentManager().getBackStackEntryCount() == 0;
    }

    protected void requestPopBackStack()
    {
        // message id for popping the fragment back stack
        Message msg = uiHandler.obtainMessage(589377378);
        // A bare WeakReference, not a Pair, so the shared callback takes its else branch; the pop
        // runs on a later pass of the main loop, not inside the caller.
        msg.obj = new WeakReference<>(this);
        uiHandler.sendMessage(msg);
    }

    protected int getStatusBarColor2()
    {
        // Black is returned below API 21, where the window has no status bar color to read.
        int color = Color.BLACK;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            color = getWindow().getStatusBarColor();
        return color;
    }

    protected void setStatusBarColor2(int color)
    {
        // Has no effect below API 21.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(color);
    }

    private int resolveThemeColor(int androidResId, int appCompatResId)
    {
        final int idx;
        // API 21 and up read the framework attribute; older versions read the library attribute
        // instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            idx = 0;
        else
            idx = 1;

        final int resId = (idx == 0) ? androidResId : appCompatResId;
        final TypedArray ta = getTheme().obtainStyledAttributes(new int[]{ resId });
        try
        {
            // Black is returned when the theme does not define the attribute; recycle runs in
            // finally, even after the return value is read.
            return ta.getColor(0, Color.BLACK);
        }
        finally
        {
            ta.recycle();
        }
    }

    protected int getPrimaryColor()
    {
        return resolveThemeColor(android.R.attr.colorPrimary,
                                 com.zendesk.belvedere.R.attr.colorPrimary);
    }

    protected int getPrimaryDarkColor()
    {
        return resolveThemeColor(android.R.attr.colorPrimaryDark,
                                 R.attr.colorPrimaryDark);
    }

    /**
     * Reports what the theme requests, while isLightStatusBarSet reports the flag actually on the
     * window; both are false below API 23.
     */
    protected boolean isLightStatusBar()
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        final TypedArray ta = getTheme().obtainStyledAttributes(
                new int[]{ android.R.attr.windowLightStatusBar });

        try
        {
            return ta.getBoolean(0, false);
        }
        finally
        {
            ta.recycle();
        }
    }

    protected boolean isLightStatusBarSet()
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        return ((getSystemUiFlags() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }

    // ensure that light-status-bar is enabled on the Activity Window
    protected void enableLightStatusBar()
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        addSystemUiFlags(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    // ensure that light-status-bar is disabled on the Activity Window
    public void disableLightStatusBar()
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        clearSystemUiFlags(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Brings the window flag in line with the theme's windowLightStatusBar; onCreate calls it
     * before setContentView.
     */
    protected void applyStatusBarStyle()
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        if(isLightStatusBar())
            enableLightStatusBar();
        else
            disableLightStatusBar();
    }

    protected int getNormalControlColor()
    {
        final int resId;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            resId = android.R.attr.colorControlNormal;
        else
            resId = R.attr.colorControlNormal;

        // Resolved in the toolbar's context, so a toolbar theme overlay decides the color; toolbar
        // must be non-null.
        final TypedArray ta = toolbar.getContext().obtainStyledAttributes(new int[]{ resId });
        try
        {
            return ta.getColor(0, Color.BLACK);
        }
        finally
        {
            ta.recycle();
        }
    }

    // returns a mutated copy of the drawable tinted with the normal control color
    protected Drawable tintDrawable(Drawable drawable)
    {
        final int normalColor = getNormalControlColor();

        // update the icon
        drawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(drawable, normalColor);

        return drawable;
    }

    protected int getDefaultTint()
    {
        return getPrimaryColor();
    }

    protected boolean isLandscape()
    {
        final Configuration c = getResources().getConfiguration();
        return (c.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // if the activity is finishing there's no need to invalidate the menu
        if(isFinishing())
            return false;

        if(toolbar == null)
            return false;

        final int normalColor = getNormalControlColor();

        toolbar.setTitleTextColor(normalColor);

        if(collapsingToolbar != null)
        {
            collapsingToolbar.setExpandedTitleColor(normalColor);
            collapsingToolbar.setCollapsedTitleTextColor(normalColor);
        }

        try
        {
            //noinspection JavaReflectionMemberAccess
            Field mCollapseIconFld = toolbar.getClass().getDeclaredField("mCollapseIcon");
            mCollapseIconFld.setAccessible(true);

            Drawable drawable = (Drawable) mCollapseIconFld.get(toolbar);
            if(drawable != null)
            {
                // if we find an existing icon, tint it back to the normal color
                drawable = tintDrawable(drawable);
                mCollapseIconFld.set(toolbar, drawable);
            }
        }
        catch(Exception e)
        {
            Log.e("BaseActivity", "reflect error", e);
        }

        // reset the navigation icon color filter
        Drawable navigationIcon = toolbar.getNavigationIcon();
        if(navigationIcon != null)
        {
            // SRC_ATOP paints the color over the icon's opaque pixels and keeps its transparency.
            navigationIcon.setColorFilter(
                    new PorterDuffColorFilter(normalColor, PorterDuff.Mode.SRC_ATOP));
        }

        // tint the overflow button of the first ActionMenuView
        if(toolbar instanceof ViewGroup)
        {
            final ViewGroup toolbarViewGroup = (ViewGroup) toolbar;
            // The loop stops at the first ActionMenuView, whether or not its overflow button could
            // be tinted.
            for(int i = 0; i < toolbarViewGroup.getChildCount(); i++)
            {
                View child = toolbarViewGroup.getChildAt(i);
                if(child instanceof ActionMenuView)
                {
                    try
                    {
                        //noinspection JavaReflectionMemberAccess
                        Field mPresenterFld = child.getClass().getDeclaredField("mPresenter");
                        mPresenterFld.setAccessible(true);

                        Object presenterObj = mPresenterFld.get(child);
                        Class presenterCls = presenterObj.getClass();

                        //noinspection JavaReflectionMemberAccess
                        Field mOverflowButtonFld = presenterCls.getDeclaredField("mOverflowButton");
                        mOverflowButtonFld.setAccessible(true);

                        View overflowButtonObj = (View)mOverflowButtonFld.get(presenterObj);
                        if(overflowButtonObj instanceof ImageView)
                        {
                            final ImageView overflowButtonImageView = (ImageView)overflowButtonObj;

                            // if we find an existing icon, tint it back to the normal color
                            Drawable drawable = overflowButtonImageView.getDrawable();
                            if(drawable != null)
                            {
                                drawable = tintDrawable(drawable);
                                overflowButtonImageView.setImageDrawable(drawable);
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        Log.e("BaseActivity", "reflect error", e);
                    }
                    break;
                }
            }
        }

        // tint the menu item icons
        for(int i = 0; i < menu.size(); i++)
        {
            // Each item icon is replaced by a tinted, mutated copy, so the item no longer shares
            // state with the original drawable.
            MenuItem item = menu.getItem(i);
            Drawable drawable = item.getIcon();
            if(drawable != null)
            {
                drawable = tintDrawable(drawable);
                item.setIcon(drawable);
            }
        }

        return true;
    }

    protected void postMessage(int what, Object obj, int arg1,
                               boolean background, long when)
    {
        Handler h;
        if(background)
            h = backgroundHandler;
        else
            h = uiHandler;
        // Only one message per id is ever pending on a handler: posting again cancels the earlier
        // one. Because backgroundHandler is shared, this also drops a pending background message
        // with the same id posted by another activity instance.
        h.removeMessages(what);

        Message message = h.obtainMessage(what);
        // Always wrapped in a Pair, so handlers receive obj itself in msg.obj, which may be null.
        message.obj = new Pair<>(new WeakReference<>(this), obj);
        message.arg1 = arg1;
        // when is a delay in milliseconds; 0 or a negative value sends the message at once.
        if(when > 0)
            h.sendMessageDelayed(message, when);
        else
            h.sendMessage(message);
    }

    public void postMessage(int what, Object obj, boolean background, long when)
    {
        // arg1 defaults to 0.
        postMessage(what, obj, 0, background, when);
    }

    public void postMessage(int what, Object obj, boolean background)
    {
        postMessage(what, obj, background, 0);
    }

    protected void postMessage(int what, Object obj, long when)
    {
        // Targets uiHandler, delayed by when milliseconds.
        postMessage(what, obj, 0, false, when);
    }

    protected void postMessage(int what, long when)
    {
        postMessage(what, null, 0, false, when);
    }

    protected void postMessage(int what, Object obj, int arg1)
    {
        postMessage(what, obj, arg1, false, 0);
    }

    protected void postMessage(int what, Object obj)
    {
        postMessage(what, obj, 0, false, 0);
    }

    protected void postMessage(int what)
    {
        postMessage(what, null, 0, false, 0);
    }

    protected void postMessageDelayed(int what, long when)
    {
        // Despite its name, this sends to the background thread, after a delay of when
        // milliseconds.
        postMessage(what, null, 0, true, when);
    }

    public void postMessage2(int what, Object obj, int arg1)
    {
        // The postMessage2 overloads send to the background thread with no delay.
        postMessage(what, obj, arg1, true, 0);
    }

    public void postMessage2(int what, Object obj)
    {
        postMessage(what, obj, 0, true, 0);
    }

    public void postMessage2(int what)
    {
        postMessage(what, null, 0, true, 0);
    }

    protected boolean handleBaseMessage(Message msg)
    {
        int what = msg.what;

        // The two built-in ids are sent on uiHandler by requestPopBackStack and requestRecreate.
        // Any other id returns false, leaving it to subclass overrides.
        switch(what)
        {
            // pop the fragment back stack
            case 589377378:
                getSupportFragmentManager().popBackStack();
                break;

            // recreate the activity
            case 407083231:
                recreate();
                break;

            default:
                return false;
        }

        return true;
    }

    private static Looper createLooper()
    {
        // Runs during static initialization; the thread is started first because getLooper waits
        // until the thread has prepared its Looper.
        HandlerThread thread = new HandlerThread("BaseActivity");
        thread.start();
        return thread.getLooper();
    }

    // BILLING AND PURCHASES

    private PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener()
    {
        @Override
        public void onPurchasesUpdated(int responseCode,
                                       List<Purchase> purchases)
        {
            // Code 0 is treated as success and 1 as user cancellation; only success reaches
            // handlePurchases.
            if(responseCode == 0)
            {
                // handle purchase(s)
                handlePurchases(purchases, true);
            }
            else if(responseCode == 1)
            {
                Log.i("BaseActivity", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            }
            else
            {
                Log.w("BaseActivity", "onPurchasesUpdated() got unknown resultCode: " + responseCode);
            }
            // Cleared on every outcome, but only after handlePurchases returns, so handlePurchases
            // still sees true while it runs.
            purchaseInProgress = false;
        }
    };

    /**
     * Set by launchBillingFlow and cleared by purchasesListener. handlePurchases uses it to decide
     * on the sign-in prompt, and shouldShowConsent to hold the consent form back.
     */
    private boolean purchaseInProgress = false;
    /**
     * A single slot: a request stored while a connection is starting replaces any earlier one that
     * has not yet run.
     */
    private Runnable pendingBillingRequest = null;

    private BillingClientStateListener billingSetupListener = new BillingClientStateListener()
    {
        @Override
        public void onBillingSetupFinished(int responseCode)
        {
            // After a failed setup, the pending request stays stored and onBillingReady is not
            // called.
            if(responseCode != 0)
            {
                Log.e("BaseActivity", "billing setup error " + responseCode);
            }
            else
            {
                if(pendingBillingRequest != null)
                {
                    try
                    {
                        pendingBillingRequest.run();
                    }
                    catch(Exception e)
                    {
                        Log.e("BaseActivity", "error executing billing request", e);
                    }
                    finally
                    {
                        // Cleared in finally, so a request that throws is not retried by the next
                        // setup.
                        pendingBillingRequest = null;
                    }
                }

                onBillingReady();
            }
        }

        @Override
        public void onBillingServiceDisconnected()
        {
        }
    };

    private Runnable disconnectBilling = new Runnable()
    {
        @Override
        public void run()
        {
            if(billingClient != null)
            {
                if(billingClient.isReady())
                {
                    billingClient.endConnection();
                    // Nulling the client makes every later runBillingRequest log an error instead
                    // of reconnecting.
                    billingClient = null;
                }
                else
                {
                    // retry the disconnect once the billing connection is set up
                    pendingBillingRequest = disconnectBilling;
                }
            }
        }
    };

    /**
     * Hook for subclasses, called after each successful setup, after any pending request has run.
     */
    protected void onBillingReady()
    {
    }

    private void runBillingRequest(Runnable r)
    {
        // Three cases: no client logs and drops the request, a ready client runs it now, and
        // otherwise it becomes the single pending request while a connection starts.
        if(billingClient == null)
        {
            Log.e("BaseActivity", "cannot execute billing request without client");
        }
        else if(billingClient.isReady())
        {
            try
            {
                r.run();
            }
            catch(Exception e)
            {
                Log.e("BaseActivity", "error executing billing request", e);
            }
        }
        else
        {
            pendingBillingRequest = r;

            billingClient.startConnection(billingSetupListener);
        }
    }

    private static boolean isValidPurchase(Purchase purchase)
    {
        try
        {
            // Checks the purchase JSON and signature against PremiumUtils.PUBLIC_KEY; any
            // exception counts as invalid, so that purchase is ignored.
            return PurchaseVerifier.verify(
                    PremiumUtils.PUBLIC_KEY,
                    purchase.getOriginalJson(),
                    purchase.getSignature());
        }
        catch(Exception e)
        {
        }
        return false;
    }

    protected void onPurchasesHandled()
    {
    }

    private void handlePurchases(List<Purchase> purchases,
                                 boolean fromPurchaseFlow)
    {
        if(purchases != null)
        {
            // A null list is ignored. An empty list from the purchase flow is skipped, but an
            // empty list from a query is still processed, so savePurchases receives no purchases.
            if(!fromPurchaseFlow || (purchases.size() != 0))
            {
                // save all new valid purchases
                final Context appContext = getApplicationContext();
                ArrayList<String> skus = new ArrayList<>();
                ArrayList<Purchase> validPurchases = new ArrayList<>();
                for(Purchase purchase: purchases)
                {
                    if(isValidPurchase(purchase))
                    {
                        skus.add(purchase.getSku());
                        validPurchases.add(purchase);
                    }
                }

                // Read before anything is saved, so a change in hasMusicLoverAccess from false to
                // true can be detected below.
                boolean hadMusicLover = PremiumUtils.hasMusicLoverAccess(appContext);
                if(fromPurchaseFlow)
                {
                    // report in-app purchase flow only for valid purchases
                    for(Purchase purchase: validPurchases)
                    {
                        // Flow purchases are replaced and reported one at a time, while query
                        // results are saved together as one list.
                        PremiumUtils.replacePurchase(appContext, purchase);
                        PremiumUtils.reportInAppPurchase(appContext, purchase);
                    }
                }
                else
                {
                    PremiumUtils.savePurchases(appContext, validPurchases);
                }

                if(App.isClassicBuild)
                {
                    if(SettingsUtils.getAirSyncEnabled(appContext))
                        SyncService.startSyncService(appContext);

                    // turn on loudness normalization right after it was purchased
                    if(fromPurchaseFlow && skus.contains("loudness_normalization"))
                        SettingsUtils.setLoudnessNorm(appContext, true);

                    // Artwork is refreshed only on the change from no access to access, not on
                    // every purchase update.
                    if(!hadMusicLover && PremiumUtils.hasMusicLoverAccess(appContext))
                    {
                        // Music Lover access was just gained, refresh the artwork
                        ArtworkService.Companion.refreshAll(appContext);
                    }
                }

                if(fromPurchaseFlow)
                {
                    // after purchasing TwistPass, prompt the user to sign-in
                    // if the app is not currently authenticated
                    if(!Collections.disjoint(skus, Arrays.asList(PremiumUtils.TWISTPASS_SKUS)))
                    {
                        if(purchaseInProgress)
                        {
                            FirebaseAuth fireAuth = FirebaseAuth.getInstance();
                            FirebaseUser fireUser = fireAuth.getCurrentUser();
                            if(fireUser == null)
                            {
                                startSignIn();
                            }
                        }
                    }
                    else
                    {
                        // Any other purchase from the flow shows a long toast in the center of the
                        // screen.
                        Toast toast = Toast.makeText(appContext,
                                2131755658,
                                Toast.LENGTH_LONG);

                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }

                // Called for every list that gets processed, from both the purchase flow and
                // queries.
                onPurchasesHandled();
            }
        }
    }

    private BroadcastReceiver purchasesUpdatedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent == null)
                return;

            String action = intent.getAction();
            // A background purchase change re-runs the full purchase query instead of reading the
            // intent's contents.
            if("com.android.vending.billing.PURCHASES_UPDATED".equals(action))
            {
                // if purchases have been updated in the background, go
                // and re-query the active purchases again
                runBillingRequest(queryPurchasesRequest);
            }
        }
    };

    private Runnable queryPurchasesRequest = new Runnable()
    {
        @Override
        public void run()
        {
            // query in-app products
            Purchase.PurchasesResult inAppResult = billingClient.queryPurchases("inapp");

            // if supported, query subscriptions separately
            if(billingClient.isFeatureSupported("subscriptions") == 0)
            {
                Purchase.PurchasesResult subsResult = billingClient.queryPurchases("subs");

                if(subsResult.getResponseCode() == 0)
                {
                    List<Purchase> purchaseList = inAppResult.getPurchasesList();
                    List<Purchase> subsList = subsResult.getPurchasesList();
                    if((purchaseList != null) && (subsList != null))
                    {
                        purchaseList.addAll(subsList);
                    }
                }
                else
                {
                    Log.e("BaseActivity",
                            "queryPurchases(SUBS) got an error response code: " +
                                    subsResult.getResponseCode());
                }
            }
            else if(inAppResult.getResponseCode() != 0)
            {
                Log.w("BaseActivity",
                        "queryPurchases(INAPP) got an error response code: " +
                                inAppResult.getResponseCode());
            }

            // Nothing is handled when the in-app query fails, even if subscriptions succeeded,
            // because the merged list belongs to the in-app result.
            if(inAppResult.getResponseCode() == 0)
                handlePurchases(inAppResult.getPurchasesList(), false);
        }
    };

    protected void querySkuDetails(final String type,
                                   final List<String> skus, final SkuDetailsResponseListener listener)
    {
        // Deferred until the client is connected; as the pending request, it can be replaced by a
        // later billing request.
        runBillingRequest(new Runnable()
        {
            @Override
            public void run()
            {
                final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skus).setType(type);

                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener()
                {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetails)
                    {
                        // A null details list is logged and the caller's listener is never
                        // invoked.
                        if(skuDetails == null)
                            Log.e("BaseActivity", "onSkuDetailsResponse null list");
                        else
                            listener.onSkuDetailsResponse(responseCode, skuDetails);
                    }
                });
            }
        });
    }

    public void purchaseProduct(final String sku)
    {
        launchBillingFlow(sku, "inapp");
    }

    protected void launchBillingFlow(
            final String sku, final String type)
    {
        runBillingRequest(new Runnable()
        {
            @Override
            public void run()
            {
                // Set before launching so the purchase listener and shouldShowConsent can see a
                // flow in progress.
                purchaseInProgress = true;
                int responseCode;
                BillingFlowParams params = BillingFlowParams.newBuilder().setSku(sku).setType(type).build();
                responseCode = billingClient.launchBillingFlow(BaseActivity.this, params);
                if(responseCode != 0)
                {
                    Log.e("BaseActivity", "billing flow error " + responseCode);
                }
            }
        });
    }

    protected int getDialogTheme()
    {
        int themeResId;
        final Context context = getApplicationContext();
        // Picks one of two fixed dialog themes, based on the dark theme setting.
        if(SettingsUtils.isDarkTheme(context))
            themeResId = 2131820999;
        else
            themeResId = 2131820983;

        return themeResId;
    }

    public static class PermissionSettingsDialog extends AlertDialogFragment
    {
        @Override
        protected void onPositiveClick()
        {
            // getActivity is null once the dialog is detached, in which case the click does
            // nothing.
            BaseActivity activity = (BaseActivity) getActivity();
            if(activity == null)
                return;

            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Opens the system details screen for this app's own package, where the user can grant
            // permissions.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        }
    }

    protected void showPermissionError(boolean showSettings, int messageId)
    {
        AlertDialogFragment fragment;
        if(showSettings)
        {
            fragment = new PermissionSettingsDialog();
        }
        else
        {
            fragment = new AlertDialogFragment();
        }
        fragment.setTitleId(2131755782).setMessageId(messageId);

        // With settings there are two buttons, one that opens settings and one that cancels;
        // without settings there is a single button.
        if(showSettings)
            fragment.setPositiveTextId(2131755579).setNegativeTextId(2131755158);
        else
            fragment.setPositiveTextId(2131755572);

        fragment.show(getSupportFragmentManager(), "PermissionErrorDialog");
    }

    private void showToast(String message, boolean dateBased)
    {
        final Context context = getApplicationContext();
        int duration;
        // dateBased picks the long duration; otherwise the toast is short, and in both cases it is
        // centered.
        if(dateBased)
            duration = Toast.LENGTH_LONG;
        else
            duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, message, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void showToast(int messageId, boolean dateBased)
    {
        showToast(getString(messageId), dateBased);
    }

    private void showQuantityToast(int messageId, int quantityId,
                                  int quantity, boolean dateBased)
    {
        // The plural form is chosen by quantity and quantity is also substituted into it. Example:
        // 3 selects the form for 3 and fills in 3; the result becomes the argument of messageId's
        // format string.
        String timeStr = String.format(getResources().getQuantityString(
                quantityId, quantity), quantity);

        showToast(getString(messageId, timeStr), dateBased);
    }

    public void showToast(int message)
    {
        showToast(message, false);
    }

    protected void showToastMessage(String message)
    {
        showToast(message, false);
    }

    protected void showQuantityToast(int message, int quantity, int amount)
    {
        showQuantityToast(message, quantity, amount, false);
    }

    protected void showLongToast(int message)
    {
        showToast(message, true);
    }

    public boolean isPickIntent()
    {
        Intent intent = getIntent();
        // Any ACTION_PICK intent counts here, while isLocalPickIntent also requires
        // EXTRA_LOCAL_ONLY to be true.
        return (intent != null) && Intent.ACTION_PICK.equals(intent.getAction());
    }

    protected boolean isLocalPickIntent()
    {
        Intent intent = getIntent();
        if(intent == null)
            return false;

        return Intent.ACTION_PICK.equals(intent.getAction()) &&
               intent.getBooleanExtra(Intent.EXTRA_LOCAL_ONLY, false);
    }

    protected void requestRecreate()
    {
        // message id for recreating the activity
        postMessage(407083231);
    }

    // override this for custom layout resource
    protected int getLayoutResId()
    {
        // onCreate compares against this same id to decide whether to color the status bar.
        return 2131492894;
    }

    // override this if you want to set a title during onCreate()
    protected int getTitleResId()
    {
        // 0 means no title is set from a resource.
        return 0;
    }

    /**
     * sign-in support
     */

    protected void startSignIn()
    {
        Context appContext = getApplicationContext();

        // Choose authentication providers
        List<AuthUI.IdpConfig> providers = Arrays.asList(
                new AuthUI.IdpConfig.Builder("password").build(),
                new AuthUI.IdpConfig.Builder("phone").build(),
                new AuthUI.IdpConfig.Builder("google.com").build());

        // Create and launch sign-in intent
        AuthUI.SignInIntentBuilder builder = AuthUI.getInstance().createSignInIntentBuilder();
        builder.setAvailableProviders(providers);
        builder.setLogo(2131231089);
        builder.setTosUrl(appContext.getString(2131755808));
        builder.setPrivacyPolicyUrl(appContext.getString(2131755655));
        builder.setTheme(2131821008);
        Intent signIntent = builder.build();

        // Request code 111 is matched in onActivityResult.
        startActivityForResult(signIntent, 111);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Context appContext = getApplicationContext();
        // Only the sign-in result is handled here; other request codes are left to the superclass
        // and subclasses.
        if(requestCode == 111)
        {
            IdpResponse response = IdpResponse.fromResultIntent(data);
            if(resultCode == RESULT_OK)
            {
                final String email = response.getEmail();
                // On success the email is stored only when it is non-empty; a failure is logged
                // only when a response object exists.
                if(!TextUtils.isEmpty(email))
                    SettingsUtils.setUserEmail(appContext, email);
            }
            else if(response != null)
            {
                Log.e("BaseActivity", "signIn error: "+response.getError());
            }
        }
    }

    /**
     * EU Consent Dialog
     */

    private ConsentForm consentForm = null;
    protected boolean shouldShowConsent(Context context)
    {
        // don't show if we already purchased either TwistPass
        if(PremiumUtils.hasPremiumAccess(context))
            return false;

        // skip if we are already handling a ConsentForm
        if(consentForm != null)
            return false;

        // skip if a purchase is in-progress
        if(purchaseInProgress)
            return false;

        // skip if the original detected location was not in the EEA
        if(AppPrefs.getBoolean(context, "LocationNotInEEA", false))
            return false;

        // skip if the consent is already personalized
        ConsentInformation consentInfo = ConsentInformation.getInstance(context);
        if(consentInfo.getConsentStatus() == ConsentStatus.PERSONALIZED)
            return false;

        // always show in RadioActivity and PodcastsActivity
        if((this instanceof RadioActivity) ||
           (this instanceof PodcastsActivity))
            return true;

        // wait at least 24 hours before showing the ConsentForm
        long installTime = PackageUtils.getInstallTime(context);
        // An unknown install time of -1 shows the form. Example: installed 10 hours ago gives
        // false; installed 25 hours ago gives true, since 24 hours is 86,400,000 ms.
        return (installTime == -1) || ((System.currentTimeMillis() - installTime) > (1000*60*60*24));
    }

    public void requestConsent(final boolean force)
    {
        final Context appContext = getApplicationContext();
        final ConsentInformation consentInfo = ConsentInformation.getInstance(appContext);
        String[] pubIds = new String[] { "pub-0000000000000000" };
        consentInfo.requestConsentInfoUpdate(pubIds, new ConsentInfoUpdateListener()
        {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus)
            {
                // if the current consent is personalized, we can skip the form
                if(!force && consentStatus == ConsentStatus.PERSONALIZED)
                    return;

                // if the location is not in the EEA, remember it and skip the form
                if(!consentInfo.isRequestLocationInEeaOrUnknown())
                {
                    AppPrefs.putBoolean(appContext, "LocationNotInEEA", true);
                    if(!force)
                        return;
                }

                // If the URL cannot be parsed, privacyUrl stays null and the form is built without
                // it.
                URL privacyUrl = null;
                try
                {
                    privacyUrl = new URL("https://www.musicplayer.example/privacy");
                }
                catch(Exception e)
                {
                }

                ConsentForm.Builder formBuilder =
                        new ConsentForm.Builder(BaseActivity.this, privacyUrl)
                                .withListener(new ConsentFormListener()
                                {
                                    @Override
                                    public void onConsentFormLoaded()
                                    {
                                        Log.d("BaseActivity", "onConsentFormLoaded");
                                        try
                                        {
                                            // consentForm is assigned before load is called, so it
                                            // is set when this callback runs.
                                            consentForm.show();
                                        }
                                        catch(Exception e)
                                        {
                                            Log.e("BaseActivity", "error showing consent form", e);
                                        }
                                    }

                                    @Override
                                    public void onConsentFormOpened()
                                    {
                                        Log.d("BaseActivity", "onConsentFormOpened");
                                    }

                                    @Override
                                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefsPersonalize)
                                    {
                                        Log.d("BaseActivity", "onConsentFormClosed: " + consentStatus);
                                        // If the user chose the ad-free option, the purchase flow
                                        // starts for PremiumUtils.DEFAULT_SKU.
                                        if((userPrefsPersonalize != null) && userPrefsPersonalize)
                                        {
                                            // start the purchase flow for the default product
                                            purchaseProduct(PremiumUtils.DEFAULT_SKU);
                                        }

                                        // Clearing the field lets shouldShowConsent allow a form
                                        // again later.
                                        consentForm = null;
                                    }

                                    @Override
                                    public void onConsentFormError(String error)
                                    {
                                        Log.e("BaseActivity", "onConsentFormError: " + error);
                                        consentForm = null;
                                    }
                                })
                                .withPersonalizedAdsOption()
                                .withNonPersonalizedAdsOption();

                try
                {
                    // Build and load failures are logged and the form is not shown.
                    consentForm = formBuilder.build();
                    consentForm.load();
                }
                catch(Exception e)
                {
                    Log.e("BaseActivity", "error loading consent form", e);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription)
            {
                Log.e("BaseActivity", "onFailedToUpdateConsentInfo: " + errorDescription);
            }
        });
    }
}
