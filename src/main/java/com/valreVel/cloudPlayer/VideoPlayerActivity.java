/*
 * Plays one video from the launching intent's URI in a full-screen ExoPlayer view, with fading
 * controls, a throttled seek bar, audio-focus handling and media-key handling. startPlayback turns
 * the URI into a playable one: file and http(s) URIs are used directly, and "/file/" content URIs
 * map to a readable local path. Media-store and podcast-store URIs are resolved later in
 * handleBaseMessage, which stores the URI and headers and posts MESSAGE_START_PLAYBACK back into
 * startPlayback. The player is built in onStart or onResume and released in onStop or onPause,
 * depending on API level. autoPlay, resumeWindow and resumePosition carry the position across each
 * release and rebuild. Delayed UI work such as the loading view, hiding controls, progress ticks
 * and the restart prompt runs as messages on the base class's uiHandler.
 */
package com.valreVel.cloudPlayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.NGPodcastStore;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.material.snackbar.Snackbar;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Map;

import unnamed.AlertDialogFragment;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.SimpleExoPlayer;
import unnamed.BaseActivity;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import unnamed.PathUtil;
import unnamed.PlayableItem;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import unnamed.TextMeasure;
import unnamed.VersionUtils;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import unnamed.TrackSelectionHelper;

public class VideoPlayerActivity extends BaseActivity implements View.OnClickListener {

	private final static String TAG = "VideoPlayerActivity";

	// Saved instance state keys.
	private static final String AUTO_PLAY = "auto_play";
	private static final String WINDOW = "window";
	private static final String POSITION = "position";

	/**
	 * Message codes handled in handleBaseMessage; any other code is passed on to the base class
	 * there.
	 */
	protected static final int MESSAGE_GET_MEDIA_URI = 4125;
	protected static final int MESSAGE_START_PLAYBACK = 4126;
	protected static final int MESSAGE_SHOW_LOADING = 4127;
	protected static final int MESSAGE_HIDE_CONTROLS = 4128;
	protected static final int MESSAGE_UPDATE_PROGRESS = 4129;
	protected static final int MESSAGE_PLAYER_ERROR = 4130;
	protected static final int MESSAGE_UPDATE_PLAYPOSITION = 4131;
	protected static final int MESSAGE_SHOW_RESTART_PROMPT = 4132;
	protected static final int MESSAGE_HIDE_RESTART_PROMPT = 4133;

	// Player constants
	private static final int STATE_BUFFERING = 2;
	private static final int STATE_READY = 3;
	private static final int STATE_ENDED = 4;
	private static final int TRACK_TYPE_AUDIO = 1;
	private static final int TRACK_TYPE_VIDEO = 2;
	/**
	 * Value of getTypeSupport that onTracksChanged treats as a renderer being present but unable
	 * to play the tracks.
	 */
	private static final int RENDERER_SUPPORT_UNSUPPORTED_TRACKS = 1;
	private static final int INDEX_UNSET = -1;
	/**
	 * Sentinel for "no resume position", compared in savePlaybackState and in
	 * MESSAGE_GET_MEDIA_URI to decide whether a stored play position may be applied.
	 */
	private static final long TIME_UNSET = -9223372036854775807L;

	/**
	 * Process-wide cookie store, installed as the default CookieHandler in onCreate;
	 * ACCEPT_ORIGINAL_SERVER only keeps cookies from the server that set them.
	 */
	private static final CookieManager cookieManager;

	static {
		cookieManager = new CookieManager();
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
	}

	private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
	/**
	 * Built in onCreate and used as is unless the resolved media item supplies request headers.
	 */
	private DataSource.Factory dataSourceFactory;
	private SimpleExoPlayer player;
	/**
	 * Set by showError; makes the next startPlayback prepare a new source even though the player
	 * still exists, and makes position jumps save state meanwhile.
	 */
	private boolean needsSourceReset;
	private PlayerView playerView;
	/**
	 * Track groups last checked by onTracksChanged, compared by reference so the unsupported-track
	 * toasts appear once per change; cleared whenever a new player is built.
	 */
	private TrackGroupArray lastTrackGroups;

	private DefaultTrackSelector trackSelector;
	private TrackSelectionHelper trackSelectionHelper;

	private View decorView2 = null;
	/**
	 * Last system UI flags applied or reported; the visibility listener XORs against it to find
	 * which bits the system changed.
	 */
	private int systemUiFlags = 0;

	private View insetsTargetView = null;

	private ImageView playPauseButton = null;

	private View controlsLayout = null;
	private TextView currentTimeView = null;
	private TextView durationView = null;
	private SeekBar seekBar = null;

	/**
	 * Cached navigation bar color, null until first set, so repeated calls with the same color
	 * skip the window update.
	 */
	private Integer navigationBarColor = null;

	private View loadingView = null;

	private Snackbar snackbar = null;

	/**
	 * Only set when the URI came from a media or podcast store; its play position is written back
	 * when state is saved.
	 */
	private PlayableItem currentMediaItem = null;
	/**
	 * Set when a stored play position is resumed; the next STATE_READY consumes it to build the
	 * restart snackbar, and while set it blocks showControlsIfAllowed.
	 */
	private boolean showRestartPrompt = false;

	// Saved playback state
	private boolean autoPlay;
	/**
	 * INDEX_UNSET here means the player starts from its default position instead of seeking.
	 */
	private int resumeWindow;
	private long resumePosition;

	// media source
	private Uri videoUri = null;
	/**
	 * Extra HTTP headers from the media item; when non-empty, every HTTP data source gets each of
	 * them.
	 */
	private Map<String, String> requestHeaders = null;

	private AudioManager audioManager = null;
	/**
	 * True only while a focus request is granted, so focus is abandoned at most once per grant.
	 */
	private boolean hasAudioFocus = false;
	
	/**
	 * Pauses playback when the platform reports audio becoming noisy; registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null) {
                return;
            }
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            	pauseOnFocusLoss();
            }
        }
    };
	
	/**
	 * Only when the navigation bar is currently hidden, reapplies the flags with true, which keeps
	 * just the layout flags and so lets the system bars show again.
	 */
	private void createLooper() {
		if ((systemUiFlags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
			applySystemUiVisibility(true);
		}
	}
	
	/**
	 * Only when the navigation bar is not hidden, reapplies the flags with false, which adds
	 * low-profile, hide-navigation and fullscreen so the bars go away.
	 */
	private void showNavigationBar() {
		if ((systemUiFlags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
			applySystemUiVisibility(false);
		}
	}
	
	/**
	 * Lollipop and later only; the cached color avoids setting the window color again when it has
	 * not changed.
	 */
	private void setNavigationBarColor2(int color) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return;

		if (navigationBarColor != null && navigationBarColor.intValue() == color)
			return;

		navigationBarColor = color;
		getWindow().setNavigationBarColor(navigationBarColor.intValue());
	}

	/**
	 * Content is always laid out behind the system bars; false adds flags that also hide them. The
	 * applied flags are stored so the visibility listener diffs against them.
	 */
	private void applySystemUiVisibility(boolean fullscreen) {
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

		if (!fullscreen)
			flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN;

		decorView2.setSystemUiVisibility(flags);
		systemUiFlags = flags;
	}

	@Override
	public int getLayoutResId() {
		return R.layout.activity_video_player;
	}

	// Activity lifecycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Context context = getApplicationContext();

		// Default factory for file, content and plain HTTP sources, with a fixed user agent for
		// HTTP.
		dataSourceFactory = new DefaultDataSourceFactory(context, "valreVel CloudPlayer");

		// Installing the shared manager as default lets HttpURLConnection-based requests keep
		// cookies between requests; replaced only when a different handler is in place.
		CookieHandler currentHandler = CookieHandler.getDefault();
		if (currentHandler != cookieManager) {
			CookieHandler.setDefault(cookieManager);
		}

		final Window window = getWindow();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			window.setStatusBarColor(0);

		// Transparent navigation bar in landscape, opaque black in portrait.
		setNavigationBarColor2(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0
				: 0xff000000);
		
		decorView2 = window.getDecorView();
		decorView2.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				if (isFinishing())
					return;

				// XOR gives the bits changed since the last known flags. Example: old flags had
				// HIDE_NAVIGATION and the new visibility lacks it, so the bit is set in diff and
				// clear in visibility; the system revealed the bar, so controls are shown. Any
				// other change makes the navigation bar transparent.
				int diff = systemUiFlags ^ visibility;
				systemUiFlags = visibility;

				if (((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) && ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)) {
					showControlsIfAllowed();
				} else {
					setNavigationBarColor2(0);
				}
			}
		});

		// Start with bars visible but content laid out behind them.
		applySystemUiVisibility(true);

		View rootView = findViewById(R.id.main);

		loadingView = rootView.findViewById(R.id.loading);

		playerView = (PlayerView) rootView.findViewById(R.id.player_view);
		// A down event toggles the controls and an up event performs a click; returning true
		// consumes the whole gesture so the view's own handling does not see it.
		playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
            	if (e.getAction() == MotionEvent.ACTION_DOWN) {
            		toggleControls();
            	} else if (e.getAction() == MotionEvent.ACTION_UP) {
            		v.performClick();
            	}
                return true;
            }
        });

		insetsTargetView = rootView.findViewById(R.id.snackbar_container);

		controlsLayout = rootView.findViewById(R.id.controls);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Side and bottom insets go to the snackbar container, the right inset on both sides
			// so it stays centered. Example: right 96, bottom 0 gives the container left 96, right
			// 96, bottom 0, while the controls receive only bottom 0.
			controlsLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
					int right = insets.getSystemWindowInsetRight();
					int bottom = insets.getSystemWindowInsetBottom();
	
					// pass the side and bottom insets on to the snackbar container
					View target = insetsTargetView;
					target.onApplyWindowInsets(insets.replaceSystemWindowInsets(right, 0, right, bottom));
	
					// the controls themselves only take the bottom inset
					return v.onApplyWindowInsets(insets.replaceSystemWindowInsets(0, 0, 0, bottom));
				}
			});
		}

		playPauseButton = (ImageView) rootView.findViewById(R.id.play_pause_button);
		playPauseButton.setOnClickListener(this);

		currentTimeView = (TextView) controlsLayout.findViewById(R.id.current_time);
		durationView = (TextView) controlsLayout.findViewById(R.id.duration);

		seekBar = (SeekBar) controlsLayout.findViewById(android.R.id.progress);
		seekBar.setOnSeekBarChangeListener(seekBarListener);

		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Paired with the unregisterReceiver call in onDestroy.
		IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(becomingNoisyReceiver, intentFilter);
        
		// A recreated activity restores the saved play state; a fresh start resets it to autoplay
		// from the default position.
		if (savedInstanceState != null) {
			autoPlay = savedInstanceState.getBoolean(AUTO_PLAY);
			resumeWindow = savedInstanceState.getInt(WINDOW);
			resumePosition = savedInstanceState.getLong(POSITION);
		} else {
			resetPlaybackState();
		}

		// The analytics event is logged only on first creation, not when the activity is
		// recreated.
		if (savedInstanceState == null) {
			App.logEvent(context, "dt_video_play");
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(becomingNoisyReceiver);
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Releasing first saves state from the live player, but resetPlaybackState then discards
		// it. Clearing the URI, headers and item makes the next startPlayback resolve the new
		// intent's URI from scratch.
		releasePlayer();

		requestHeaders = null;
		videoUri = null;

		currentMediaItem = null;

		resetPlaybackState();

		setIntent(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Above API 23 the player lives from onStart to onStop, so it keeps playing while visible
		// but paused in multi-window; at 23 or below it lives from onResume to onPause.
		if (Util.SDK_INT > 23) {
			startPlayback();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Util.SDK_INT <= 23) {
			startPlayback();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (Util.SDK_INT <= 23) {
			releasePlayer();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (Util.SDK_INT > 23) {
			releasePlayer();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array, as on a cancelled request, counts as denied and finishes the
		// activity.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startPlayback();
		} else {
			finish();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Reads the live player first, so the bundle holds current values; without a player the
		// last saved values are written.
		savePlaybackState();
		outState.putBoolean(AUTO_PLAY, autoPlay);
		outState.putInt(WINDOW, resumeWindow);
		outState.putLong(POSITION, resumePosition);
	}

	// OnClickListener methods
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.play_pause_button) {
			togglePlayPause();
		}
	}

	// Internal methods
	private void startPlayback() {
		Intent intent = getIntent();
		Uri uri = intent.getData();

		// The URI is resolved only once; releasePlayer keeps it for file URIs and clears it for
		// all others.
		if (videoUri == null) {
			String scheme = uri.getScheme();
			if ("file".equals(scheme) || "http".equals(scheme) || "https".equals(scheme)) {
				videoUri = uri;
			} else if ("content".equals(scheme)) {
				String path = uri.getPath();
				String auth = uri.getAuthority();

				if (path != null && path.startsWith("/file/")) {
					path = path.substring("/file".length());

					if (PathUtil.isReadableFile(path))
						videoUri = Uri.parse("file://" + path);
				} else if (NGMediaStore.authority.equals(auth) || NGPodcastStore.AUTHORITY.equals(auth)) {
					showLoadingDelayed();
					postMessage2(MESSAGE_GET_MEDIA_URI, uri);
					return;
				}
			}

			// Any URI not mapped above is passed to the player unchanged.
			if (videoUri == null)
				videoUri = uri;
		}

		// True means a storage permission request was started; playback resumes from
		// onRequestPermissionsResult.
		if (Util.maybeRequestReadExternalStoragePermission(this, new Uri[] { videoUri })) {
			hideLoading();
			return;
		}

		showLoadingDelayed();

		// One player per release cycle; later calls reuse it and only rebuild the source when
		// needsSourceReset is set.
		boolean needNewPlayer = player == null;
		if (needNewPlayer) {
			DefaultRenderersFactory renderFactory = new DefaultRenderersFactory(this);
			renderFactory.setExtensionRendererMode(1);

			AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
			trackSelector = new DefaultTrackSelector(this, trackSelectionFactory);
			lastTrackGroups = null;

			player = new SimpleExoPlayer.Builder(getApplicationContext(), renderFactory)
					.setTrackSelector(trackSelector).build();
			player.addListener(playerListener);
			trackSelectionHelper = new TrackSelectionHelper(trackSelector);
			player.setPlayWhenReady(autoPlay);
			playerView.setPlayer(player);
		}

		if (needNewPlayer || needsSourceReset) {
			DataSource.Factory sourceFactory = dataSourceFactory;
			// With headers, HTTP requests go through a wrapped factory that sets each header on
			// every data source it creates, while DefaultDataSourceFactory still handles file and
			// content URIs itself. The field is read at creation time, so a later release clearing
			// it stops adding headers.
			if (requestHeaders != null && requestHeaders.size() > 0) {
				final Context context = getApplicationContext();
				sourceFactory = new DefaultDataSourceFactory(
						context,
						null,
						new DataSource.Factory() {
							private DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(
									"valreVel CloudPlayer", null);

							@Override
							public DataSource createDataSource() {
								HttpDataSource httpDataSource = httpDataSourceFactory.createDataSource();
								if (requestHeaders != null && requestHeaders.size() > 0) {
									for (String key : requestHeaders.keySet()) {
										String value = requestHeaders.get(key);
										httpDataSource.setRequestProperty(key, value);
									}
								}
								return httpDataSource;
							}
						});
			}
			
			MediaSource mediaSource = new ProgressiveMediaSource.Factory(sourceFactory)
        			.createMediaSource(videoUri);
			// Seeking before prepare with resetPosition false keeps the resume point; without one,
			// prepare resets to the default position.
			boolean haveResumePosition = resumeWindow != INDEX_UNSET;

			if (haveResumePosition) {
				player.seekTo(resumeWindow, resumePosition);
			}
			player.prepare(mediaSource, !haveResumePosition, false);
			
			needsSourceReset = false;
		}
	}

	private void releasePlayer() {
		if (player != null) {
			// State must be read before release, since it comes from the player.
			savePlaybackState();
			player.release();
			player = null;
			trackSelector = null;
			trackSelectionHelper = null;
			abandonAudioFocus();
		}

		// Non-file sources are cleared so the next start resolves them again, fetching a fresh URI
		// and headers for store items; file URIs are kept.
		if (videoUri != null && !"file".equals(videoUri.getScheme())) {
			requestHeaders = null;
			videoUri = null;
			currentMediaItem = null;
		}
	}

	private void savePlaybackState() {
		if (player != null) {
			autoPlay = player.getPlayWhenReady();
			resumeWindow = player.getCurrentWindowIndex();
			// A negative player position is clamped to 0.
			resumePosition = Math.max(0, player.getCurrentPosition());

			// The play position is written back to the media item later, on the UI handler,
			// through MESSAGE_UPDATE_PLAYPOSITION.
			final long currentPosition = resumePosition;
			if (currentPosition != TIME_UNSET && currentMediaItem != null)
				postMessage2(MESSAGE_UPDATE_PLAYPOSITION, new Pair<PlayableItem, Long>(currentMediaItem, currentPosition));
		}
	}

	private void resetPlaybackState() {
		autoPlay = true;
		resumeWindow = INDEX_UNSET;
		resumePosition = TIME_UNSET;
	}

	/**
	 * The loading view appears only after 500 ms, so short buffering does not flash it; nothing is
	 * posted if it is visible or already pending.
	 */
	private void showLoadingDelayed() {
		if (loadingView.getVisibility() == View.VISIBLE)
			return;

		if (uiHandler.hasMessages(MESSAGE_SHOW_LOADING))
			return;

		postMessage(MESSAGE_SHOW_LOADING, null, false, 500);
	}

	/**
	 * Cancels a pending show as well, so a delayed message cannot bring the view back.
	 */
	private void hideLoading() {
		uiHandler.removeMessages(MESSAGE_SHOW_LOADING);
		loadingView.setVisibility(View.GONE);
	}

	/**
	 * Transient loss pauses, gain resumes, and permanent loss abandons focus before pausing; any
	 * other focus change is ignored.
	 */
	private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
				pauseOnFocusLoss();
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				Log.d(TAG, "AUDIOFOCUS_GAIN");
				resumeOnFocusGain();
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				Log.d(TAG, "AUDIOFOCUS_LOSS");
				abandonAudioFocus();
				pauseOnFocusLoss();
			}
		}
	};

	private void abandonAudioFocus() {
		if (!hasAudioFocus)
			return;

		audioManager.abandonAudioFocus(audioFocusListener);
		hasAudioFocus = false;
	}

	// Player.EventListener implementation

	private Player.EventListener playerListener = new Player.EventListener() {
		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
			// Reaching the end of the media finishes the activity.
			if (playbackState == STATE_ENDED) {
				finish();
				return;
			}

			if (playbackState == STATE_BUFFERING) {
				showLoadingDelayed();
			} else if (playbackState == STATE_READY) {
				hideLoading();

				// The snackbar is built once, shown 150 ms later by message and dismissed 5 s
				// after it appears. Its action seeks to the start, and a dismissal other than by
				// the action hides the system bars again.
				if (showRestartPrompt) {
					showRestartPrompt = false;

					snackbar = Snackbar.make(insetsTargetView, R.string.play_media_restart, Snackbar.LENGTH_INDEFINITE)
							.setAction(R.string.restart_play, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (player != null)
										player.seekTo(0L);
								}
							})
							.addCallback(new Snackbar.Callback() {
								@Override
								public void onDismissed(Snackbar snackbar, int event) {
									VideoPlayerActivity.this.snackbar = null;

									if (event != DISMISS_EVENT_ACTION)
										showNavigationBar();
								}

								@Override
								public void onShown(Snackbar snackbar) {
									postMessage(MESSAGE_HIDE_RESTART_PROMPT, null, false, 5000);
								}
							});

					postMessage(MESSAGE_SHOW_RESTART_PROMPT, null, false, 150);
				} else if (controlsLayout.getVisibility() == View.GONE) {
					showNavigationBar();
				}

				long duration = player.getDuration();

				// Durations of zero or less, including TIME_UNSET, show placeholder text; the
				// formatter takes seconds, hence the division by 1000.
				currentTimeView.setText(duration > 0 ? "00:00" : "--:--");
				if (duration <= 0) {
					durationView.setText(R.string.media_duration_unknown);
				} else {
					final Context context = getApplicationContext();
					durationView.setText(VersionUtils.formatElapsedTime(context, duration / 1000));
				}

				TextMeasure.fitWidthToText(durationView);
			}

			// Level 1 while playback is intended and the player is ready or buffering, else 0; the
			// button's drawable picks its icon by level.
			int pauseLevel = 0;
			if (playWhenReady && (playbackState == STATE_READY || playbackState == STATE_BUFFERING))
				pauseLevel = 1;

			playPauseButton.setImageLevel(pauseLevel);

			// Focus is requested when playback starts and not held, and abandoned once playback
			// stops.
			if (pauseLevel != 0 && !hasAudioFocus) {
				int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
				hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
			} else if (pauseLevel == 0 && hasAudioFocus) {
				abandonAudioFocus();
			}

			// The progress loop only runs while the controls are visible.
			if (controlsLayout.getVisibility() == View.VISIBLE) {
				scheduleProgressUpdate();
			}
		}

		@Override
		public void onPositionDiscontinuity(int reason) {
			// After an error, position jumps are saved so the re-prepared source resumes there.
			if (needsSourceReset) {
				savePlaybackState();
			}
		}

		@Override
		public void onPlayerError(ExoPlaybackException e) {
			showError(e);
		}

		@Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // Reference comparison: the same array reported again is not rechecked.
            if (trackGroups != lastTrackGroups) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    if (mappedTrackInfo.getTypeSupport(TRACK_TYPE_VIDEO)
                            == RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToast(R.string.video_error);
                    }
                    if (mappedTrackInfo.getTypeSupport(TRACK_TYPE_AUDIO)
                            == RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToast(R.string.media_error);
                    }
                }
                lastTrackGroups = trackGroups;
            }
        }
	};

	private void showError(Exception e) {
		// The next startPlayback prepares a new source; the dialog's OK button finishes the
		// activity, and it cannot be dismissed otherwise.
		needsSourceReset = true;

		hideLoading();
		createLooper();

		String errorString = null;

		// Below API 18 DRM is reported as unsupported; otherwise the reason picks the
		// unsupported-scheme or unknown message.
		if (e instanceof UnsupportedDrmException) {
			UnsupportedDrmException drmError = (UnsupportedDrmException) e;
			int errorId = Util.SDK_INT < 18 ? R.string.error_drm_not_supported
					: drmError.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME ? R.string.error_drm_unsupported_scheme
							: R.string.error_drm_unknown;
			errorString = getString(errorId);
		} else if (e instanceof ExoPlaybackException) {
			ExoPlaybackException originalError = (ExoPlaybackException) e;
			if (originalError.type == ExoPlaybackException.TYPE_RENDERER) {
				Exception cause = originalError.getRendererException();
				if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
					// Special case for decoder initialization failures.
					MediaCodecRenderer.DecoderInitializationException decoderInitializationException = (MediaCodecRenderer.DecoderInitializationException) cause;
					// No codec info means no usable decoder was found: a decoder query failure, a
					// missing secure decoder, or none for the MIME type. With codec info, that
					// named decoder failed to start.
					if (decoderInitializationException.codecInfo == null) {
						if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
							errorString = getString(R.string.error_querying_decoders);
						} else if (decoderInitializationException.secureDecoderRequired) {
							errorString = getString(R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
						} else {
							errorString = getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
						}
					} else {
						errorString = getString(R.string.error_instantiating_decoder, decoderInitializationException.codecInfo.name);
					}
				}
			}
		}

		// Null exceptions, such as the one posted when a store URI cannot be resolved, and
		// unmatched errors all get the generic message.
		if (errorString == null)
			errorString = getString(R.string.error_play_video);

		AlertDialogFragment errorDialog = new ErrorDialogFragment();
		errorDialog.setCancelable(false);
		errorDialog.setMessage(errorString).setPositiveTextId(R.string.ok);
		errorDialog.show(getSupportFragmentManager(), "ErrorDialog");
	}

	/**
	 * Public and static so the fragment manager can recreate it; OK finishes whichever activity
	 * hosts it.
	 */
	public static class ErrorDialogFragment extends AlertDialogFragment {
		@Override
		public void onPositiveClick() {
			final Activity activity = getActivity();
			if (activity != null)
				activity.finish();
		}
	}

	// Misc

	private void scheduleProgressUpdate() {
		// Updates the views now and reposts itself at the returned delay; -1 ends the loop until
		// something calls it again.
		long delayMs = updateProgress();
		if (delayMs == -1)
			return;

		postMessage(MESSAGE_UPDATE_PROGRESS, null, false, delayMs);
	}

	private long updateProgress() {
		if (player == null)
			return -1;

		long duration = player.getDuration();
		// Progress follows the playback position, capped at the duration.
		long progress = Math.min(duration, player.getCurrentPosition());

		// Aims the next tick at the next whole second, or just before the end. Example: progress
		// 12,345 gives 655 ms. With duration 60,000 and progress 59,800, delay is 200 but
		// remaining is 190, so 190 is used.
		long delayMs = 1000 - (progress % 1000);
		long remaining = duration - progress - 10;
		if (remaining > 0 && remaining < delayMs)
			delayMs = remaining;

		// Negative progress or a duration of zero or less, such as TIME_UNSET, leaves the views
		// unchanged.
		if (progress >= 0 && duration > 0) {
			if (currentTimeView != null) {
				final Context context = getApplicationContext();
				currentTimeView.setText(VersionUtils.formatElapsedTime(context, progress / 1000));
				TextMeasure.fitWidthToText(currentTimeView);
			}

			// Skipped while the user drags, so the thumb does not jump under the finger.
			if (seekBar != null && !userSeeking) {
				// Per-mille of the duration, e.g. 30,000 of 120,000 gives 250; values above 999
				// snap to 1000 so the end fills the bar.
				float percent = (float)progress * 1000.0f / (float)duration;
				if (percent > 999)
					percent = 1000;

				seekBar.setProgress((int) percent);
			}
		}

		// Stops the loop when paused or not ready; playerListener restarts it on the next state
		// change while the controls are visible.
		return isPlaying() ? delayMs : -1;
	}

	private boolean isPlaying() {
		return player != null && player.getPlayWhenReady() && player.getPlaybackState() == STATE_READY;
	}

	@Override
	public boolean handleBaseMessage(Message msg) {
		boolean continueProcessing = true;
		final Context context = getApplicationContext();

		switch (msg.what) {
		case MESSAGE_START_PLAYBACK: {
			startPlayback();
			break;
		}

		case MESSAGE_SHOW_LOADING: {
			loadingView.setVisibility(View.VISIBLE);
			break;
		}

		case MESSAGE_HIDE_CONTROLS: {
			hideControls();
			break;
		}

		case MESSAGE_UPDATE_PROGRESS: {
			scheduleProgressUpdate();
			break;
		}

		case MESSAGE_GET_MEDIA_URI: {
			// The item id is the URI's second path segment and must be numeric; an unresolved item
			// or missing URI posts an error with a null exception.
			Uri mediaUri = (Uri) msg.obj;

			String mediaUriString = mediaUri.toString();
			if (mediaUriString.startsWith(NGMediaStore.Media.contentUri.toString())) {
				Long mediaId = Long.parseLong(mediaUri.getPathSegments().get(1));
				currentMediaItem = new NGMediaStore.Domain(context).getItem(mediaId);
			} else if (mediaUriString.startsWith(NGPodcastStore.Episodes.CONTENT_URI.toString())) {
				Long mediaId = Long.parseLong(mediaUri.getPathSegments().get(1));
				currentMediaItem = new NGPodcastStore.Domain(context).getItem(mediaId);
			}

			Pair<Uri, Map<String, String>> uriAndHeaders = null;
			if (currentMediaItem != null) {
				uriAndHeaders = currentMediaItem.getUriAndHeaders();
			}
			if (uriAndHeaders == null) {
				Log.e(TAG, "error loading uri for video: " + mediaUriString);
				postMessage(MESSAGE_PLAYER_ERROR, null, false);
				break;
			}

			// A stored position is used only when none is pending, the item runs over 60 s, and
			// the position is past 10 s and more than 10 s from the end. Example: duration 600,000
			// and position 300,000 resumes at 300 s with the restart prompt; position 595,000 is
			// within 10 s of the end, so playback starts over.
			if (resumePosition == TIME_UNSET) {
				final long duration = currentMediaItem.getDuration();
				if (duration > 60000) {
					final long playPosition = currentMediaItem.getPlayPosition();
					if (playPosition > 10000 && Math.abs(duration - playPosition) > 10000) {
						resumeWindow = 0;
						resumePosition = playPosition;
						showRestartPrompt = true;
					}
				}
			}

			videoUri = uriAndHeaders.first;
			requestHeaders = uriAndHeaders.second;

			postMessage(MESSAGE_START_PLAYBACK, null, false);
			break;
		}

		case MESSAGE_UPDATE_PLAYPOSITION: {
			@SuppressWarnings("unchecked")
			Pair<PlayableItem, Long> itemAndPosition = (Pair<PlayableItem, Long>) msg.obj;
			// Runs on the UI handler after savePlaybackState posts the item and position.
			itemAndPosition.first.setPlayPosition(itemAndPosition.second);
			break;
		}

		case MESSAGE_PLAYER_ERROR: {
			showError((Exception) msg.obj);
			break;
		}

		case MESSAGE_SHOW_RESTART_PROMPT: {
			// Shows the snackbar only if it is still pending and not already visible.
			if (snackbar != null && !snackbar.isShown())
				snackbar.show();
			break;
		}

		case MESSAGE_HIDE_RESTART_PROMPT: {
			if (snackbar != null)
				snackbar.dismiss();
			break;
		}

		default:
			continueProcessing = super.handleBaseMessage(msg);
			break;
		}

		return continueProcessing;
	}

	// Seeking

	private long pendingSeekMs = -1;
	private boolean userSeeking = false;

	private void showControls() {
		// Any pending auto-hide is cancelled even if the controls are already visible.
		uiHandler.removeMessages(MESSAGE_HIDE_CONTROLS);
		if (controlsLayout.getVisibility() == View.VISIBLE)
			return;

		AnimatorSet set = new AnimatorSet();
		set.play(ObjectAnimator.ofFloat(controlsLayout, View.ALPHA, 0, 1)).with(ObjectAnimator.ofFloat(playPauseButton, View.ALPHA, 0, 1));
		set.setDuration(400);
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				createLooper();

				scheduleProgressUpdate();

				playPauseButton.setVisibility(View.VISIBLE);
				controlsLayout.setVisibility(View.VISIBLE);
			}
		});
		set.start();
	}

	/**
	 * Controls stay hidden while a restart prompt is pending or shown; otherwise they show and
	 * auto-hide.
	 */
	private void showControlsIfAllowed() {
		if (snackbar != null || showRestartPrompt)
			return;

		showControls();
		scheduleHideControls();
	}

	private void hideControls() {
		if (controlsLayout.getVisibility() == View.GONE)
			return;

		AnimatorSet set = new AnimatorSet();
		set.play(ObjectAnimator.ofFloat(controlsLayout, View.ALPHA, 1, 0)).with(ObjectAnimator.ofFloat(playPauseButton, View.ALPHA, 1, 0));
		set.setDuration(400);
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				// The bars hide as the fade starts; the views go and progress ticks stop only when
				// it ends.
				applySystemUiVisibility(false);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				playPauseButton.setVisibility(View.GONE);
				controlsLayout.setVisibility(View.GONE);

				uiHandler.removeMessages(MESSAGE_UPDATE_PROGRESS);
			}
		});
		set.start();
	}
	
	private void toggleControls() {
		// With a snackbar up, a tap only dismisses it.
		if (snackbar != null) {
			snackbar.dismiss();
			return;
		}

		if (controlsLayout.getVisibility() == View.VISIBLE)
			hideControls();
		else {
			showControlsIfAllowed();
		}
	}

	/**
	 * Seeks during a drag are throttled to one per 250 ms. Example: with duration 120,000 and
	 * progress 250, the target is 30,000 ms. Events at 0, 100 and 300 ms after the drag starts
	 * seek, defer, then seek, because lastSeekMs is reset to 0 at the start.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		private long lastSeekMs = 0;
		private boolean seekPending = false;

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			lastSeekMs = 0;
			userSeeking = true;
			seekPending = false;
			pendingSeekMs = -1;
			uiHandler.removeMessages(MESSAGE_HIDE_CONTROLS);
			uiHandler.removeMessages(MESSAGE_UPDATE_PROGRESS);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser && player != null) {
				long duration = player.getDuration();

				long pos = (duration * progress) / 1000;
				pendingSeekMs = pos;

				updateProgress();

				long currentTime = SystemClock.elapsedRealtime();
				long timeDiff = currentTime - lastSeekMs;
				if (timeDiff > 250) {
					lastSeekMs = currentTime;
					player.seekTo(pos);
					pendingSeekMs = -1;
				} else {
					seekPending = true;
				}
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Sends the last deferred target on release; the pendingSeekMs check skips it when the
			// last drag event was already sent.
			if (seekPending && pendingSeekMs != -1) {
				player.seekTo(pendingSeekMs);
			}

			userSeeking = false;
			scheduleProgressUpdate();
			scheduleHideControls();
			pendingSeekMs = -1;
		}
	};

	// Timeouts

	private void scheduleHideControls() {
		// Auto-hide applies only while playback is intended; paused controls stay visible.
		if (player == null || !player.getPlayWhenReady())
			return;

		postMessage(MESSAGE_HIDE_CONTROLS, null, false, 3000);
	}

	// Media controls

	private void togglePlayPause() {
		if (player == null)
			return;

		boolean shouldPlay = !player.getPlayWhenReady();

		player.setPlayWhenReady(shouldPlay);
		// Pausing shows the controls, and with no hide scheduled they stay up; playing schedules
		// auto-hide.
		if (!shouldPlay)
			showControls();
		else
			scheduleHideControls();
	}

	// media control keys
	private void resumeOnFocusGain() {
		// Plays only if paused; used by focus gain and the play key.
		if (player == null)
			return;

		if (!player.getPlayWhenReady())
			togglePlayPause();
	}

	private void pauseOnFocusLoss() {
		// Pauses only if playing; used by focus loss, noisy audio and the pause key.
		if (player == null)
			return;

		if (player.getPlayWhenReady())
			togglePlayPause();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Media keys act on key up but are consumed on both down and up, so the system does not
		// handle them as well.
		final boolean keyUp = event.getAction() == KeyEvent.ACTION_UP;
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				if (keyUp) resumeOnFocusGain();
				return true;

			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				if (keyUp)	pauseOnFocusLoss();
				return true;

			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				if (keyUp) togglePlayPause();
				return true;

			// These media keys are swallowed without any action.
			case KeyEvent.KEYCODE_MEDIA_STOP:
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			case KeyEvent.KEYCODE_MEDIA_CLOSE:
			case KeyEvent.KEYCODE_MEDIA_EJECT:
			case KeyEvent.KEYCODE_MEDIA_RECORD:
			case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
			case KeyEvent.KEYCODE_MEDIA_TOP_MENU:
			case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
			case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
			case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
			case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
				return true;
		}

		return super.dispatchKeyEvent(event);
	}
}
