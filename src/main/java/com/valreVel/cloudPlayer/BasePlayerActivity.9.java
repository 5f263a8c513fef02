/*
 * Base activity for the player screens. It lays out the shared player window and pads it for the
 * system bars, keeps the toolbar, drawer and title in step with the fragment back stack, and sets
 * up cast route discovery and license checking. It also handles storage-permission and data-use
 * checks and deletes playlists, playlist members and media files. Two flows need a trip out of the
 * app and back, so their pending state is kept in fields until onActivityResult resumes them.
 * FolderAccessDialog stores a DeleteInfo and opens the folder-tree picker with request 1024. The
 * ringtone id in pendingItemId waits for the write-settings grant checked under request 1027.
 */
package com.valreVel.cloudPlayer;
import android.Manifest;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.DTBottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.valreVel.dialog.ActionDialogFragment;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.util.DeviceUtils;
import com.valreVel.util.FileUtils;
import com.valreVel.util.PathUtils;
import com.valreVel.util.TextViewUtils;
import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;

public abstract class BasePlayerActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener, com.valreVel.widget.SheetLayout.OnSheetStateListener {
	
	private static boolean sInitialized = false;

	/**
	 * Static, so it is shared by every instance of this class and its subclasses; the insets
	 * listener stores the top system-window inset here.
	 */
	protected static int bottomOffset = 0;
	/**
	 * Set once in onCreate: true when contentView already reports a top inset at creation time.
	 */
	private boolean mFirstResume = false;
	private com.google.android.vending.licensing.LicenseChecker licenseChecker = null;
	/**
	 * Created only on API 21+ when the layout has a nav drawer; whether it is null decides how
	 * setStatusBarColor applies a colour.
	 */
	private ClippedColorDrawable actionBarBackground = null;
	private DrawerLayout drawerLayout = null;
	private ActionBarDrawerToggle drawerToggle = null;
	private android.support.design.widget.q navigationView = null;
	private TextView titleView = null;
	/**
	 * Receives the right system-window inset from the insets listener in onCreate.
	 */
	private int lastRequestedIndex = 0;

	// our options menu
	private MenuItem searchMenuItem = null;

	private boolean fragmentFlag = false;

	// play request info
	private boolean pausedBySearch = false;

	private MenuItem castMenuItem = null;

	private ActionMode actionMode = null;

	protected FloatingActionButton fabButton = null;
	private DTBottomSheetBehavior bottomSheetBehavior = null;
	private ImageView albumArt = null;

	protected MediaRouter mediaRouter;
	private MediaRouteSelector mediaRouteSelector;

	private TextView subtitleView = null;
	private MediaRouteButton mediaRouteButton = null;
	
	private View emptyView = null;
	protected View contentView = null;

	/**
	 * Both pending fields hold a target across an activity round-trip and are cleared once it has
	 * been acted on or cancelled.
	 */
	private Long pendingItemId = null;
	private DeleteInfo pendingDeleteInfo = null;

	@Override
    protected int getLayoutResId() {
        return R.layout.activity_player_base;
    }
	
	/**
	 * With the clipped drawable in place, recolouring it repaints the strip drawn behind the
	 * status-bar inset; otherwise the colour goes through applyStatusBarColor.
	 */
	protected void setStatusBarColor(int color) {
		if (actionBarBackground != null) {
			actionBarBackground.setColor(color);
		} else {
			applyStatusBarColor(color);
		}
	}
    
    /**
     * Returns true on API below 23 or when the permission is already granted. Otherwise it asks
     * again only when a rationale should be shown, else it shows the permission error, and it
     * returns false either way so the caller must wait.
     */
    protected boolean ensureStoragePermission(int requestCode) {
    	boolean have_permission = true;
    	if (Build.VERSION.SDK_INT >= 23) {
    		if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    			if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
    				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
    			} else {
    				showStoragePermissionError(true);
    			}
    			have_permission = false;
    		}
    	}
    	return have_permission;
    }

	protected boolean checkDataUseConsent(int flags) {
		boolean have_consent = true;
		// Bit 1 of flags skips the check, so flags = 1 returns true even if data use is off; flags
		// = 0 with data use off shows a dialog whose positive button opens settings.
		if ((flags & 1) == 0 && !AppSettings.isDataUseAllowed(getApplicationContext())) {
			ActionDialogFragment data_use_dialog = new SettingsNavFragment();
			data_use_dialog.setTitleRes(R.string.data_use_required).
				setMessageRes(R.string.playback_data_use_request).
				setPositiveRes(R.string.open_settings).
				setNegativeRes(R.string.cancel);
			data_use_dialog.show(getFragmentManager(), "DataUseDialog");
			have_consent = false;
		}
		return have_consent;
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		Context context = getApplicationContext();

		// Result of the folder-tree picker launched by FolderAccessDialog.
		if (request == 1024) {
			if (result == RESULT_OK) {
				// take persistable Uri Permission for future use
				getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				// The saved delete is posted only after the grant is persisted, then cleared so it
				// runs once; a cancelled picker drops it.
				if (pendingDeleteInfo != null) {
					postMessage(7, pendingDeleteInfo);
					pendingDeleteInfo = null;
				}
			} else {
				pendingDeleteInfo = null;
			}
		} else if (request == 1024) {
			if (result == 3 || result == 4) {
				if (titleView != null) titleView.setText(R.string.upgrade);
				if (result == 4 && data != null && data.getBooleanExtra("Upgrade", false)) {
					startNavActivity(R.id.nav_upgrade);
				}
			}
		} else if (request == 1025) {
			// google sign in activity returned
			if (result != 2) {
				if (titleView != null) titleView.setText(R.string.upgrade);
				Toast toast = Toast.makeText(context, R.string.cloud_playlists_enabled, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} else if (request == 1026) {
			if (result != 2) {
				Toast toast = Toast.makeText(context, R.string.cloud_playlists_disabled, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} else if (request == 1027) {
			// return from write settings permission check
			if (!Settings.System.canWrite(context)) {
				Toast toast = Toast.makeText(context, R.string.ringtone_permission_error, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				// Applies the ringtone request that was saved before the user was sent to the
				// write-settings screen, then clears it.
				if (pendingItemId != null) {
					setRingtone(pendingItemId);
					pendingItemId = null;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Each press closes one layer, most transient first: expanded sheet, open drawer, action
		// mode, expanded search view, then one fragment; handleBackPress runs only when the back
		// stack is empty.
		if (isBottomSheetExpanded()) {
			collapseOrExpandSheet(false, true);
		} else if (drawerLayout != null && drawerLayout.isDrawerVisible(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else if (actionMode != null) {
			actionMode.finish();  
		} else if (searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
			MenuItemCompat.collapseActionView(searchMenuItem);
		} else {
			int back_count = getFragmentManager().getBackStackEntryCount();
			if (back_count > 0) {
				getFragmentManager().popBackStack();
			} else {
				handleBackPress();
			}
		}
	}

	@Override
	public void onBackStackChanged() {
		boolean noNavigationId = getNavigationId() == 0;
		boolean isRoot = isNavigationRoot();
		// The home indicator gets true below the navigation root, or on any screen whose
		// navigation id is 0.
		setHomeIndicator(!isRoot || noNavigationId);
		if (isRoot) {
			int titleResId = getTitleResId();
			if (titleResId != 0) {
				setTitle(titleResId);
			}
		}
		// keep the drawer selection in sync with the current screen
		if (navigationView != null) {
			MenuItem item = navigationView.getMenu().findItem(getNavigationId());
			if (item != null) {
				item.setChecked(isRoot);
			}
		}
		// Toolbar, drawer mode and status colour are re-read only when the subclass asks; padding,
		// menu and views are refreshed on every change.
		if (shouldUpdateAppearance()) {
			applyToolbarMode(getToolbarMode());
			applyDrawerMode(getDrawerMode());
			setStatusBarColor(getStatusBarColor());
			refreshToolbar();
		}
		updateContentPadding();
		invalidateOptionsMenu();
		refreshViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// ActionBarDrawerToggle has to be told about configuration changes to keep its indicator
		// in sync.
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}


	protected void collapseOrExpandSheet(boolean full_expansion, boolean immediate) {
		// Does nothing when the sheet is already in the requested state or when the overlay is not
		// visible.
		if (isBottomSheetExpanded() != full_expansion && isOverlayVisible()) {
			if (full_expansion) {
				// full sheet expansion
				bottomSheetBehavior.b(3);
			} else {
				// collapsed sheet
				bottomSheetBehavior.b(4);
			}
		}
	}

	/**
	 * Starts the sign-in activity with request 1025; the null check covers a dialog whose activity
	 * is gone.
	 */
	public static class SignInDialog extends ActionDialogFragment {
		@Override
		protected void performAction() {
			BasePlayerActivity activity = (BasePlayerActivity) getActivity();
			if (activity != null) {
				activity.startActivityForResult(new Intent(activity.getApplicationContext(), GoogleSignInActivity.class), 1025);
			}
		}
	}

	public static class FolderActionDialog extends ActionDialogFragment {
		@Override
		protected void performAction() {
			BasePlayerActivity activity = (BasePlayerActivity) getActivity();
			if (activity != null) {
				// A missing FolderId argument is sent as -1 with message 21.
				long folderId = getArguments().getLong("FolderId", -1);
				
				activity.sendMessage(21, Long.valueOf(folderId), true);
			}
		}
	}

	/**
	 * The bottom bound is capped at clipHeight, so the colour fills only the status-bar band even
	 * when its view is taller. For example, bounds 0..200 with clipHeight 72 become 0..72, and
	 * before any inset arrives (clipHeight 0) the height is zero.
	 */
	private static class ClippedColorDrawable extends ColorDrawable {
		private int clipHeight = 0;
		
		public ClippedColorDrawable(int color) {
			super(color);
		}
		
		public void setMaxHeight(int height) {
			clipHeight = height;
		}
		
		@Override
		public void setBounds(int left, int top, int right, int bottom) {
			super.setBounds(left, top, right, Math.min(bottom, clipHeight));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getApplicationContext();

		fabButton = (FloatingActionButton) findViewById(R.id.fab);
		if (fabButton != null) {
			fabButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onSetupComplete();
				}
			});
		}

		contentView = findViewById(R.id.main_container);
		this.mFirstResume = (TextViewUtils.getTopInset(contentView) > 0);

		// Registered so that onBackStackChanged runs after every fragment transaction.
		getFragmentManager().addOnBackStackChangedListener(this);

		if (Build.VERSION.SDK_INT >= 21) {
			// These flags let the content draw behind the system bars, so the insets listener
			// below must add the padding itself.
			setSystemUiFlags(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
			
			View navDrawer = findViewById(R.id.nav_drawer_layout);
			// Without a drawer layout the status bar is coloured directly and no insets listener
			// is installed.
			if (navDrawer == null) {
				applyStatusBarColor(getStatusBarColor());
			} else {
				// plug in the handler to pad for translucent status and navigation bars
				actionBarBackground = new ClippedColorDrawable(getStatusBarColor());
				navDrawer.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
					@Override
					public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
						final int paddingTop, paddingLeft, paddingRight, paddingBottom;
						WindowInsets new_insets = insets;
						// When there are no system-window insets, the insets are returned
						// unchanged and nothing is padded.
						if (insets.hasSystemWindowInsets()) {
							paddingLeft = insets.getSystemWindowInsetLeft(); 
							paddingRight = insets.getSystemWindowInsetRight(); 
							paddingTop = insets.getSystemWindowInsetTop();
							paddingBottom = insets.getSystemWindowInsetBottom(); 

					    	// handle the status bar area
							actionBarBackground.setMaxHeight(paddingTop);
							// A root view that fits system windows gets insets holding only the
							// top value, so it pads its own top; otherwise the top padding and the
							// coloured band are applied by hand.
							if (rootView.getFitsSystemWindows()) {
								rootView.dispatchApplyWindowInsets(insets.replaceSystemWindowInsets(0, paddingTop, 0, 0));
							} else {
								rootView.setPadding(0, paddingTop, 0, 0);
								if (statusBarView != null) {
									TextViewUtils.setLayoutHeight(statusBarView, paddingTop);
									statusBarView.setBackground(actionBarBackground);
								} else {
									rootView.setBackground(actionBarBackground);
								}
							}
							// Both insets are stored before updateContentPadding runs.
							lastRequestedIndex = paddingRight;
							bottomOffset = paddingTop;
							updateContentPadding();

						    if (navigationView != null) {
						    	// The navigation view receives only the top inset, so its header
						    	// clears the status bar.
						    	navigationView.dispatchApplyWindowInsets(insets.replaceSystemWindowInsets(0, paddingTop, 0, 0));
						    }

						    // The zero-padding check makes this run once; the height grows by the
						    // inset, for example 56 + 24 = 80.
						    if (emptyView != null && emptyView.getPaddingTop() == 0) {
						    	emptyView.setPadding(0, paddingTop, 0, 0);
						    	TextViewUtils.setLayoutHeight(emptyView, paddingTop + TextViewUtils.getLayoutHeight(emptyView));
					    	}
					    	
						    // Left, right and bottom insets become margins on the drawer layout;
						    // params are reset only when a value changed, which avoids an extra
						    // layout pass.
						    final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
						    if (lp.leftMargin != paddingLeft
						    		|| lp.rightMargin != paddingRight
						    		|| lp.bottomMargin != paddingBottom) {
						        lp.leftMargin   = paddingLeft;
						        lp.rightMargin  = paddingRight;
						        lp.bottomMargin = paddingBottom;
						        view.setLayoutParams(lp);
						    }
						    
						    // Return a copy of the insets with all of the insets consumed (now that we've used them for padding).
					        new_insets = insets.consumeSystemWindowInsets();
						}
						return new_insets;
					}
				});
				// Asks for an inset dispatch so the listener runs for the current window.
				navDrawer.requestApplyInsets();
			}
		}

		// Casting is set up only for activities that allow the drawer. The selector matches routes
		// in the cast category or in the live audio, live video and remote playback categories.
		if (allowsDrawer()) {
			// get the media router object for casting interface
			mediaRouter = MediaRouter.getInstance(this);

			mediaRouteSelector = new MediaRouteSelector.Builder()
			.addControlCategory(com.google.android.gms.a.a_2.a("YOUR_CAST_APP_ID"))
			.addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
			.addControlCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO)
			.addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
			.build();
			rebindPlayerService(false);
		}

		// The license checker is built only when App.licenseCheckEnabled is set. The device id
		// comes from ANDROID_ID, with DeviceUtils.getDeviceId as the fallback when that is null.
		if (App.licenseCheckEnabled) {
		String devId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (devId == null) {
			devId = DeviceUtils.getDeviceId(context);
		}
		com.google.android.vending.licensing.l policy = new com.google.android.vending.licensing.l(this,
				new com.google.android.vending.licensing.AESObfuscator(LicenseConstants.salt,
						getPackageName(), devId));
		licenseChecker = new com.google.android.vending.licensing.LicenseChecker(this, 
				policy, LicenseConstants.publicKey);
		}
		
		// Zero animation resources turn off the transition into this activity.
		overridePendingTransition(0, 0);
	}
	
	public static class SettingsNavFragment extends ActionDialogFragment {
		@Override
		protected void performAction() {
			BasePlayerActivity activity = (BasePlayerActivity) getActivity();
			if (activity != null) {
	    		activity.startNavActivity(R.id.nav_settings);
			}
		}
	}

	/**
	 * Tries the store's market: link first; if no app handles it, the ActivityNotFoundException
	 * falls back to the web page for the same package.
	 */
	public static class RateAppFragment extends ActionDialogFragment {
		@Override
		protected void performAction() {
			BasePlayerActivity activity = (BasePlayerActivity) getActivity();
			if (activity != null) {
				String packageName = activity.getPackageName();
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + packageName)));
				} catch (ActivityNotFoundException exc) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
				}
			}
		}
	}

	public static class StoragePermissionDialog extends ActionDialogFragment {
		@Override
		protected void performAction() {
			BaseActivity activity = (BaseActivity) getActivity();
			if (activity != null) {
				// Asks for the same permission as ensureStoragePermission, under its own fixed
				// request code.
				activity.
					requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1115788051);
			}
		}
	}

	/**
	 * Groups the inputs of one play request: ids, source uri, positions and an optional queue.
	 */
	private static class PlayRequest {
		protected long[] ids = null;
		protected Uri uri = null;
		protected int[] positions = null;
		protected ArrayPlayQueue queue = null;
		protected ArrayList<Object> items = null;

		protected PlayRequest(long[] ids, Uri uri, int[] positions, ArrayPlayQueue queue) {
			this.ids = ids;
			this.uri = uri;
			this.positions = positions;
			this.queue = queue;
		}
	}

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

	public static class FolderAccessDialog extends ActionDialogFragment {
		@Override
		protected void performAction() {
			BasePlayerActivity activity = (BasePlayerActivity) getActivity();

			if (activity != null) {
				// The DeleteInfo is stored before the picker opens so that onActivityResult can
				// resume the delete under request 1024.
				activity.pendingDeleteInfo = (DeleteInfo) getArguments().getSerializable("deleteInfo");
				activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1024);
			}
		}
	}

	protected void setPlayQueue2(PlayQueue playQueue, boolean startPlaying) {
		// startPlaying travels as the int argument of message 25: 1 for true, 0 for false.
		sendMessage(25, playQueue, startPlaying ? 1 : 0);
	}

	/**
	 * The uri selects the mode. With the playlists uri, each listed playlist row is deleted and
	 * the method returns without touching media. With a members uri, each member row is removed,
	 * and the method returns only if remove is set, else it goes on to delete the media. With any
	 * other uri it goes straight to media deletion.
	 */
	public void deleteEntries(DeleteInfo deleteInfo) throws FileNotFoundException {
		Context context = getApplicationContext();
		NGMediaStore.Domain domain;

		ContentResolver resolver = context.getContentResolver();
		long playlist_id;
		Uri uri;

		if (NGMediaStore.Playlists.CONTENT_URI.equals(deleteInfo.getUri())) {
			// deleting playlists
			for (int i = 0; i < deleteInfo.itemIds.length; i++) {
				playlist_id = deleteInfo.itemIds[i];
				int rows = resolver.delete(deleteInfo.getUri(),
						"_id=?",
						new String[]{String.valueOf(playlist_id)});
				// A row count other than 1 is logged, and the loop goes on to the next id.
				if (rows != 1) {
					Log.e("BasePlayerActivity", "error deleting playlist " + playlist_id);
				}
				Log.d("BasePlayerActivity", "playlist deleted");
			}
			return;
		} else if (NGMediaStore.Playlists.Members.isMembersUri(deleteInfo.getUri())) {
			// remove from playlists
			for (int i = 0; i < deleteInfo.itemIds.length; i++) {
				long itemId = deleteInfo.itemIds[i];

				int rows = resolver.delete(deleteInfo.getUri(), "_id=?", new String[]{String.valueOf(itemId)});
				if (rows != 1) {
					Log.e("BasePlayerActivity", "error deleting playlist member " + itemId);
				}
			}
			if (deleteInfo.remove) {
				return;
			}
		}

		// Playlist work above may already have run; an empty media list ends the call here.
		if (deleteInfo.mediaIds == null || deleteInfo.mediaIds.length == 0) {
			// nothing to do
			Log.d("BasePlayerActivity", "deleteMedia: null or empty list of mediaIds");
			return;
		}

		// delete the media items
		int errors = 0;
		int skipped = 0;
		ArrayList<Long> failedCloudDeleteIds = new ArrayList<>();
		int rows;
		domain = new NGMediaStore.Domain(context);
		for (int i = 0; i < deleteInfo.mediaIds.length; i++) {
			Long item_id = deleteInfo.mediaIds[i];
			MediaItem item = domain.getMediaItem(item_id);
			// Items the domain cannot resolve are skipped without counting as errors.
			if (item == null) {
				Log.e("BasePlayerActivity", "domain returned null item for delete");
				continue;
			}
			String diskPath = item.getLocalPath();
			// The local file goes first. If a plain delete fails, it is an error below API 21. On
			// 21+ it is retried through a DocumentFile, and a failure there saves the id for a
			// retry and keeps its database row.
			if (diskPath != null && PathUtils.isFilePath(diskPath)) {
				File file = new File(diskPath);
				if (!FileUtils.delete(file)) {
					// probably on external storage
					if (Build.VERSION.SDK_INT < 21) {
						Log.e("BasePlayerActivity", "error deleting media file: " + diskPath);
						errors++;
						continue;
					}
					DocumentFile df = FileUtils.getDocumentFile(context, file);
					if (df == null || !df.delete()) {
						Log.e("BasePlayerActivity", "error deleting media file: " + diskPath);
						failedCloudDeleteIds.add(item_id);
						continue;
					}
				}
			}

			// Cloud copies are deleted when the item is cloud-only or deleteFromCloud is set. A
			// false result from OneDrive or Google Drive counts as an error and keeps the row. A
			// missing storage object skips the cloud step but still removes the row. Unknown
			// source types are skipped uncounted.
			if (deleteInfo.isCloudOnly() || deleteInfo.deleteFromCloud) {
				// we should delete from cloud
				String path = item.getCloudPath();
				try {
					switch (item.getSourceType()) {
					case Dropbox:
						DropboxAPI dropboxApi = AppSettings.getDropboxApi(context);
						if (dropboxApi != null) {
							dropboxApi.a(path);
						}
						break;
					case OneDrive:
						com.valreVel.storage.OneDriveStorage oneDrive = AppSettings.getOneDriveStorage(context);
						if (oneDrive != null && !oneDrive.deleteFile(path)) {
							errors++;
							continue;
						}
						break;
					case GoogleDrive:
						com.valreVel.storage.GoogleDriveStorage drive = AppSettings.getGoogleDriveStorage(context);
						if (drive != null && !drive.deleteFile(path)) {
							errors++;
							continue;
						}
						break;
					case Local:
						// no cloud to delete
						break;
					default:
						Log.d("BasePlayerActivity", "delete for unhandled sourceType: " + item.getSourceType());
						continue;
					}
				} catch (Exception e) {
					Log.e("BasePlayerActivity", "error deleting media from cloud: " + path, e);
					errors++;
					continue;
				}
			} else if (item.getSourceType() != NGMediaStore.SourceType.Local) {
				// not deleting from cloud, so nothing to do here
				Log.d("BasePlayerActivity", "deleteFromCloud false, so not deleting db entry");
				skipped++;
				continue;
			}

			// delete the database entry
			uri = NGMediaStore.MediaTable.getContentUri(item_id);
			rows = resolver.delete(uri, null, null);
			if (rows != 1) {
				Log.e("BasePlayerActivity", "error deleting media entry " + item_id);
			}
		}

		// Errors take precedence: 2 errors and 3 skips show only the error message with a count of
		// 2.
		if (errors > 0) {
			// one or more files could not be deleted
			showQuantityMessage(R.string.delete_error, errors);
		} else if (skipped > 0) {
			showQuantityMessage(R.string.delete_skipped, skipped);
		}

		// Items whose document delete failed are retried as a fresh delete against the media
		// table. Their ids become both itemIds and mediaIds, and uriStr is updated with cachedUri
		// so the serialized form matches.
		if (failedCloudDeleteIds.size() > 0) {
			// retry the failed items through the media table
			deleteInfo.itemIds = deleteInfo.mediaIds = failedCloudDeleteIds.toArray(new Long[failedCloudDeleteIds.size()]);
			deleteInfo.cachedUri = NGMediaStore.MediaTable.CONTENT_URI;
			deleteInfo.uriStr = deleteInfo.cachedUri.toString();
	        sendMessage(27, deleteInfo);
		}
	}

	/**
	 * Serializable so it can ride in fragment arguments; the uri is kept as a string, and the
	 * transient parsed copy is rebuilt on demand.
	 */
	private static class DeleteInfo implements Serializable {
		public String uriStr = null;
		public Long[] itemIds = null;
		public Long[] mediaIds = null;
		public boolean remove = false;
		public boolean deleteFromCloud = false; 	// only applies to cloud content
		public boolean hasLocal = false;
		public boolean hasCloud = false;

		private transient Uri cachedUri = null;

		public DeleteInfo() {
		}

		public DeleteInfo(Uri uri, Long[] ids, boolean rem) {
			uriStr = uri.toString();
			itemIds = ids;
			remove = rem;
		}

		public Uri getUri() {
			// After deserialization cachedUri is null, so the string is parsed once on first use.
			if (cachedUri == null) {
				cachedUri = Uri.parse(uriStr);
			}
			return cachedUri;
		}

		/**
		 * True only when cloud content is present and no local content is.
		 */
		public boolean isCloudOnly() {
			return (hasCloud && !hasLocal);
		}

		public boolean hasBothSources() {
			return (hasCloud && hasLocal);
		}
	}
}
