/*
 * Base activity for the player screens: it wires a navigation drawer, a bottom sheet holding the
 * play queue and artwork, and a set of confirmation dialogs to the player's command and fragment
 * machinery. Each dialog fragment calls back into its host from performAction, and only if it is
 * still attached to an activity. Deletion runs in steps: a DeleteInfo is built,
 * showDeleteConfirmation picks the wording and shows DeleteFromCloudDialog, and confirming it
 * passes the DeleteInfo to onDeleteSelectionConfirmed. Deferred work, such as switching sections
 * or refreshing the queue bar, goes through handler messages that hold only a weak reference to
 * the activity.
 */
package com.valreVel.cloudPlayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import com.valreVel.dialog.ActionDialogFragment;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.util.Prefs;
import com.valreVel.widget.DTSlidingQueueView;
import com.valreVel.widget.SheetEvents;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

abstract public class BasePlayerActivity extends BaseActivity
	implements FragmentManager.OnBackStackChangedListener, SheetEvents.OnSheetStateListener {

	public static class SettingsNavFragment extends ActionDialogFragment {
		@Override
		protected void performAction() {
			// A null activity means the dialog outlived its host, so the action is dropped rather
			// than crashing.
			BasePlayerActivity activity = (BasePlayerActivity)getActivity();
			if (activity != null)
				activity.startNavActivity(R.id.nav_settings);
		}
	}

	public static class OpenUriFragment extends ActionDialogFragment {
		@Override
		protected void performAction() {
			BaseActivity activity = (BaseActivity)getActivity();
			if (activity != null) {
				Uri uri = (Uri)getParcelableArg("uri");
				// A missing "itemId" argument becomes -1; the typed title travels with the URI as
				// one MediaRef so the command gets a single payload.
				long itemId = getLongArg("itemId", -1L);
				activity.postCommand(26, new MediaRef(uri, itemId, getInputText()));
			}
		}
	}

	/**
	 * Bundles the URI, item id and user-entered title that OpenUriFragment posts as one command
	 * argument.
	 */
	private static class MediaRef {
		protected Uri uri;
		protected long itemId;
		protected String title;

		public MediaRef(Uri uri, long itemId, String title) {
			this.uri = uri;
			this.itemId = itemId;
			this.title = title;
		}
	}

	public static class CreatePlaylistDialog extends ActionDialogFragment {
		@Override
		protected void performAction() {
			BasePlayerActivity activity = (BasePlayerActivity)getActivity();
			if (activity != null) {
				Bundle args = getArguments();
				// The ids come back as a Long[] because they were stored as a Serializable in the
				// arguments bundle.
				Long[] itemIds = (Long[])args.getSerializable("itemIds");
				activity.createPlaylist(getInputText(), itemIds);
			}
		}
	}

	public static class FolderAccessDialog extends ActionDialogFragment {
		@Override
		protected void performAction() {
			BasePlayerActivity activity = (BasePlayerActivity)getActivity();
			if (activity != null) {
				Bundle args = getArguments();
				// The DeleteInfo is stored on the activity before the picker starts, because the
				// picker's result arrives later through the activity, not through this dialog;
				// 1024 is the request code for that result.
				activity.pendingDeleteInfo = (DeleteInfo)args.getSerializable("deleteInfo");
				// let the user grant access to a document tree
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				activity.startActivityForResult(intent, 1024);
			}
		}
	}

	public static class DeleteFromCloudDialog extends ActionDialogFragment {
		@Override
		protected void performAction() {
			BasePlayerActivity activity = (BasePlayerActivity)getActivity();
			if (activity != null) {
				Context context = activity.getApplicationContext();
				// The checkbox state is saved as the new default for the next prompt and also
				// stamped onto this deletion before it is confirmed.
				boolean deleteFromCloud = isChecked();
				Prefs.putBoolean(context, "DeleteFromCloud", deleteFromCloud);
				Bundle args = getArguments();
				DeleteInfo deleteInfo = (DeleteInfo)args.getSerializable("deleteInfo");
				deleteInfo.deleteFromCloud = deleteFromCloud;
				activity.onDeleteSelectionConfirmed(deleteInfo);
			}
		}
	}

	/**
	 * Carries one delete or remove request through dialog argument bundles, which is why it is
	 * Serializable and keeps the URI as a string, since android.net.Uri is not Serializable.
	 */
	private static class DeleteInfo implements Serializable {
		public String uriStr = null;
		public Long[] itemIds = null;
		public Long[] mediaIds = null;
		public boolean remove = false;
		public boolean deleteFromCloud = false;
		public boolean hasLocal = false;
		public boolean hasCloud = false;

		/**
		 * Transient, so it is never serialized; after a bundle round trip it is null again and
		 * getUri parses uriStr anew.
		 */
		private transient Uri cachedUri = null;

		public DeleteInfo() {
		}

		/**
		 * Precondition: uri must be non-null, because toString is called on it right away.
		 */
		public DeleteInfo(Uri uri, Long[] itemIds, boolean remove) {
			this.uriStr = uri.toString();
			this.itemIds = itemIds;
			this.remove = remove;
		}

		public Uri getUri() {
			if (cachedUri == null) {
				cachedUri = Uri.parse(uriStr);
			}
			return cachedUri;
		}

		/**
		 * If neither flag is set, the item counts as neither cloud-only nor both, so prompts fall
		 * back to the device wording and offer no cloud checkbox.
		 */
		public boolean isCloudOnly() {
			return hasCloud && !hasLocal;
		}

		public boolean hasBothSources() {
			return hasCloud && hasLocal;
		}
	}

	public static class FolderActionDialog extends ActionDialogFragment {
		@Override
		protected void performAction() {
			BasePlayerActivity activity = (BasePlayerActivity)getActivity();
			if (activity != null) {
				Bundle args = getArguments();
				// Falls back to -1 if "FolderId" was not supplied.
				long folderId = args.getLong("FolderId", -1L);
				activity.executeCommand(21, folderId, true);
			}
		}
	}

	public static class BatteryOptimizationDialog extends ActionDialogFragment {
		/**
		 * Records "do not show again" only when the box is ticked, so unticked dismissals leave
		 * the prompt enabled.
		 */
		private void markBatteryOptDismissed() {
			Activity activity = getActivity();
			if (activity == null || !isChecked()) return;
			Prefs.putBoolean(activity.getApplicationContext(),
				"BatteryOptDoNotShow", true);
		}

		@Override
		protected void performAction() {
			Activity activity = getActivity();
			if (activity == null) return;
			// The preference is saved before the settings screen is launched, so it is kept even
			// if the launch fails.
			markBatteryOptDismissed();
			try {
				Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
				activity.startActivity(intent);
			} catch (Exception e) {
				Log.e("BasePlayerActivity", "error starting battery opt settings", e);
			}
		}

		@Override
		protected void onNegativeClick() {
			// Cancelling also honours the checkbox, so both buttons apply the user's choice.
			markBatteryOptDismissed();
		}
	}

	public static class SignInDialog extends ActionDialogFragment {
		@Override
		protected void performAction() {
			BasePlayerActivity activity = (BasePlayerActivity)getActivity();
			if (activity != null) {
				// Launches sign-in for a result under request code 1025.
				activity.startActivityForResult(
					new Intent(activity.getApplicationContext(),
						GoogleSignInActivity.class),
					1025);
			}
		}
	}

	private static boolean sInitialized = false;
	private boolean cloudEnabled = false;
	protected View contentView = null;
	private ClippedColorDrawable actionBarBackground = null;
	private DrawerLayout drawerLayout = null;
	private ActionBarDrawerToggle drawerToggle = null;
	private android.support.design.widget.q navigationView = null;
	private TextView titleView = null;
	private int lastRequestedIndex = 0;
	private View bottomSheet = null;
	private Drawable albumArtDrawable = null;
	private LayerDrawable artworkLayers = null;
	private DTSlidingQueueView queueView = null;
	private RatingBar ratingBar = null;
	private ImageView moreButton = null;
	private View scrimView = null;
	private RecyclerView playQueueList = null;
	private ArrayPlayQueue.PlayQueueAdapter queueAdapter = null;
	protected MediaControllerCompat mediaController = null;
	private AnimatorSet animatorSet = null;

	/**
	 * Precondition: deleteInfo.itemIds must be non-null, since its length is read. Example: a
	 * single cloud-only song in MediaTable gives the singular title, a message naming cloud
	 * storage and a "delete from cloud" button. Removing playlist members instead gives remove
	 * wording with no storage location.
	 */
	private void showDeleteConfirmation(DeleteInfo deleteInfo) {
		Context context = getApplicationContext();
		int messageId;
		int titleId;
		String message = null;
		int positiveButtonId = deleteInfo.isCloudOnly()
			? R.string.delete_from_cloud : R.string.delete;
		Uri uri = deleteInfo.getUri();
		// Playlist member URIs are matched first because their meaning depends on remove:
		// remove=false deletes the songs themselves, remove=true only takes them out of the
		// playlist.
		boolean isPlaylistEntries = NGMediaStore.Playlists.Members.matches(uri);
		boolean isSingleSong = deleteInfo.itemIds.length == 1;
		if (NGMediaStore.MediaTable.CONTENT_URI.equals(uri) || (isPlaylistEntries && !deleteInfo.remove)) {
			titleId = isSingleSong ? R.string.delete_song_title : R.string.delete_songs_title;
			messageId = isSingleSong ? R.string.delete_song_prompt : R.string.delete_songs_prompt;
			message = context.getString(messageId,
				context.getString(deleteInfo.isCloudOnly()
					? R.string.cloud_storage : R.string.device));
		} else if (isPlaylistEntries) {
			titleId = R.string.remove_songs_title;
			messageId = R.string.remove_songs_prompt;
			positiveButtonId = R.string.remove;
			message = null;
		} else if (NGMediaStore.Genres.CONTENT_URI.equals(uri)) {
			titleId = R.string.delete_genres_title;
			messageId = R.string.delete_genres_prompt;
			message = context.getString(messageId,
				context.getString(deleteInfo.isCloudOnly()
					? R.string.cloud_storage : R.string.device));
		} else if (NGMediaStore.Composers.CONTENT_URI.equals(uri)) {
			titleId = R.string.delete_composers_title;
			messageId = R.string.delete_composers_prompt;
			message = context.getString(messageId,
				context.getString(deleteInfo.isCloudOnly()
					? R.string.cloud_storage : R.string.device));
		} else if (NGMediaStore.Albums.CONTENT_URI.equals(uri)) {
			titleId = R.string.delete_albums_title;
			messageId = R.string.delete_albums_prompt;
			message = context.getString(messageId,
				context.getString(deleteInfo.isCloudOnly()
					? R.string.cloud_storage : R.string.device));
		} else if (NGMediaStore.Artists.CONTENT_URI.equals(uri) || NGMediaStore.Artists.ALBUM_ARTISTS_URI.equals(uri)) {
			titleId = R.string.delete_artists_title;
			messageId = R.string.delete_artists_prompt;
			message = context.getString(messageId,
				context.getString(deleteInfo.isCloudOnly()
					? R.string.cloud_storage : R.string.device));
		} else if (NGMediaStore.Folders.CONTENT_URI.equals(uri)) {
			titleId = R.string.delete_folder_title;
			messageId = R.string.delete_folder_prompt;
			message = context.getString(messageId,
				context.getString(deleteInfo.isCloudOnly()
					? R.string.cloud_storage : R.string.device));
		} else if (NGMediaStore.Playlists.CONTENT_URI.equals(uri)) {
			titleId = R.string.delete_playlists_title;
			messageId = R.string.delete_playlists_prompt;
			message = null;
		} else if (NGMediaStore.Videos.CONTENT_URI.equals(uri)) {
			titleId = isSingleSong ? R.string.delete_video_title : R.string.delete_videos_title;
			messageId = isSingleSong ? R.string.delete_video_prompt : R.string.delete_videos_prompt;
			message = context.getString(messageId,
				context.getString(deleteInfo.isCloudOnly()
					? R.string.cloud_storage : R.string.device));
		} else {
			Log.d("BasePlayerActivity", "onDeleteSelection: unhandled uri=" + uri);
			return;
		}
		// Branches that left message null use the plain prompt string with no storage location
		// inserted.
		if (message == null) {
			message = context.getString(messageId);
		}
		Bundle args = new Bundle();
		args.putSerializable("deleteInfo", deleteInfo);
		ActionDialogFragment deleteDialog = new DeleteFromCloudDialog();
		deleteDialog.setArguments(args);
		deleteDialog.setIcon(getDialogIcon()).setTitle(titleId).setMessage(message)
			.setPositiveButton(positiveButtonId).setNegativeButton(R.string.cancel);
		// The cloud checkbox appears only when the items exist both locally and in the cloud, and
		// never when only removing playlist entries; its initial state is the last saved choice.
		if (deleteInfo.hasBothSources() && !(isPlaylistEntries && deleteInfo.remove)) {
			deleteDialog.setCheckBox(R.string.delete_from_cloud_storage,
				Prefs.getBoolean(context, "DeleteFromCloud", false));
		}
		deleteDialog.show(getFragmentManager(), "DeleteDialog");
	}

	private void postMetadataUpdate(Object data) {
		// The flag passed is true only when the payload is a MediaMetadataCompat, so other
		// payloads go through the same command with it false.
		executeCommand(14, data, data instanceof MediaMetadataCompat);
	}

	private void setQueueVisible(boolean visible) {
		animateQueueBar(visible, false);
	}

	private void sendDelayedUpdate(boolean showQueue, boolean isDrag) {
		// Dropping any pending message 5 first means bursts of calls collapse into one update, run
		// 150 ms after the last call.
		handler.removeMessages(5);
		Message msg = handler.obtainMessage(5);
		// The weak reference keeps a queued message from holding a finished activity in memory;
		// the booleans travel as 1/0 in arg1 and arg2.
		msg.obj = new WeakReference<BasePlayerActivity>(this);
		msg.arg1 = showQueue ? 1 : 0;
		msg.arg2 = isDrag ? 1 : 0;
		handler.sendMessageDelayed(msg, 150);
	}

	/**
	 * Only a PlayerFragment can veto leaving; any other current fragment, including none, allows
	 * it.
	 */
	private boolean canLeaveFragment() {
		Fragment fragment = getCurrentFragment();
		if (fragment instanceof PlayerFragment) {
			PlayerFragment playerFragment = (PlayerFragment) fragment;
			if (!playerFragment.canLeave()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A playback color of 0 counts as unset and falls back to the action bar color; if that
	 * background is not set yet, the result stays 0.
	 */
	private int getThemeColor() {
		int queueColor = getPlaybackColor();
		if (queueColor == 0 && actionBarBackground != null) {
			queueColor = actionBarBackground.getColor();
		}
		return queueColor;
	}

	private static void scanPlaylists(Context context) {
		Intent scanIntent = new Intent("com.valreVel.action.SCAN_LOCAL_STORAGE");
		scanIntent.putExtra("Playlists", true);
		// The broadcast is local, so only receivers inside this app process see the playlist scan
		// request.
		LocalBroadcastManager.getInstance(context).sendBroadcast(scanIntent);
	}

	private void showDeletePermissionDialog(DeleteInfo deleteInfo) {
		Bundle args = new Bundle();
		args.putSerializable("deleteInfo", deleteInfo);
		ActionDialogFragment permissionDialog = new FolderAccessDialog();
		permissionDialog.setArguments(args);
		permissionDialog.setTitle(R.string.permission_required)
			.setMessage(R.string.delete_permission_message)
			.setPositiveButton(R.string.browse).setNegativeButton(R.string.cancel);
		permissionDialog.show(getFragmentManager(), "DeletePermissionDialog");
	}

	/**
	 * With a drawer toggle the hamburger is swapped for the arrow; without one, the action bar's
	 * own up affordance is switched instead.
	 */
	private void setHomeIndicator(boolean isArrow) {
		if (drawerToggle != null) {
			drawerToggle.setDrawerIndicatorEnabled(!isArrow);
		} else {
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(isArrow);
		}
	}

	// Animation helpers
	private void animateOverlay(final boolean show, boolean animated) {
		boolean wasVisible = isMiniPlayerVisible();
		// Nothing happens when the overlay is already in the requested state, so repeated calls do
		// not restart the animation.
		if (wasVisible != show) {
			// A running transition is cancelled first so two animator sets never drive the scrim
			// and artwork at once.
			if (animatorSet != null) {
				animatorSet.cancel();
				animatorSet = null;
			}
			bottomSheet.requestLayout();
			if (show) {
				((LinearLayoutManager) playQueueList.getLayoutManager())
					.scrollToPositionWithOffset(queueAdapter.getQueue().getCurrentIndex(), 0);
			}
			if (animated) {
				List<Animator> animators = new ArrayList<>();
				animators.add(ObjectAnimator.ofFloat(scrimView, "alpha", show ? 0.f : 1.f, show ? 1.f : 0.f));
				// When cloud is off, artwork layer 1 and the album art fade opposite to the scrim,
				// from 1 to 0 on show.
				if (!cloudEnabled) {
					float lowAlpha = 0.f;
					ValueAnimator valueAnimator = ValueAnimator.ofFloat(show ? 1.f : lowAlpha, show ? lowAlpha : 1.f);
					valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						public void onAnimationUpdate(ValueAnimator valueAnimator) {
							// The 0..1 fraction becomes a 0..255 drawable alpha; for example 0.5
							// gives 127.5, which rounds to 128.
							int alpha = Math.round(
								((Float) valueAnimator.getAnimatedValue()).floatValue() * 255.f);
							artworkLayers.getDrawable(1).setAlpha(alpha);
							albumArtDrawable.setAlpha(alpha);
						}
					});
					animators.add(valueAnimator);
				}
				animatorSet = new AnimatorSet();
				animatorSet.addListener(new AnimatorListenerAdapter() {
					public void onAnimationEnd(Animator animator) {
						// The scrim is removed from layout only after a hide finishes, so the
						// fade-out stays visible; after a show, layer 1 is hidden since it is
						// already fully transparent.
						if (!show) {
							scrimView.setVisibility(View.GONE);
						} else if (!cloudEnabled) {
							artworkLayers.getDrawable(1).setVisible(false, false);
						}
						animatorSet = null;
					}

					public void onAnimationStart(Animator animator) {
						// The scrim must be visible before a show starts, and on hide layer 1 must
						// be visible before it fades back in.
						if (show) {
							scrimView.setVisibility(View.VISIBLE);
						} else if (!cloudEnabled) {
							artworkLayers.getDrawable(1).setVisible(true, false);
						}
					}
				});
				animatorSet.playTogether(animators);
				animatorSet.start();
			} else {
				// Without animation the same end states are applied at once: scrim at full alpha
				// and visible when shown, artwork at 0 alpha and hidden behind it.
				if (!cloudEnabled) {
					artworkLayers.getDrawable(1).setAlpha(show ? 0 : 255);
					artworkLayers.getDrawable(1).setVisible(!show, false);
					albumArtDrawable.setAlpha(show ? 0 : 255);
				}
				scrimView.setVisibility(show ? View.VISIBLE : View.GONE);
				scrimView.setAlpha(show ? 1.f : 0.f);
			}
		}
	}

	// Error helpers
	private void showStoragePermissionError(boolean isVideo) {
		showErrorMessage(isVideo, R.string.storage_permission_play_error);
	}

	// Icon helpers
	private void updateQueueIcon(boolean isOpen) {
		queueView.invalidate();
		// Image level 1 selects the open-queue icon; the tint is applied only in the closed state.
		moreButton.setImageLevel(isOpen ? 1 : 0);
		setIconTint(moreButton, !isOpen);
	}

	// Navigation helpers
	private boolean isSettingsOrUpgrade(int itemId) {
		return itemId == R.id.nav_settings || itemId == R.id.nav_upgrade;
	}

	private void startNavActivity(int itemId) {
		Intent intent = null;
		switch (itemId) {
			case R.id.nav_songs:
				intent = new Intent(this, SongsActivity.class);
				break;
			case R.id.nav_albums:
				intent = new Intent(this, AlbumsActivity.class);
				break;
			case R.id.nav_artists:
				intent = new Intent(this, ArtistsActivity.class);
				break;
			case R.id.nav_playlists:
				intent = new Intent(this, PlaylistsActivity.class);
				break;
			case R.id.nav_folders:
				intent = new Intent(this, FoldersActivity.class);
				break;
			case R.id.nav_genres:
				intent = new Intent(this, GenresActivity.class);
				break;
			case R.id.nav_composers:
				intent = new Intent(this, ComposersActivity.class);
				break;
			case R.id.nav_videos:
				intent = new Intent(this, VideosActivity.class);
				break;
			case R.id.nav_radio:
				intent = new Intent(this, RadioActivity.class);
				break;
			case R.id.nav_podcasts:
				intent = new Intent(this, PodcastsActivity.class);
				break;
			case R.id.nav_upgrade:
				intent = new Intent(this, StoreActivity.class);
				break;
			case R.id.nav_settings:
				intent = new Intent(this, SettingsActivity.class);
				break;
		}
		if (intent != null) {
			startActivity(intent);
			// Settings and upgrade open over this screen and return to it on back; every other
			// section replaces it via finish. Unknown ids leave intent null and do nothing.
			if (!isSettingsOrUpgrade(itemId)) {
				finish();
			}
		}
	}

	private void navigateToSection(int targetItemId) {
		// Choosing the current section pops the whole back stack, including the first entry,
		// returning the screen to its root fragment.
		if (targetItemId == getNavigationId()) {
			FragmentManager fragmentManager = getFragmentManager();
			if (fragmentManager.getBackStackEntryCount() > 0) {
				FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(0);
				if (backStackEntry != null) {
					fragmentManager.popBackStackImmediate(backStackEntry.getId(),
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			// Another section is opened through a message delivered 250 ms later, while the drawer
			// closes; arg1 carries the target id.
			Message msg = handler.obtainMessage(1);
			msg.obj = new WeakReference<BasePlayerActivity>(this);
			msg.arg1 = targetItemId;
			handler.sendMessageDelayed(msg, 250);
			drawerLayout.closeDrawer(GravityCompat.START);
		}
	}

	protected boolean shouldInterceptBack() {
		// Back is intercepted only on screens that allow the drawer.
		return allowsDrawer();
	}

	protected boolean isNavigationEnabled() {
		return true;
	}

	protected void clearSearchListeners() {
		if (searchView != null) {
			searchView.setOnQueryTextFocusChangeListener(null);
			searchView.setOnQueryTextListener(null);
		}
	}

	protected boolean shouldShowSearch() {
		return false;
	}

	protected void handleBackPress() {
		// moveTaskToBack returns false when this activity is not the root of its task; only then
		// does normal back handling finish it.
		boolean movedTaskToBack = moveTaskToBack(false);
		if (!movedTaskToBack) {
			super.onBackPressed();
		}
	}

	protected boolean isOverlayVisible() {
		// False until the bottom sheet view has been assigned.
		return bottomSheet != null && bottomSheet.getVisibility() == View.VISIBLE;
	}

	protected boolean isBottomSheetExpanded() {
		// 3 is the expanded state
		return bottomSheetBehavior != null && bottomSheetBehavior.getState() == 3;
	}

	protected void refreshCurrentFragment() {
		Fragment currentFragment = getCurrentFragment();
		if (currentFragment instanceof PlayerFragment) {
			PlayerFragment playerFragment = (PlayerFragment) currentFragment;
			playerFragment.refresh();
		}
	}

	protected void collapseSearchView() {
		if (searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
			MenuItemCompat.collapseActionView(searchMenuItem);
		}
	}

	protected void onSetupComplete() {
	}

	protected int getNavigationId() {
		// The default of 0 means no drawer item is the current section, so navigateToSection
		// always takes its deferred branch.
		return 0;
	}

	protected int evaluateColor(float fraction, int startColor, int endColor) {
		// Besides returning the interpolated color, the status bar is recolored; fraction 0 yields
		// startColor and 1 yields endColor.
		int color = (Integer) colorEvaluator.evaluate(fraction, startColor, endColor);
		setStatusBarColor(color);
		return color;
	}

	protected void showQuantityMessage(int id, int quantity) {
		showQuantityToast(id, quantity, true);
	}

	protected void showQuantityToast(int id, int quantity, boolean isLong) {
		Context applicationContext = getApplicationContext();
		// The plural phrase is formatted with the count first and then inserted into the message
		// string; for example, 3 picks the plural form for three and fills in 3 before id's format
		// is applied.
		Toast toast = Toast.makeText(applicationContext, getString(id, String.format(
			getResources().getQuantityString(R.plurals.Nsongs, quantity), quantity)),
			isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
