/*
 * Shows one podcast's episodes under a collapsing header with artwork, a title and a floating
 * action button. Intent extras fill in the first display. A CursorLoader on the podcast's row,
 * started in onResume, then refreshes the title, artwork, subscription state and menu, and once
 * per instance may start PodcastUpdateService to refresh the feed. Menu actions and onDestroy post
 * messages that handleBaseMessage turns into content-provider updates or episode downloads. On
 * Lollipop and later the shared-element enter transition is tuned, and the FAB stays hidden until
 * that transition ends.
 */
package com.valreVel.cloudPlayer;

import android.animation.TimeInterpolator;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.transition.Transition;
import android.transition.TransitionSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.providers.NGPodcastStore;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import unnamed.ArtworkCache;
import unnamed.ArtworkCache.ArtworkDrawable;
import unnamed.ArtworkCache.ArtworkListener;
import unnamed.ColorUtils;
import unnamed.ContentUtils;
import unnamed.PodcastEpisodesFragment;
import unnamed.SettingsUtils;
import unnamed.SubscribeActivity;
import unnamed.TextMeasure;

public class PodcastEpisodesActivity extends SubscribeActivity
	implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * No-op transition listener, so the anonymous subclass in onCreate overrides only start and
	 * end.
	 */
	static class EmptyTransitionListener implements Transition.TransitionListener {

		private EmptyTransitionListener() { }

		@Override
		public void onTransitionCancel(Transition arg0) { }

		@Override
		public void onTransitionEnd(Transition arg0) { }

		@Override
		public void onTransitionPause(Transition arg0) { }

		@Override
		public void onTransitionResume(Transition arg0) { }

		@Override
		public void onTransitionStart(Transition arg0) { }

	}

    private PodcastEpisodesFragment episodesFragment = null;

    private FloatingActionButton fab = null;

	private ImageView artworkImage = null;
	private ArtworkCache.ArtworkDrawable currentArtwork = null;

	/**
	 * Set from NewCount on each cursor load; onDestroy uses it to decide whether to mark episodes
	 * as viewed.
	 */
	private boolean hasNewEpisodes = false;

	/**
	 * Starts true so the download item is shown until the first cursor says otherwise.
	 */
	private boolean hasUndownloaded = true;
	private boolean subscribed = false;
	private long podcastId = -1;
	private String podcastTitle = null;
	/**
	 * Updated only by the offset listener added on Lollipop and later, so it stays false below
	 * that.
	 */
	private boolean toolbarCollapsed = false;
	/**
	 * Makes the feed update check in updateFromCursor run at most once per activity instance.
	 */
	private boolean updateChecked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes before
		// super.onCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
		}
		super.onCreate(savedInstanceState);

		Context c = getApplicationContext();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setSharedElementsUseOverlay(false);
			getWindow().setBackgroundDrawableResource(android.R.color.transparent);

			long fadeDuration = getWindow().getTransitionBackgroundFadeDuration();
			// The enter transitions below get the original duration, so the background fade
			// outlasts them by 50 ms; for example, with a 300 ms fade the transitions run 300 ms
			// and the background fades over 350 ms.
			getWindow().setTransitionBackgroundFadeDuration(fadeDuration + 50);

			Transition enterTransition = getWindow().getSharedElementEnterTransition();
			// When the enter transition is a set, each child gets the decelerate interpolator;
			// otherwise only the duration changes.
			if (enterTransition instanceof TransitionSet) {
				TimeInterpolator interpolater = new DecelerateInterpolator();
				TransitionSet ts = (TransitionSet)enterTransition;
				int n =ts.getTransitionCount();
				for (int i = 0; i < n; ++i) {
					Transition t = ts.getTransitionAt(i);
					t.setInterpolator(interpolater);
				}
			}
			enterTransition.setDuration(fadeDuration);
			enterTransition.addListener(new EmptyTransitionListener() {
				@Override
				public void onTransitionStart(Transition transition) {
					fab.setVisibility(View.GONE);
				}

				@Override
				public void onTransitionEnd(Transition transition) {
					// The FAB is shown with its animation only after the shared element has
					// landed.
					onSharedElementEnterEnd();
					fab.show();
				}
			});

			Transition t = getWindow().getEnterTransition();
			if (t != null) {
				t.setDuration(fadeDuration);
			}

			t = getWindow().getReturnTransition();
			if (t != null) {
				t.setDuration(fadeDuration);
			}

			appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
				@Override
				public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
					// i is the app bar's offset (0 or below). Example: with a scroll range of 400
					// and a toolbar height of 56, collapsed becomes true once |i| is 344 or more,
					// that is, within one toolbar height of full collapse.
					toolbarCollapsed = (Math.abs(i) - appBarLayout.getTotalScrollRange() >= -toolbar.getHeight());
				}
			});
		}

		Intent intent = getIntent();
		boolean visible = intent.getBooleanExtra("PlayerVisible", false);
        if (!visible) {
            findViewById(R.id.now_playing_container).setVisibility(View.GONE);
            // With no now-playing bar, its height is zeroed so that layout reserves no space for
            // it.
            TextMeasure.setHeight(findViewById(R.id.now_playing_container), 0);
        }

        // Defaults to -1 when the extra is absent.
        podcastId = intent.getLongExtra("PodcastId", -1);
        podcastTitle = intent.getStringExtra("PodcastTitle");
		setTitle(podcastTitle);

        artworkImage = (ImageView)findViewById(R.id.track_info_album_art_image);

        String artworkPath = intent.getStringExtra("PodcastArtworkUri");
        loadArtwork(artworkPath);

		subscribed = intent.getBooleanExtra("PodcastSubscribed", false);

        fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(fabClickListener);
        updateFabIcon();

		// On first creation the fragment gets the intent's description; on recreation the restored
		// fragment is found by its tag instead.
		if (savedInstanceState == null) {
			androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			episodesFragment = PodcastEpisodesFragment.newInstance(podcastId);
			String description = intent.getStringExtra("PodcastDescription");
			episodesFragment.setDescription(description);

			ft.add(R.id.fragment_container, episodesFragment, "PodcastEpisodesFragment");

			ft.commit();
		} else {
			episodesFragment = (PodcastEpisodesFragment)getSupportFragmentManager().findFragmentByTag("PodcastEpisodesFragment");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("PodcastId", podcastId);
		outState.putString("PodcastTitle", podcastTitle);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		podcastId = savedInstanceState.getLong("PodcastId");
		podcastTitle = savedInstanceState.getString("PodcastTitle");
	}

	@Override
	public int getLayoutResId() {
		return R.layout.activity_podcast_episodes;
	}

	@Override
	public float getAppBarElevation() {
		// the shell takes this as the app bar's alpha (setHeaderAlpha): the bar, its title, up arrow and menu show in full
		return 1;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reusing a fixed loader id means later resumes reconnect to the existing loader instead
		// of creating a new one.
		getLoaderManager().initLoader(597510399, null, this);
	}

	@Override
	public void onDestroy() {
		// Relies on the NewCount from the last loaded cursor.
		if (hasNewEpisodes) {
			// mark new episodes as viewed
			postMessage2(18401);
		}
        // Passing null marks the current artwork as no longer displayed and clears the image.
        setArtwork((ArtworkCache.ArtworkDrawable)null);
		super.onDestroy();
	}

	@Override
	public void finishAfterTransition() {
		// When the toolbar is collapsed, the shared-element return animation is skipped and the
		// activity finishes plainly.
		if (toolbarCollapsed) {
			finish();
		} else {
			super.finishAfterTransition();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// updateFromCursor reads each of these columns with getColumnIndexOrThrow, so dropping one
		// from this list makes it throw.
		List<String> projection = new ArrayList<String>();
		projection.add("FullTitle");
		projection.add("Author");
		projection.add("ArtworkPath");
		projection.add("SubscriptionCount");
		projection.add("Description");
		projection.add("EpisodeCount");
		projection.add("DownloadedCount");
		projection.add("NewCount");
		projection.add("LastUpdate");
		Uri uri = NGPodcastStore.Podcasts.getPodcastUri(podcastId);
		Context c = getApplicationContext();
		CursorLoader loader = new CursorLoader(c, uri,
				projection.toArray(new String[projection.size()]), null, null, null);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		updateFromCursor(loader, c);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	public void updateFromCursor(Loader<Cursor> loader, Cursor c) {
		// An empty or missing row leaves the display as it is.
		if (c == null || !c.moveToFirst()) {
			return;
		}

		podcastTitle = c.getString(c.getColumnIndexOrThrow("FullTitle"));
		String podcastDescription = c.getString(c.getColumnIndexOrThrow("Description"));
		String artworkPath = c.getString(c.getColumnIndexOrThrow("ArtworkPath"));
		boolean subscribed = c.getInt(c.getColumnIndexOrThrow("SubscriptionCount")) > 0;
		// only bother to show the menu item if all episodes have not been downloaded
		boolean undownloaded = c.getInt(c.getColumnIndexOrThrow("DownloadedCount")) !=
				c.getInt(c.getColumnIndexOrThrow("EpisodeCount"));
		hasNewEpisodes = c.getInt(c.getColumnIndexOrThrow("NewCount")) > 0;
		// Example: with DownloadedCount 5 and EpisodeCount 8, undownloaded is true and the
		// download item shows; with both at 8 it hides. The menu is rebuilt only when either flag
		// changes, since onCreateOptionsMenu reads these fields.
		if (this.hasUndownloaded != undownloaded || this.subscribed != subscribed) {
            this.hasUndownloaded = undownloaded;
            this.subscribed = subscribed;
            invalidateOptionsMenu();
        }

		if (artworkPath != null) {
			String artworkUri = "file://" + artworkPath;
            loadArtwork(artworkUri);
		}
		setTitle(podcastTitle);
		updateFabIcon();

		// A subscribed podcast keeps whatever description the fragment already has.
		if (!this.subscribed) {
			episodesFragment.setDescription(podcastDescription);
		}

		if (!updateChecked) {
			updateChecked = true;
			Context c2 = getApplicationContext();
			boolean shouldDownloadArtwork = SettingsUtils.shouldDownloadArtwork(c2);
			long lastInfoUpdateTime = c.getLong(c.getColumnIndexOrThrow("LastUpdate"));
			// An hour is 3,600,000 ms, so an update 90 minutes old counts as stale. In the
			// condition below, && binds tighter than ||, so a LastUpdate of 0 triggers an update
			// even when artwork downloads are off.
			boolean lastUpdateFinished = System.currentTimeMillis() - lastInfoUpdateTime > 60 * 60 * 1000;

			// update if the info is older than an hour or was never updated
			if (shouldDownloadArtwork && lastUpdateFinished || lastInfoUpdateTime == 0) {
				Intent intent = new Intent(c2, PodcastUpdateService.class);
				String action;
				// The subscribed-podcasts action is used only when the podcast is subscribed and
				// artwork downloads are allowed; otherwise only this feed is updated.
				if (this.subscribed && shouldDownloadArtwork) {
					action = "com.valreVel.podcast.update_subscribed_podcasts";
				} else {
					action = "com.valreVel.podcast.update_feed";
				}
				intent.setAction(action);
				intent.putExtra("podcast_id", this.podcastId);
				intent.putExtra("mark_new", false);
				startService(intent);
			}
		}
	}

    /**
     * The icon matches the click handler: play when subscribed, add when not.
     */
    void updateFabIcon() {
		int fabIcon = R.drawable.ic_play_circle_fill_white_24px;
		if (!subscribed) {
			fabIcon = R.drawable.ic_add_circle_white_24px;
		}
        fab.setImageResource(fabIcon);
    }

	/**
	 * Skips null or an unchanged URI. A cache hit with argument 1 is shown at once. Otherwise any
	 * cached entry with argument 0 is shown while argument 1 loads asynchronously; a null load
	 * result is ignored and leaves the current image.
	 */
	void loadArtwork(final String uri) {
		if (uri == null) {
			return;
		}

		if (currentArtwork != null && uri.equals(currentArtwork.getUri())) {
			return;
		}

        ArtworkCache.ArtworkDrawable artwork = ArtworkCache.getInstance().getCached(uri, 1);
        if (artwork != null) {
            setArtwork(artwork);
        } else {
            artwork = ArtworkCache.getInstance().getCached(uri, 0);
            if (artwork != null) {
                setArtwork(artwork);
            }
            ArtworkCache.getInstance().load(uri,
					1,
					new ArtworkListener() {
						@Override
						public void onArtworkLoaded(ArtworkDrawable artwork) {
							if (artwork == null) {
								return;
							}
							setArtwork(artwork);
						}
                    });
        }
    }

    private void setArtwork(ArtworkDrawable artwork) {
        // The new drawable is shown before the old one is marked as not displayed.
        ArtworkDrawable oldArtwork = currentArtwork;

        currentArtwork = artwork;

        artworkImage.setImageDrawable(currentArtwork);

        if (oldArtwork != null) {
            oldArtwork.setDisplayed(false);
        }

        if (currentArtwork != null) {
            Bitmap src = currentArtwork.getBitmap();
            // Samples the pixel 5 px in from the left and 5 px up from the bottom; for a 300 px
            // high bitmap that is (5, 295).
            int color = src.getPixel(5, src.getHeight() - 5);
            setToolbarColor(color);
        }
    }

	private void setToolbarColor(int color) {
		artworkImage.setBackgroundColor(color);

		// for darker colors, use the color for the toolbar scrim and
		// a darker variant for the status bar scrim
		if (androidx.core.graphics.ColorUtils.calculateLuminance(color) < 0.6) {
			collapsingToolbar.setContentScrimColor(color);
			collapsingToolbar.setStatusBarScrimColor(ColorUtils.darkenDefault(color));
		}
	}

	@Override
	public int getNormalControlColor() {
		return Color.WHITE;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_podcast_episodes, menu);

		MenuItem item = menu.findItem(R.id.action_unsubscribe);
		if (item != null) {
			// The unsubscribe and download items follow the flags that updateFromCursor keeps
			// current.
			item.setVisible(subscribed);
		}
		item = menu.findItem(R.id.action_download);
		if (item != null) {
			item.setVisible(hasUndownloaded);
		}
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
			case R.id.action_unsubscribe:
				showUnsubscribeDialog(podcastId, podcastTitle);
				break;
			case R.id.action_download:
				// download new episodes
				postMessage2(18400);
				break;
			default:
				return super.onOptionsItemSelected(item);
        }
        return true;
    }

	@Override
	public boolean handleBaseMessage(Message msg) {
		boolean handled = true;
		Context c = getApplicationContext();
		switch(msg.what) {
			case 18401: {
				// mark new episodes as viewed
				ContentValues values = new ContentValues(1);
				// Clears IsNew on every episode of this podcast in one update.
				values.put("IsNew", false);
				Uri uri = NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId);
				c.getContentResolver().update(uri, values, null, null);
				break;
			}
			case 18400: {
				// download episodes that have no local file yet
				Uri uri = NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId);
				// Episodes with no local file, newest first; the toast reports how many downloads
				// were queued.
				String where = "Location IS NULL";
				ArrayList<Long> episodes = ContentUtils.getLongs(c, uri,
						"_id", where, null, "PublicationDate DESC");
				if (episodes != null && episodes.size() > 0) {
					long episodeIds[] = new long[episodes.size()];
					for (int i = 0; i < episodeIds.length; ++i) {
						episodeIds[i] = episodes.get(i);
					}
					Intent intent = new Intent(c, PodcastUpdateService.class);
					final String action = "com.valreVel.podcast.download_episode";
					intent.setAction(action);
					intent.putExtra("episode_ids", episodeIds);
					c.startService(intent);
					showQuantityToast(R.string.download, R.plurals.new_episodes, episodeIds.length);
				}
				break;
			}
			default:
				handled = super.handleBaseMessage(msg);
		}
		return handled;
	}

	/**
	 * Subscribed podcasts play at once; otherwise the click schedules an update for this podcast.
	 */
	private FloatingActionButton.OnClickListener fabClickListener = new FloatingActionButton.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (subscribed) {
				play(podcastId);
			} else {
				scheduleUpdate(podcastId);
			}
		}
	};

}
