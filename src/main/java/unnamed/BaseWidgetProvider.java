/*
 * Renders the app's home-screen widgets from one process-wide snapshot of playback state,
 * metadata, repeat mode and shuffle. `updateWidgets` merges a partial `WidgetState` into the
 * static `state`, then rebuilds `RemoteViews` for every widget instance of the three provider
 * classes it knows, each with its own layout. `onUpdate` first binds placeholder views: every
 * button opens `HomeActivity`, the artwork is the default, and the button shows a play icon. Once
 * the media session connection reports connected, it sends a local UPDATE_REQUEST broadcast.
 * Default artwork bitmaps are cached in three layout slots under a shared lock, and subclasses
 * supply only the layout id.
 */
package unnamed;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.HomeActivity;
import com.valreVel.cloudPlayer.LargeWidgetProvider;
import com.valreVel.cloudPlayer.R;
import com.valreVel.cloudPlayer.SmallDarkWidgetProvider;
import com.valreVel.cloudPlayer.SmallWidgetProvider;

public abstract class BaseWidgetProvider extends AppWidgetProvider {

    /**
     * Partial snapshot in which a null field means "no news" for that part. Each convenience
     * constructor fills one group and leaves the rest null, so the snapshot can be merged without
     * wiping other fields.
     */
    public static class WidgetState {
        public PlaybackStateCompat playbackState;
        public MediaMetadataCompat metadata;
        public Integer repeatMode;
        public Boolean shuffle;

        public WidgetState(PlaybackStateCompat st, MediaMetadataCompat m, Integer r, Boolean s) {
            playbackState = st;
            metadata = m;
            repeatMode = r;
            shuffle = s;
        }

        public WidgetState() {
        }

        public WidgetState(PlaybackStateCompat st, Integer r, Boolean s) {
            this(st, null, r, s);
        }

        public WidgetState(MediaMetadataCompat m) {
            this(null, m, null, null);
        }

        public WidgetState(Integer r) {
            this(null, null, r, null);
        }

        public WidgetState(Boolean s) {
            this(null, null, null, s);
        }

        /**
         * Copies only the non-null fields of the argument. For example, merging
         * `WidgetState(true)` into a state whose repeat mode is ONE sets shuffle to true and keeps
         * repeat ONE. Because of this, merge can never clear a field back to null.
         */
        public void merge(final WidgetState widgetState) {
            PlaybackStateCompat st = widgetState.playbackState;
            if ( st != null ) playbackState = st;
            MediaMetadataCompat m = widgetState.metadata;
            if ( m != null ) metadata = m;
            Integer r = widgetState.repeatMode;
            if ( r != null ) repeatMode = r;
            Boolean s = widgetState.shuffle;
            if ( s != null ) shuffle = s;
        }
    }

    private static final String TAG = "BaseWidgetProvider";
    /**
     * Shared by all provider subclasses and all widget instances. It is null until the first
     * `updateWidgets` call and is reset to null after a push whose playback state is STATE_NONE.
     */
    private static WidgetState state;

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        Log.d(TAG, "onAppWidgetOptionsChanged appWidgetId=" + appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Ids are joined with a trailing ", " only for the debug log.
        StringBuilder sb = new StringBuilder();
        for ( int appWidgetId : appWidgetIds )
            sb.append(appWidgetId + ", ");
        Log.d(TAG, "onDeleted appWidgetIds=" + sb.toString());
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(TAG, "onDisabled");
        // The artwork cache has one slot per layout, so disabling a provider drops only its own
        // slot.
        clearArtworkCache(getLayoutId());
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d(TAG, "onEnabled");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts to `onUpdate`, `onDeleted` and
        // the other callbacks above.
        super.onReceive(context, intent);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
        Log.d(TAG, "onRestored");
    }

    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        StringBuilder sb = new StringBuilder();
        for ( int appWidgetId : appWidgetIds )
            sb.append(appWidgetId + ", ");
        Log.d(TAG, "onUpdate appWidgetIds=" + sb.toString());
        RemoteViews views;
        // The subclass layout is used for every id in this call, and each id gets its own fresh
        // `RemoteViews` holding placeholder content.
        final int layoutId = getLayoutId();
        for ( int appWidgetId : appWidgetIds ) {
            views = new RemoteViews(context.getPackageName(), layoutId);
            bindViews(context, appWidgetManager, appWidgetId, layoutId, views);
            // Any Exception or Error is logged, so the loop still updates the remaining ids.
            try {
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } catch (Exception | Error ex) {
                Log.e(TAG, "updateAppWidget error", ex);
            }
        }

        // once the media connection is up, stop observing and broadcast an update request
        final MediaSessionConnection connection = MediaSessionConnection.Companion.obtain(context);
        // `observeForever` is not tied to a lifecycle, so the observer is removed only inside its
        // own callback, after a true value arrives. Null and false values are ignored and leave it
        // registered. Each `onUpdate` call registers a new observer and therefore sends at most
        // one broadcast.
        connection.getConnected().observeForever(new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isConnected) {
                if ( (isConnected != null) && isConnected ) {
                    connection.getConnected().removeObserver(this);
                    Intent intent = new Intent("com.valreVel.action.UPDATE_REQUEST");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * The order matters: merge first, then render all widgets from the merged state, then possibly
     * reset. `updateWidget` relies on `state` being non-null, which the first step guarantees.
     */
    public static void updateWidgets(final Context context, final WidgetState widgetState) {
        if ( state == null ) {
            state = new WidgetState();
        }
        state.merge(widgetState);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if ( appWidgetManager != null ) {
            int[] appWidgetIds;
            // These are parallel arrays: `clazz[i]` is drawn with `layouts[i]`, so both must keep
            // the same length and order.
            Class[] clazz = {SmallWidgetProvider.class, SmallDarkWidgetProvider.class, LargeWidgetProvider.class};
            int[] layouts = {R.layout.widget_small_light, R.layout.widget_small_dark, R.layout.widget_large_default};
            for ( int i = 0; i < clazz.length; ++i ) {
                appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, clazz[i]));
                for ( int appWidgetId : appWidgetIds ) {
                    updateWidget(context, appWidgetManager, appWidgetId, layouts[i]);
                }
            }
        }

        // The reset comes after rendering, so the STATE_NONE push is still drawn once as
        // placeholder views. The next update then starts from an empty snapshot instead of keeping
        // stale metadata.
        if ( (state != null) && (state.playbackState != null) ) {
            if ( state.playbackState.getState() == PlaybackStateCompat.STATE_NONE ) {
                state = null;
            }
        }
    }

    /**
     * The layout resource for the subclass. It decides what `onUpdate` draws and which artwork
     * cache slot `onDisabled` clears.
     */
    protected abstract int getLayoutId();

    /**
     * Placeholder binding. One `PendingIntent` with request code 0 sends all six buttons, artwork
     * included, to `HomeActivity`.
     */
    private static void bindViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int layoutId, RemoteViews views) {
        final int[] buttonIds = {R.id.repeat, R.id.previous, R.id.play_pause, R.id.next, R.id.shuffle, R.id.artwork};
        Intent intent = new Intent(context, HomeActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0/*request code*/, intent, PendingIntent.FLAG_IMMUTABLE);
        for ( int buttonId : buttonIds ) {
            views.setOnClickPendingIntent(buttonId, pendingIntent);
        }

        // This is null when the host has not reported the widget size. In that case the layout's
        // own artwork image is left as is.
        Rect artSize = getArtworkSize(context, appWidgetManager, appWidgetId, layoutId);

        // update default artwork
        Bitmap artwork = null;
        if ( artSize != null ) {
            artwork = getDefaultArtwork(context, artSize, layoutId);
        }

        if ( artwork != null ) {
            views.setImageViewBitmap(R.id.artwork, artwork);
        }

        boolean dark = isDarkLayout(layoutId);
        // Large icons are used only on API 21 and later. Older systems get the small icons even in
        // the large layout, and the same rule applies in `updateWidget`.
        boolean getLarge = isLargeLayout(layoutId) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        views.setImageViewResource(R.id.play_pause, dark ?
                (getLarge ? R.drawable.ic_play_large_dark : R.drawable.ic_play_dark) :
                (getLarge ? R.drawable.ic_play_large_light : R.drawable.ic_play_light));

        // Clears any title left over from an earlier update.
        views.setTextViewText(R.id.title, null);
    }

    /**
     * On API 26 and later a foreground-service `PendingIntent` is used, otherwise a plain service
     * one. Every call uses request code 0, but the intents differ by action, which Intent matching
     * compares, so each button keeps its own `PendingIntent`.
     */
    private static PendingIntent getServiceIntent(Context context, Intent intent) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE) :
                PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Expects `updateWidgets` to have set `state`. Parts whose field is still null keep the
     * layout's defaults.
     */
    private static void updateWidget(final Context context, AppWidgetManager appWidgetManager, int appWidgetId, int layoutId) {
        long begin = System.currentTimeMillis();

        boolean dark = isDarkLayout(layoutId);
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        // STATE_NONE short-circuits to the placeholder views. It returns before the timing log and
        // without the exception guard used in `onUpdate`.
        if ( (state.playbackState != null) && (state.playbackState.getState() == PlaybackStateCompat.STATE_NONE) ) {
            bindViews(context, appWidgetManager, appWidgetId, layoutId, views);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        }

        Intent intent = new Intent(context, AudioPlayerService.class);

        // set actions
        intent.setAction("com.valreVel.player.launch");
        // In this path the artwork tap goes to the service with the launch action instead of
        // opening `HomeActivity`.
        views.setOnClickPendingIntent(R.id.artwork, getServiceIntent(context, intent));

        intent = new Intent(context, AudioPlayerService.class);
        intent.setAction("com.valreVel.player.toggle_repeat");
        views.setOnClickPendingIntent(R.id.repeat, getServiceIntent(context, intent));

        intent = new Intent(context, AudioPlayerService.class);
        intent.setAction("com.valreVel.player.previous");
        views.setOnClickPendingIntent(R.id.previous, getServiceIntent(context, intent));

        intent = new Intent(context, AudioPlayerService.class);
        intent.setAction("com.valreVel.player.next");
        views.setOnClickPendingIntent(R.id.next, getServiceIntent(context, intent));

        intent = new Intent(context, AudioPlayerService.class);
        intent.setAction("com.valreVel.player.toggle_shuffle");
        views.setOnClickPendingIntent(R.id.shuffle, getServiceIntent(context, intent));

        // A null repeat mode leaves the layout's icon unchanged. GROUP shares the "all" icon, and
        // unknown values fall through to the disabled icon for the theme.
        Integer repeatMode = state.repeatMode;
        if ( repeatMode != null ) {
            switch ( repeatMode ) {
                case PlaybackStateCompat.REPEAT_MODE_ONE:
                    views.setImageViewResource(R.id.repeat, R.drawable.ic_repeat_one_enabled);
                    break;
                case PlaybackStateCompat.REPEAT_MODE_ALL:
                case PlaybackStateCompat.REPEAT_MODE_GROUP:
                    views.setImageViewResource(R.id.repeat, R.drawable.ic_repeat_all_enabled);
                    break;
                case PlaybackStateCompat.REPEAT_MODE_NONE:
                default:
                    views.setImageViewResource(R.id.repeat, dark ? R.drawable.ic_repeat_disabled_dark : R.drawable.ic_repeat_disabled_light);
                    break;
            }
        }

        // The enabled shuffle icon is the same for both themes; only the disabled icon depends on
        // the theme.
        if ( state.shuffle != null ) {
            views.setImageViewResource(R.id.shuffle, state.shuffle ?
                    R.drawable.ic_shuffle_enabled :
                    (dark ?
                            R.drawable.ic_shuffle_disabled_dark :
                            R.drawable.ic_shuffle_disabled_light));
        }

        final boolean large = isLargeLayout(layoutId);
        // update play/pause for player state, if available
        if ( state.playbackState != null ) {
            int playbackState = state.playbackState.getState();
            // Buffering counts as playing, so the button shows pause and sends the pause action
            // while audio loads.
            boolean isPlaying = (playbackState == PlaybackStateCompat.STATE_PLAYING || playbackState == PlaybackStateCompat.STATE_BUFFERING);
            boolean getLarge = large && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
            views.setImageViewResource(R.id.play_pause, isPlaying ?
                            (dark ? (getLarge ? R.drawable.ic_pause_large_dark : R.drawable.ic_pause_dark) :
                                    (getLarge ? R.drawable.ic_pause_large_light : R.drawable.ic_pause_light)) :
                            (dark ? (getLarge ? R.drawable.ic_play_large_dark : R.drawable.ic_play_dark) :
                                    (getLarge ? R.drawable.ic_play_large_light : R.drawable.ic_play_light))
            );
            intent = new Intent(context, AudioPlayerService.class);
            // The action comes from the current state, so each tap toggles. Without playback state
            // the button keeps no service action.
            intent.setAction(isPlaying ? "com.valreVel.player.pause" : "com.valreVel.player.play");
            views.setOnClickPendingIntent(R.id.play_pause, getServiceIntent(context, intent));
        }

        Bitmap artwork = null;
        boolean setArtwork = false;

        // update title, if metadata available
        if ( state.metadata != null ) {
            String title = state.metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            // A null title becomes "" so the text never contains "null". For example, title "Song"
            // and artist "Band" give "Song - Band", and the thin span covers " - Band" from index
            // 4 to 11.
            if ( title == null ) title = "";
            String artist = state.metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
            String titleText = (artist != null) ? (title + " - " + artist) : title;

            SpannableString titleWithStyle = new SpannableString(titleText);
            if ( artist != null ) {
                titleWithStyle.setSpan(new TypefaceSpan("sans-serif-thin"), title.length(),
                        titleWithStyle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            views.setTextViewText(R.id.title, titleWithStyle);

            Resources resources = context.getResources();
            int cornerRadius = resources.getDimensionPixelSize(R.dimen.art_corner);
            Rect artSize = getArtworkSize(context, appWidgetManager, appWidgetId, layoutId);

            // update artwork, if available
            String bitmapString = state.metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI);
            if ( TextUtils.isEmpty(bitmapString) ) {
                bitmapString = state.metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
            }
            if ( (bitmapString != null) && (artSize != null) ) {
                // The `large` flag is passed on to the artwork cache. Once a reference is
                // returned, the finally block calls `setDisplayed(false)` on every path, including
                // failures while scaling.
                ArtworkCache.ArtworkDrawable artworkRef = ArtworkCache.getInstance(context).getArtwork(bitmapString, large);
                if ( artworkRef != null ) {
                    try {
                        Bitmap orig = artworkRef.getBitmap();
                        if ( orig != null ) {
                            try {
                                // `artSize` starts at (0,0), so `right` and `bottom` are the
                                // target width and height in pixels.
                                Bitmap scaled = Bitmap.createScaledBitmap(orig, artSize.right, artSize.bottom, true);
                                if ( scaled != null ) {
                                    artwork = roundCorners(scaled, cornerRadius, layoutId);
                                    // `roundCorners` has already drawn `scaled` into a new bitmap,
                                    // so the intermediate can be recycled here.
                                    scaled.recycle();
                                    if ( artwork != null ) {
                                        views.setImageViewBitmap(R.id.artwork, artwork);
                                        setArtwork = true;
                                    }
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "error updating widget artwork", ex);
                            } catch (Error ex) {
                                Log.e(TAG, "error updating widget artwork", ex);
                            }
                        }
                    } finally {
                        artworkRef.setDisplayed(false);
                    }
                }
            }

            // Default artwork is used when there is no URI, no cached artwork, or scaling failed.
            // This happens only when metadata is present; without metadata the artwork view is
            // left untouched.
            if ( (!setArtwork) && (artSize != null) ) {
                views.setImageViewBitmap(R.id.artwork, getDefaultArtwork(context, artSize, layoutId));
            }
        }

        // Only the rounded copy made in this call is recycled, after `updateAppWidget` has
        // received the views. The shared default artwork is never stored in `artwork`, so the
        // cache is not recycled here.
        appWidgetManager.updateAppWidget(appWidgetId, views);

        if ( artwork != null ) {
            artwork.recycle();
        }

        long end = System.currentTimeMillis();
        Log.d(TAG, "updateWidget took: " + (end - begin) + "ms");
    }

    /**
     * Paints the input through a shader into a new ARGB bitmap of the same size, leaving the input
     * for the caller to recycle. In the large layout the rounded rect stops `cornerRadius` pixels
     * short of the bottom, and that strip stays transparent. In the small layouts a strip is
     * repainted over the right edge, so only the left corners stay rounded. For example, width 200
     * and radius 16 square off x from 184 to 200.
     */
    private static Bitmap roundCorners(Bitmap bitmap, int cornerRadius, int layoutId) {
        boolean large = isLargeLayout(layoutId);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);

        paint.setAntiAlias(true);
        paint.setShader(shader);
        // large: rounded rect shortened by the radius; small: right corners are squared off below
        canvas.drawRoundRect(new RectF(0, 0, width, large ? height - cornerRadius : height),
                cornerRadius, cornerRadius, paint);
        if ( !large ) {
            canvas.drawRect(new RectF(width - cornerRadius, 0, width, height), paint);
        }

        return output;
    }

    /**
     * Guards the allocation of `artworkCache` and every read and write of its slots.
     */
    private static Object lock = new Object();
    /**
     * Created lazily with three slots by `getDefaultArtwork`.
     */
    private static Bitmap[] artworkCache = null;

    /**
     * Slot 0 holds small light artwork, slot 1 large, slot 2 small dark.
     */
    private static int getCacheIndex(int layoutId) {
        // The large check must come first. `isDarkLayout` also counts the large layout as dark, so
        // it would otherwise map to slot 2.
        return isLargeLayout(layoutId) ? 1 : (isDarkLayout(layoutId) ? 2 : 0);
    }

    private static void clearArtworkCache(int layoutId) {
        // The bitmap is detached under the lock and recycled after the lock is released.
        final int cacheIndex = getCacheIndex(layoutId);
        Bitmap bitmap = null;
        synchronized ( lock ) {
            if ( artworkCache != null ) {
                bitmap = artworkCache[cacheIndex];
                artworkCache[cacheIndex] = null;
            }
        }
        if ( bitmap != null ) {
            bitmap.recycle();
        }
    }

    /**
     * A filled slot is returned as is, ignoring `artworkSize`, so the size from the first call
     * sticks until the slot is cleared. The returned bitmap is shared, and callers must not
     * recycle it.
     */
    public static Bitmap getDefaultArtwork(Context context, Rect artworkSize, int layoutId) {
        final int cacheIndex = getCacheIndex(layoutId);
        synchronized ( lock ) {
            if ( artworkCache == null ) {
                artworkCache = new Bitmap[3];
            } else if ( artworkCache[cacheIndex] != null ) {
                return artworkCache[cacheIndex];
            }

            Resources resources = context.getResources();
            int cornerRadius = resources.getDimensionPixelSize(R.dimen.art_corner);

            // Width and height come from `right` and `bottom` and must be positive, which a
            // non-null result of `getArtworkSize` ensures.
            Bitmap orig = Bitmap.createBitmap(artworkSize.right, artworkSize.bottom, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(orig);
            // Each layout has its own slot, so the backdrop depends only on the layout itself.
            if ( !isDarkLayout(layoutId) ) {
                // light layouts get a dark backdrop behind the default artwork
                canvas.drawARGB(255, 56, 65, 74);
            }

            // The drawable is stretched to cover the whole canvas.
            Drawable artwork = ResourcesCompat.getDrawable(resources, R.drawable.ic_default_artwork, null);
            artwork.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            artwork.draw(canvas);
            // Only the rounded copy is cached; the unrounded source is recycled right away.
            artworkCache[cacheIndex] = roundCorners(orig, cornerRadius, layoutId);
            orig.recycle();

            return artworkCache[cacheIndex];
        }
    }

    // size of widget contents, excluding padding
    private static Rect getArtworkSize(Context context, AppWidgetManager appWidgetManager,
                                       int appWidgetId, int layoutId) {
        Rect contentSize;
        int displaySize;

        // Padding is read from the small background nine-patch for every layout, and it is
        // subtracted from the size the host reports.
        Rect padding = new Rect();
        Resources resources = context.getResources();
        ((NinePatchDrawable)resources.getDrawable(R.drawable.widget_small_background)).getPadding(padding);
        int contentWidthOffset = padding.left + padding.right;
        int contentHeightOffset = padding.top + padding.bottom;

        // The min width and max height are in dp and read as 0 when the host has not reported
        // them. If either is 0, the method returns null.
        Bundle option = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minWidthDp = option.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxHeightDp = option.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        if ( (minWidthDp != 0) && (maxHeightDp != 0) ) {
            // Converts dp to pixels with the screen density. For example, 110 dp at density 2.0
            // gives 220 px.
            float minWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    minWidthDp, resources.getDisplayMetrics());
            float maxHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    maxHeightDp, resources.getDisplayMetrics());

            contentSize = new Rect();
            {
                if ( isLargeLayout(layoutId) ) {
                    // height is capped at the width
                    contentSize.right = ((int)minWidthPx) - contentWidthOffset;
                    contentSize.bottom = ((int)maxHeightPx) - contentHeightOffset;
                    if ( contentSize.bottom > contentSize.right ) {
                        contentSize.bottom = contentSize.right;
                    }
                } else {
                    // square, based on the maximum height
                    contentSize.right = contentSize.bottom = ((int)maxHeightPx) - contentHeightOffset;
                }
            }

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point screenSize = new Point();
            display.getSize(screenSize);
            // The shorter side of the screen is used as the bound.
            displaySize = Math.min(screenSize.x, screenSize.y);

            if ( (contentSize.right <= 0) || (contentSize.bottom <= 0) ) {
                // fall back to 90% of the display size
                Log.d(TAG, "sanity check caught bug (0 size)");
                contentSize.right = contentSize.bottom = (int)(displaySize * 0.9f);
            } else if ( contentSize.right > displaySize ) {
                // fall back to 90% of the display size, keeping the aspect ratio
                Log.d(TAG, "sanity check caught bug (width > display)");
                // Example: display 1080 and content 1200×600 give scale 0.5 and width 972. Since
                // 972 % 20 is 12, 8 is added to reach 980, and the height becomes 490.
                float scale = contentSize.bottom / ((float)contentSize.right);
                contentSize.right = (int)(displaySize * 0.9f);
                // bump the width up to the next multiple of 20
                contentSize.right += 20 - (contentSize.right % 20);
                contentSize.bottom = (int)(contentSize.right * scale);
            }
        } else {
            // can't determine widget size; abort update
            Log.e(TAG, "getArtworkSize: minWidthDp=" + minWidthDp + ", maxHeightDp=" + maxHeightDp);
            return null;
        }
        // The final check catches non-positive results that the fallbacks can still produce, such
        // as a display size of 0.
        if ( (contentSize.right <= 0) || (contentSize.bottom <= 0) ) {
            // something is awfully wrong; abort update
            Log.e(TAG, "getArtworkSize: size=" + contentSize + ", displaySize=" + displaySize);
            return null;
        }
        return contentSize;
    }

    private static boolean isDarkLayout(int layoutId) {
        // The large layout counts as dark, so it gets the dark icons and no backdrop behind the
        // default artwork.
        return (layoutId == R.layout.widget_small_dark) ||
                (layoutId == R.layout.widget_large_default);
    }
    private static boolean isLargeLayout(int layoutId) {
        return (layoutId == R.layout.widget_large_default);
    }
}
