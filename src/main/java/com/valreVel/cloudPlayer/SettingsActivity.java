/*
 * Runs the app's settings screen: an activity that hosts a preference fragment, plus the flows
 * that leave the preference list. SettingsFragment builds the list for the current build flavour,
 * fills each row from SettingsUtils and writes changes back in onPreferenceChange. Action rows
 * call activity methods from onPreferenceTreeClick, and most of these show AlertDialogFragment
 * subclasses whose positive buttons call back into the activity. Linking a cloud account ends in
 * onResume for Dropbox and in onActivityResult request codes for OneDrive and Google Drive, after
 * which the fragment refreshes that account row. Longer jobs such as the stale-media cleanup, log
 * sending and library reset run as numbered messages in handleBaseMessage, some in two passes.
 */
package com.valreVel.cloudPlayer;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.preference.NumberPickerPreference;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.sync.AuthUtils;
import com.valreVel.sync.SyncService;
import com.google.ads.consent.ConsentInformation;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.SpaceAllocation;
import com.dropbox.core.v2.users.SpaceUsage;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.zendesk.sdk.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;

import unnamed.AlertDialogFragment;
import unnamed.BaseActivity;
import unnamed.ContentUtils;
import unnamed.Dispatchers;
import unnamed.FileUtils;
import unnamed.GoogleDriveClient;
import unnamed.IoUtils;
import unnamed.MediaLookup;
import unnamed.NetworkUtils;
import unnamed.NumberPickerDialog;
import unnamed.OneDriveClient;
import unnamed.PackageUtils;
import unnamed.PathUtil;
import unnamed.AppPrefs;
import unnamed.PremiumUtils;
import unnamed.SettingsUtils;
import unnamed.UiUtils;
import unnamed.VersionUtils;

/**
 * The fragment and every dialog class below cast getActivity() to SettingsActivity, so they only
 * work while attached to this activity. The activity reaches the fragment through the
 * settingsFragment field, and the fragment reaches the activity through that cast, so each calls
 * the other directly.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Set in onCreate, either by finding the restored fragment by tag or by adding a new one.
     * Methods such as unlinkSource, enablePlaylistAutoImport and setLocalMediaImport call it
     * directly, so they expect onCreate to have run first.
     */
    private SettingsFragment settingsFragment = null;
    /**
     * Set to true just before the Dropbox OAuth screen starts in createLooper, and reset if
     * starting it throws. onResume checks and clears it, so the token is read only once, when the
     * user comes back from the auth screen, and not on every resume.
     */
    private boolean authPending = false;
    /**
     * Filled in onCreate and used to format the reset dialog, the about dialog title and, through
     * act.appName, the fragment's reset row title.
     */
    private String appName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appName = getApplicationContext().getString(R.string.app_name);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The restored fragment is looked up by the same "SettingsFragment" tag that the add call
        // below uses.
        if (savedInstanceState != null) {
            // Restore from saved instance state
            settingsFragment = (SettingsFragment) fragmentManager.findFragmentByTag("SettingsFragment");
        }
        // A new fragment is added only when none was restored. Adding one every time would put a
        // second copy on top of the one the FragmentManager recreated after a configuration
        // change.
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.settings, settingsFragment, "SettingsFragment");
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before the token is read, so a later resume doesn't repeat the
        // check. If the user backed out of the auth screen, uid or token is empty and nothing is
        // stored, so the Dropbox row keeps its unlinked state.
        if (this.authPending) {
            this.authPending = false;
            final String accessToken = Auth.getOAuth2Token();
            final String uid = Auth.getUid();

            if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(accessToken)) {
                // Save auth information
                Context context = this.getApplicationContext();
                // On success the credentials are stored first, because the sync request and
                // updateDropboxAccount both read them through SettingsUtils. A new link requests
                // its sync with flags 0, while unlinkSource uses the default flags.
                SettingsUtils.setDropboxCredentials(context, uid, accessToken);
                MediaLibraryService.Companion.requestSourceSync(context, NGMediaStore.SourceType.Dropbox, 0);
                settingsFragment.updateDropboxAccount(context);
            }
        }
    }

    /**
     * The loudness_norm change handler returns false when it starts a purchase, so the switch
     * stays off. Once purchases are handled, the switch is reset from the stored value and the
     * GDPR row is checked again, since premium access removes it.
     */
    @Override
    public void onPurchasesHandled() {
        super.onPurchasesHandled();
        if (settingsFragment == null) return;

        Context context = getApplicationContext();
        TwoStatePreference loudnessNormPref = (TwoStatePreference) settingsFragment.findPreference("loudness_norm");
        loudnessNormPref.setChecked(SettingsUtils.getLoudnessNorm(context));
        settingsFragment.updateGdprPreference(context);
    }

    /**
     * Holds the account chosen in the picker (request 4000). It is a field because
     * finishGoogleDriveLink runs a second time after request 4002, once the user has settled a
     * recoverable auth error, and must reuse the same account name.
     */
    private String googleAccount = null;

    /**
     * Request codes map to their callers: 3000 is OneDrive auth from linkOneDrive, 4000 the
     * account picker and 4001 the Play services error dialog, both from startGoogleDriveAuth. 4002
     * is the recovery intent from finishGoogleDriveLink. 5000 is DirectoryChooserActivity and 5001
     * the document tree picker, both from openFolderPicker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("SettingsActivity", "onActivityResult: " + requestCode);
        Context context = this.getApplicationContext();
        if (requestCode == 3000) {
            if (resultCode == RESULT_OK) {
                settingsFragment.updateOneDriveAccount(context);
            }

        } else if (requestCode == 4000) {
            if (resultCode == RESULT_OK) {
                this.googleAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                finishGoogleDriveLink();
            }

        } else if (requestCode == 4001) {
            // The result code is ignored here. Availability is checked again, and the whole Google
            // Drive flow restarts only if Play services are now usable. Otherwise the flow just
            // ends.
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS)
                startGoogleDriveAuth();

        } else if (requestCode == 4002) {
            if (resultCode == RESULT_OK) {
                finishGoogleDriveLink();
            }

        } else if (requestCode == 5000 || requestCode == 5001) {
            String scanPath = null;

            if (requestCode == 5000) {
                // The directory chooser reports a picked folder with result code 1, not RESULT_OK,
                // and puts the plain file path in the "selected_dir" extra.
                if (resultCode == 1) {
                    scanPath = data.getStringExtra("selected_dir");
                }

            } else if (requestCode == 5001) {
                if (resultCode == Activity.RESULT_OK) {
                    // Only trees from the external storage documents provider can be mapped to a
                    // file path. For example, ".../tree/primary%3AMusic%2FRock" becomes
                    // "primary:Music/Rock" after the prefix is stripped and the rest decoded. That
                    // splits into volume "primary" and relative path "Music/Rock", giving
                    // info.path + "/Music/Rock".
                    String treeUri = data.getData().toString();
                    final String TREE_PREFIX = "content://com.android.externalstorage.documents/tree/";
                    if (treeUri.startsWith(TREE_PREFIX)) {
                        treeUri = Uri.decode(treeUri.substring(TREE_PREFIX.length()));
                        String[] components = treeUri.split(":");
                        PathUtil.VolumeInfo info = PathUtil.getVolumeInfo(context, components[0]);
                        if (info == null) {
                            Log.e("SettingsActivity", "error getting path for volume=" + components[0]);
                        } else {
                            // Picking a volume root yields "primary:", which splits into a single
                            // component. scanPath then stays null and nothing is scanned.
                            if (components.length > 1 && components[1].length() > 0)
                                scanPath = info.path + File.separator + components[1];
                        }
                    } else {
                        Log.e("SettingsActivity", "unknown uri: " + treeUri);
                    }
                }
            }

            // Both pickers end here. A path that doesn't exist as a directory is logged and
            // dropped. Otherwise a scan of that file URI is requested and a centred long toast
            // confirms it.
            if (scanPath != null) {
                if (!PathUtil.isExistingDir(scanPath)) {
                    Log.e("SettingsActivity", "cannot scan non-existant folder: " + scanPath);
                } else {
                    MediaLibraryService.Companion.requestUriScan(context, Uri.fromFile(new File(scanPath)));
                    Toast toast = Toast.makeText(context, 2131755736, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
    }

    /**
     * Asks for a token for googleAccount. On success only the account name is stored, as the
     * Google Drive user id. Then a sync of that source is requested, the row refreshed and a
     * "join_group" event logged. A recoverable auth error starts the consent intent with 4002,
     * which leads back here. Any other error ends the flow with no message.
     */
    private void finishGoogleDriveLink() {
        final Context context = this.getApplicationContext();
        new GoogleDriveClient(context, googleAccount).getTokenAsync(new GoogleDriveClient.TokenListener() {
            @Override
            public void onToken(String token) {
                SettingsUtils.setGoogleDriveUserId(context, googleAccount);
                MediaLibraryService.Companion.requestSourceSync(context, NGMediaStore.SourceType.GoogleDrive, 0);
                settingsFragment.updateGoogleDriveAccount(context);
                Bundle params = new Bundle();
                params.putString("group_id", "GoogleDrive");
                App.logEvent(context, "join_group", params);
            }

            @Override
            public void onError(Exception e) {
                if (e instanceof UserRecoverableAuthException) {
                    UserRecoverableAuthException ex = (UserRecoverableAuthException) e;
                    Intent intent = ex.getIntent();
                    startActivityForResult(intent, 4002);
                }
            }
        });
    }

    /**
     * Maps the source type to its display name and formats the dialog title and message with it.
     * Types other than the three cloud sources are logged and no dialog is shown.
     */
    protected void showUnlinkDialog(NGMediaStore.SourceType sourceType) {
        Context context = getApplicationContext();
        String sourceName;
        switch (sourceType) {
            case Dropbox:
                sourceName = context.getString(2131755291);
                break;
            case OneDrive:
                sourceName = context.getString(2131755574);
                break;
            case GoogleDrive:
                sourceName = context.getString(2131755465);
                break;
            default:
                Log.d("SettingsActivity", "unhandled sourceType=" + sourceType);
                return;
        }

        String title = context.getString(2131755841, sourceName);
        String message = context.getString(2131755840, sourceName);
        AlertDialogFragment dialog = new UnlinkCloudStorageDialog();
        dialog.setTitle2(title)
                .setMessage(message)
                .setPositiveTextId(2131755839)
                .setNegativeTextId(2131755158);
        // The type travels as a Serializable fragment argument. Arguments are kept when the system
        // recreates the dialog fragment, so the positive click still knows which source to unlink.
        dialog.getArguments().putSerializable("SourceType", sourceType);
        dialog.show(getSupportFragmentManager(), "UnlinkCloudStorageDialog");
    }

    /**
     * Static, so the framework can recreate it without an outer instance. It looks the activity up
     * at click time, and a click while detached, or without arguments, does nothing.
     */
    public static class UnlinkCloudStorageDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            Bundle arguments = getArguments();
            SettingsActivity act = (SettingsActivity) this.getActivity();
            if (act == null || arguments == null) return;
            act.unlinkSource((NGMediaStore.SourceType) arguments.getSerializable("SourceType"));
        }
    }

    /**
     * Clears the stored credentials for the source, then refreshes its row; the refresh also hides
     * the cloud scan row once no account is linked. A sync of that source with the default flags
     * is then requested.
     */
    protected void unlinkSource(NGMediaStore.SourceType sourceType) {
        Context context = getApplicationContext();
        switch (sourceType) {
            case Dropbox:
                SettingsUtils.unlinkDropbox(context);
                settingsFragment.updateDropboxAccount(context);
                break;
            case OneDrive:
                SettingsUtils.unlinkOneDrive(context);
                settingsFragment.updateOneDriveAccount(context);
                break;
            case GoogleDrive:
                SettingsUtils.unlinkGoogleDrive(context);
                settingsFragment.updateGoogleDriveAccount(context);
                break;
        }

        MediaLibraryService.Companion.requestSourceSync(context, sourceType, MediaLibraryService.Companion.getDefaultFlags());
    }

    /**
     * Gate for every cloud action: createLooper, linkOneDrive, startGoogleDriveAuth and the
     * cloud_scan click. When SettingsUtils.shouldDownloadArtwork is false, it shows an information
     * dialog and returns false, and the caller stops.
     */
    protected boolean resolveThemeOverride(Context context) {
        if (!SettingsUtils.shouldDownloadArtwork(context)) {
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setTitleId(2131755234)
                    .setMessageId(2131755233)
                    .setPositiveTextId(2131755572);
            dialog.show(getSupportFragmentManager(), "DataUseDialog");
            return false;
        }
        return true;
    }

    /**
     * Starts Dropbox linking for users with full access and opens the store for everyone else.
     * authPending is set before the auth screen starts so that onResume picks up the result. If
     * starting it throws, the flag is cleared, so a later resume doesn't read a stale token.
     */
    protected void createLooper() {
        Context context = getApplicationContext();
        if (!resolveThemeOverride(context))
            return;

        if (PremiumUtils.hasFullAccess(context)) {
            try {
                authPending = true;
                Auth.startOAuth2Authentication(this, "YOUR_DROPBOX_APP_KEY");
            } catch (Exception e) {
                Log.e("SettingsActivity", "dropbox auth error", e);
                authPending = false;
            }

        } else {
            StoreActivity.Companion.startStore(this);
        }
    }

    /**
     * The auth activity's result comes back to onActivityResult as request 3000, which refreshes
     * the OneDrive row when the result is RESULT_OK.
     */
    protected void linkOneDrive() {
        Context context = getApplicationContext();
        if (!resolveThemeOverride(context))
            return;

        if (PremiumUtils.hasFullAccess(context)) {
            OneDriveClient.startAuthActivity(this, 0, 3000);
        } else {
            StoreActivity.Companion.startStore(this);
        }
    }

    /**
     * Checks run in a fixed order: the data-use gate, then Play services, then full access. An
     * unavailable Play services shows the platform error dialog with code 4001, which re-enters
     * this method if the problem is resolved.
     */
    protected void startGoogleDriveAuth() {
        Context context = getApplicationContext();
        if (!resolveThemeOverride(context))
            return;

        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.showErrorDialogFragment(result, this, 4001);
            return;
        }

        if (PremiumUtils.hasFullAccess(context)) {
            // The picker offers only accounts of type "com.google", and its result comes back as
            // request 4000.
            Intent intent = AccountPicker.newChooseAccountIntent(
                    null, null, new String[]{"com.google"}, false, null, null, null, null);
            startActivityForResult(intent, 4000);
        } else {
            StoreActivity.Companion.startStore(this);
        }
    }

    /**
     * Shown by setLocalMediaImport(false). It asks whether media already imported from the device
     * should be removed when import is turned off.
     */
    protected void showRemoveLocalMediaDialog() {
        AlertDialogFragment dialog = new RemoveLocalMediaDialog();
        dialog.setStyleId(getDialogTheme())
                .setTitleId(2131755693)
                .setMessageId(2131755515)
                .setPositiveTextId(2131755692)
                .setNegativeTextId(2131755496);
        dialog.show(getSupportFragmentManager(), "RemoveLocalMediaDialog");
    }

    public static class RemoveLocalMediaDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            SettingsActivity act = (SettingsActivity) this.getActivity();
            if (act == null) return;
            act.broadcastRemoveLocalMedia();
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * the REMOVE_LOCAL_MEDIA action.
     */
    protected void broadcastRemoveLocalMedia() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.valreVel.action.REMOVE_LOCAL_MEDIA");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Shown when the auto-import switch is turned on. The change handler rejects that change, so
     * the switch stays off unless the user confirms here.
     */
    protected void showPlaylistAutoImportDialog() {
        AlertDialogFragment dialog = new PlaylistAutoImportDialog();
        dialog.setTitleId(2131755605)
                .setMessageId(2131755603)
                .setPositiveTextId(2131755302)
                .setNegativeTextId(2131755158);
        dialog.show(getSupportFragmentManager(), "PlaylistAutoImportDialog");
    }

    public static class PlaylistAutoImportDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            SettingsActivity activity = (SettingsActivity) this.getActivity();
            if (activity == null) return;
            activity.enablePlaylistAutoImport();
        }
    }

    /**
     * Stores the setting and ticks the switch in code. setChecked doesn't run the change listener,
     * so this doesn't open the confirmation dialog again.
     */
    protected void enablePlaylistAutoImport() {
        Context context = this.getApplicationContext();
        SettingsUtils.setPlaylistAutoImport(context, true);
        TwoStatePreference autoimportPrefes = (TwoStatePreference) settingsFragment.findPreference("playlist_autoimport");
        autoimportPrefes.setChecked(true);
    }

    /**
     * Returns true when storage reading is granted, or on platforms before M where permissions are
     * granted at install. When it is missing, the permission is requested with the caller's code
     * only if a rationale should be shown; otherwise the permission error is shown. Either way the
     * method returns false, and callers reject the current action.
     */
    protected boolean checkStoragePermission(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                } else {
                    showStoragePermissionError();
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 327303732 comes from the local_media_import switch and 327303733 from the scan_folder
        // row. A grant finishes the action that was rejected earlier, and a denial does nothing.
        // Other codes go to the base activity.
        if (requestCode == 327303732) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setLocalMediaImport(true);
            }

        } else if (requestCode == 327303733) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openFolderPicker();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showStoragePermissionError() {
        showPermissionError(true, 2131755784);
    }

    /**
     * Shared by the change handler and the permission result. It stores the value, syncs the
     * switch and enables the dependent playlist_autoimport row only while import is on. Turning
     * import on requests a library rescan. Turning it off asks whether to remove local media
     * already imported.
     */
    protected void setLocalMediaImport(boolean enabled) {
        Context context = this.getApplicationContext();
        SettingsUtils.setLocalMediaImport(context, enabled);
        TwoStatePreference mediaImportPrefs = (TwoStatePreference) settingsFragment.findPreference("local_media_import");
        mediaImportPrefs.setChecked(enabled);
        settingsFragment.findPreference("playlist_autoimport").setEnabled(enabled);
        if (enabled) {
            MediaLibraryService.Companion.requestRescan(context);
        } else {
            showRemoveLocalMediaDialog();
        }
    }

    /**
     * Same confirm-first pattern as playlist auto-import: the cellular_data change handler rejects
     * enabling and shows this dialog instead.
     */
    protected void showCellularDataDialog() {
        AlertDialogFragment dialog = new CellularDataDialog();
        dialog.setTitleId(2131755169)
                .setMessageId(2131755170)
                .setPositiveTextId(2131755302)
                .setNegativeTextId(2131755158);
        dialog.show(getSupportFragmentManager(), "CellularDataDialog");
    }

    public static class CellularDataDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            SettingsActivity activity = (SettingsActivity) this.getActivity();
            if (activity == null) return;
            activity.enableCellularData();
        }
    }

    /**
     * The cellular_data switch is backed by the download-artwork setting, which this turns on
     * before ticking the switch in code.
     */
    protected void enableCellularData() {
        SettingsUtils.setDownloadArtwork(this.getApplicationContext(), true);
        TwoStatePreference cellularDataPref = (TwoStatePreference) settingsFragment.findPreference("cellular_data");
        cellularDataPref.setChecked(true);
    }

    /**
     * On Lollipop and later the document tree picker (5001) is tried first. If it can't be
     * started, for example because no activity handles the intent, the method falls through to
     * DirectoryChooserActivity (5000). Both results are handled in onActivityResult.
     */
    protected void openFolderPicker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            try {
                startActivityForResult(intent, 5001);
                return;
            } catch (Exception e) {
                Log.e("SettingsActivity", "error opening document tree", e);
            }
        }
        String test = new File(Environment.getExternalStorageDirectory(), "Music").getPath();
        Intent intent = new Intent(this, DirectoryChooserActivity.class);
        // Read-only directories may be picked, since the chosen folder is only scanned. The
        // chooser starts in the Music folder of external storage when that folder exists.
        DirectoryChooserConfig.Builder config = DirectoryChooserConfig.builder()
                .newDirectoryName("")
                .allowReadOnlyDirectory(true)
                .allowNewDirectoryNameModification(true);
        // start in the Music folder when it exists
        if (PathUtil.isExistingDir(test)) {
            config.initialDirectory(test);
        }
        intent.putExtra("config", config.build());
        startActivityForResult(intent, 5000);
    }

    /**
     * Title and message are formatted with appName. The actual reset happens in
     * ResetDialog.onPositiveClick.
     */
    protected void showResetDialog() {
        Context context = getApplicationContext();
        String title = context.getString(2131755705, appName);
        String message = context.getString(2131755703, appName);
        AlertDialogFragment dialog = new ResetDialog();
        dialog.setTitle2(title)
                .setMessage(message)
                .setPositiveTextId(2131755702)
                .setNegativeTextId(2131755158);
        dialog.show(getSupportFragmentManager(), "ResetDialog");
    }

    public static class ResetDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            SettingsActivity activity = (SettingsActivity) this.getActivity();
            if (activity == null) return;

            final Context context = activity.getApplicationContext();
            // The database reset runs wherever the RESET_DATABASE local broadcast is received.
            // Afterwards each listed string is used as a prefix, so every saved sort order and
            // list-view choice starting with it is removed and those screens fall back to their
            // defaults.
            Intent intent = new Intent("com.valreVel.action.RESET_DATABASE");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            AppPrefs.removePrefsWithPrefix(context, new String[]{
                    "AlbumsSorting", "ArtistsSorting", "SongsSorting", "GenresSorting",
                    "ComposersSorting", "AlbumsListView", "ArtistsListView"
            });
            App.logEvent(context, "dt_reset");
        }
    }

    /**
     * Second pass of the cleanup job. An empty list only shows a toast. Otherwise the message
     * gives the count, and the ids are stored in the dialog so its positive click can pass them
     * on.
     */
    protected void showCleanupDialog(ArrayList<Long> staleMedia) {
        if (staleMedia.size() == 0) {
            showToast(2131755505);
        } else {
            Context context = getApplicationContext();
            String message = context.getString(2131755506, staleMedia.size());
            AlertDialogFragment dialog = new CleanupDialog();
            dialog.putSerializable2("MediaIds", staleMedia)
                    .setStyleId(getDialogTheme())
                    .setTitleId(2131755508)
                    .setMessage(message)
                    .setPositiveTextId(2131755692)
                    .setNegativeTextId(2131755496);
            dialog.show(getSupportFragmentManager(), "CleanupDialog");
        }
    }

    public static class CleanupDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            SettingsActivity activity = (SettingsActivity) this.getActivity();
            if (activity == null) return;
            // Gets back the same list showCleanupDialog put in and posts it as message 1004. The
            // rows are deleted in handleBaseMessage.
            ArrayList<Long> staleMedia = (ArrayList<Long>) getSerializable2("MediaIds");
            activity.postMessage2(1004, staleMedia);
        }
    }

    /**
     * First of two dialogs: it explains log sending, and its positive button opens the prompt
     * dialog.
     */
    protected void showSendLogsDialog() {
        AlertDialogFragment dialog = new SendLogsDialog();
        dialog.setTitleId(2131755750)
                .setMessageId(2131755749)
                .setPositiveTextId(2131755572)
                .setNegativeTextId(2131755158);
        dialog.show(getSupportFragmentManager(), "SendLogsDialog");
    }

    public static class SendLogsDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            SettingsActivity activity = (SettingsActivity) this.getActivity();
            if (activity == null) return;
            activity.showSendLogsPromptDialog();
        }
    }

    /**
     * The prompt has a text field from a custom layout. The validator accepts only text of at
     * least 16 characters, so shorter descriptions can't be sent.
     */
    protected void showSendLogsPromptDialog() {
        AlertDialogFragment dialog = new SendLogsPromptDialog();
        dialog.setTitleId(2131755753)
                .setMessageId(2131755752)
                .setCustomViewId(2131492947)
                .setPositiveTextId(2131755748)
                .setNegativeTextId(2131755158)
                .setTextValidator(AlertDialogFragment.LengthValidator.forMinLength(16));
        dialog.show(getSupportFragmentManager(), "SendLogsPromptDialog");
    }

    public static class SendLogsPromptDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            SettingsActivity activity = (SettingsActivity) this.getActivity();
            if (activity == null) return;
            // The typed text is posted as message 1001. handleBaseMessage tells its two passes
            // apart by the type of msg.obj, and a String marks the first pass.
            activity.postMessage(1001, getMainInputText(), true);
        }
    }

    /**
     * Builds a content URI through the FileProvider with authority "<package>.provider".
     * FileProvider.getUriForFile throws IllegalArgumentException for a file outside the paths
     * configured for that provider.
     */
    private static Uri getShareUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    /**
     * Builds the attachment list. It holds a logcat dump headed by system info, every ".log" file
     * in the storage folder's "logs" directory, a copy of the ANR trace file if it is readable,
     * and copies of the two databases. It returns null only when there is no external cache
     * folder. A failing logcat step is logged and the later parts are still added.
     */
    private ArrayList<Uri> collectLogUris() {
        String logLine;
        BufferedReader input = null;
        BufferedWriter out = null;
        Process process = null;
        File logFile;
        String crlf = System.getProperty("line.separator");
        Context context = getApplicationContext();
        File tempDir = context.getExternalCacheDir();
        if (tempDir == null) return null;
        ArrayList<Uri> uris = new ArrayList<Uri>();
        try {
            logFile = new File(tempDir, "logcat.txt");
            out = new BufferedWriter(new FileWriter(logFile));
            out.write(PackageUtils.getSystemInfo(context));
            out.write(crlf);
            // "-d" dumps the current log buffer and exits, so the read loop ends at end of stream.
            // Error output is merged into the same stream, so it lands in the file too.
            process = new ProcessBuilder()
                    .command("logcat", "-d", "-vthreadtime")
                    .redirectErrorStream(true)
                    .start();
            input = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((logLine = input.readLine()) != null) {
                out.write(logLine);
                out.write(crlf);
            }
            // The logcat URI is added only when the whole dump was written without an exception.
            uris.add(getShareUri(context, logFile));

        } catch (Exception e) {
            Log.e("SettingsActivity", "error generating logs", e);
        } finally {
            // Closing the writer in finally flushes the buffered text into logcat.txt. The process
            // is destroyed even if reading failed part way.
            IoUtils.closeQuietly(input);
            IoUtils.closeQuietly(out);
            if (process != null) {
                process.destroy();
            }
        }

        File logDir = new File(FileUtils.getStorageDir(context), "logs");
        File[] arrFiles = logDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".log");
            }
        });
        if (arrFiles != null && arrFiles.length > 0) {
            for (File f : arrFiles) {
                uris.add(getShareUri(context, f));
            }
        }

        // This file is skipped when it is missing or unreadable. When it is there, a copy in the
        // cache folder is shared rather than the file itself.
        File anrFile = new File("/data/anr/traces.txt");
        if (anrFile.exists() && anrFile.canRead()) {
            File anrCopy = new File(tempDir, "traces.txt");
            // Any copy from an earlier run is removed first, so a failed copy doesn't leave old
            // content behind. Only a successful copy is added.
            if (anrCopy.exists()) {
                anrCopy.delete();
            }
            if (FileUtils.copyFile(anrFile, anrCopy))
                uris.add(getShareUri(context, anrCopy));
        }

        // The databases are copied into the cache folder and the copies are shared. A database
        // that doesn't exist yet, for example before its first use, is skipped.
        String[] files = { "MediaDatabase.sqlite", "DtPodcastDatabase.sqlite3" };
        for (String filename : files) {
            File dbFile = context.getDatabasePath(filename);
            if (dbFile.exists() && dbFile.canRead()) {
                File dbCopy = new File(tempDir, filename);
                if (dbCopy.exists()) {
                    dbCopy.delete();
                }
                if (FileUtils.copyFile(dbFile, dbCopy))
                    uris.add(getShareUri(context, dbCopy));
            }
        }

        return uris;
    }

    /**
     * Gets its list from collectLogUris through message 1001. With nothing to send, a centred
     * toast is shown. Otherwise one send intent carries all files, with the subject chosen by
     * build flavour and the user's text as the body.
     */
    private void sendLogs(String info, ArrayList<Uri> uris) {
        if (uris == null || uris.size() == 0) {
            Toast toast = Toast.makeText(this, 2131755751, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        } else {
            Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.setType("application/octet-stream");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, (App.isClassicBuild ? "ClassicPlayer" : "CloudPlayer") + " log files");
            sendIntent.putExtra(Intent.EXTRA_TEXT, info);
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // The read grant lets the receiving app open the content URIs. setFlags replaces any
            // flags already set on the intent.
            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(sendIntent);
        }
    }

    protected void showAboutDialog() {
        Context context = this.getApplicationContext();
        // The message is built from the version name with a build string in parentheses after it.
        // In the classic build the ", CloudPlayer" fragment is taken out of the formatted text.
        String message = getString(2131755048,
                PackageUtils.getVersionName(context, context.getPackageName()) + String.format(" (%s)", getString(2131755154)));
        if (App.isClassicBuild)
            message = message.replace(", CloudPlayer", "");
        InputStream is = null;
        // The notices asset is optional. Any failure to read it is ignored, and the dialog is
        // shown without the notices.
        try {
            is = context.getResources().getAssets().open("notices.txt");
            String notices = FileUtils.readStringFully(is);
            if (!TextUtils.isEmpty(notices)) {
                message = message + "\n\n" + notices;
            }
        } catch (Exception e) {
        } finally {
            IoUtils.closeQuietly(is);
        }
        // The positive button opens the legal page through LegalDialog, and the negative one only
        // closes the dialog.
        AlertDialogFragment dialog = new LegalDialog();
        dialog.setTitle2(context.getString(2131755050, appName))
                .setMessage(message)
                .setPositiveTextId(2131755504)
                .setNegativeTextId(2131755572);
        dialog.show(getSupportFragmentManager(), "AboutDialog");
    }

    public static class LegalDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            SettingsActivity activity = (SettingsActivity) this.getActivity();
            if (activity == null) return;
            // A browsable VIEW intent opens the page in whatever app handles web links.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            browserIntent.setData(Uri.parse("http://www.app.example/legal/"));
            activity.startActivity(browserIntent);
        }
    }

    /**
     * The positive label and the layout both depend on full access. Without it, the dialog's
     * positive click opens the store instead of saving.
     */
    private void showGridColumnsDialog() {
        Context context = this.getApplicationContext();
        boolean hasFullAccess = PremiumUtils.hasFullAccess(context);
        AlertDialogFragment dialog = new GridColumnsDialog();
        dialog.setMessageId(2131755470)
                .setNegativeTextId(2131755158)
                .setPositiveTextId(hasFullAccess ? 2131755732 : 2131755580)
                .setCustomViewId(hasFullAccess ? 2131492948 : 2131492949);
        dialog.show(getSupportFragmentManager(), "GridColumnsDialog");
    }

    /**
     * Portrait allows 1 to 6 columns and landscape 1 to 10, each starting at its stored value. The
     * pickers are disabled without full access, so the values can be seen but not changed.
     */
    public static class GridColumnsDialog extends AlertDialogFragment {
        @Override
        public void onDialogReady(Dialog dialog, View view) {
            NumberPicker landscapePicker = (NumberPicker) view.findViewById(R.id.grid_columns_landscape);
            NumberPicker portraitPicker = (NumberPicker) view.findViewById(R.id.grid_columns_portrait);

            Context context = portraitPicker.getContext().getApplicationContext();
            boolean hasFullAccess = PremiumUtils.hasFullAccess(context);

            portraitPicker.setMinValue(1);
            portraitPicker.setMaxValue(6);
            portraitPicker.setValue(SettingsUtils.getGridColumnsPortrait(context));
            portraitPicker.setEnabled(hasFullAccess);
            // Focus is moved off the pickers onto the dialog view, so no picker starts out
            // focused.
            portraitPicker.clearFocus();

            landscapePicker.setMinValue(1);
            landscapePicker.setMaxValue(10);
            landscapePicker.setValue(SettingsUtils.getGridColumnsLandscape(context));
            landscapePicker.setEnabled(hasFullAccess);

            view.requestFocus();
        }

        /**
         * Full access is checked again at click time, not taken from when the dialog was built.
         * The values are stored only when both pickers were found.
         */
        @Override
        public void onPositiveClick() {
            Activity activity = this.getActivity();
            if (activity == null) return;
            Context context = activity.getApplicationContext();
            if (!PremiumUtils.hasFullAccess(context)) {
                activity.startActivity(new Intent(context, StoreActivity.class));
            } else {
                Integer gridLandscape = getPickerValueById(R.id.grid_columns_landscape);
                Integer gridPortrait = getPickerValueById(R.id.grid_columns_portrait);
                if (gridLandscape != null && gridPortrait != null) {
                    SettingsUtils.setGridColumns(context, gridPortrait, gridLandscape);
                }
            }
        }
    }

    /**
     * Builds a summary of what the signed-in user has stored in the cloud, and does nothing
     * without a Firebase user. The classic build reads media, stations, podcasts and playlists
     * from Firestore. The other build reads media and stations from Firestore and the user's
     * playlists from the Realtime Database.
     */
    protected void showTwistPassReport() {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) return;

        String uid = user.getUid();
        DocumentReference userDoc = FirebaseFirestore.getInstance().collection("users").document(uid);

        final Task<QuerySnapshot> mediaDocs = userDoc.collection("media").get();
        // Tasks that don't apply to the current build are left null. The report code below checks
        // for null to decide which counts to show.
        final Task<QuerySnapshot> podcastDocs = App.isClassicBuild ? userDoc.collection("podcasts").get() : null;
        final Task<QuerySnapshot> stationDocs = userDoc.collection("stations").get();
        final Task<QuerySnapshot> playlistDocs = App.isClassicBuild ? userDoc.collection("playlists").get() : null;
        // The Realtime Database query only offers a callback, so TaskWaiter blocks a single-thread
        // executor until it answers, and Tasks.call turns that into a Task that can join whenAll.
        final Task<DataSnapshot> rtdbPlaylistDocs = !App.isClassicBuild ?
                Tasks.call(Dispatchers.getSingleThreadExecutor(), new TaskWaiter(
                        FirebaseDatabase.getInstance().getReference()
                        .child("playlists")
                        .orderByChild("owner")
                        .equalTo(uid))) : null;

        ArrayList<Task<?>> tasks = new ArrayList<Task<?>>();
        tasks.add(mediaDocs);
        tasks.add(stationDocs);
        if (App.isClassicBuild) {
            tasks.add(podcastDocs);
            tasks.add(playlistDocs);
        } else {
            tasks.add(rtdbPlaylistDocs);
        }

        // whenAll completes once every task is done. If any fails, including a TaskWaiter timeout,
        // the result isn't successful and only the failure message is shown.
        Tasks.whenAll(tasks)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    Context context = getApplicationContext();
                    if (!task.isSuccessful()) {
                        showReport(context.getString(2131755826));
                        return;
                    }

                    // Counting rule for each media document: an empty one is skipped. A document
                    // with key "r" counts as starred, and it also counts as media unless "r" is
                    // its only field. So {r} alone is starred only, r plus another field counts
                    // for both, and a document without r is media only.
                    int mediaCount = 0;
                    int starredCount = 0;
                    for (DocumentSnapshot doc : mediaDocs.getResult().getDocuments()) {
                        Map<String, Object> metadata = doc.getData();
                        if (metadata.size() == 0) continue;
                        boolean hasRating = metadata.containsKey("r");
                        if (hasRating) starredCount++;
                        if (metadata.size() > 1 || !hasRating)
                            mediaCount++;
                    }

                    // Exactly one of the two playlist tasks is non-null per build, so only one
                    // branch runs. Each playlist adds the length of its "items" list to itemCount,
                    // and a playlist without items adds nothing.
                    long playlistCount = 0;
                    long itemCount = 0;
                    if (playlistDocs != null) {
                        QuerySnapshot snapshot = playlistDocs.getResult();
                        playlistCount = snapshot.size();
                        for (DocumentSnapshot doc : snapshot.getDocuments()) {
                            List items = (List) doc.get("items");
                            if (items != null)
                                itemCount += items.size();
                        }

                    } else if (rtdbPlaylistDocs != null) {
                        DataSnapshot snapshot = rtdbPlaylistDocs.getResult();
                        playlistCount = snapshot.getChildrenCount();
                        for (DataSnapshot doc : snapshot.getChildren()) {
                            // Each Realtime Database child holds its playlist as a map whose
                            // "items" value is read as a list.
                            Map<String, Object> metadata = (Map<String, Object>) doc.getValue();
                            List items = (List) metadata.get("items");
                            if (items != null)
                                itemCount += items.size();
                        }
                    }

                    Resources resources = context.getResources();
                    StringBuilder sb = new StringBuilder(context.getString(2131755825));
                    sb.append("\n\n");
                    sb.append(context.getString(2131755871, playlistCount, itemCount));
                    sb.append("\n");
                    // Plural resources pick the word form from the count, and the count is also
                    // passed as the format argument.
                    sb.append(resources.getQuantityString(2131689478, mediaCount, mediaCount));
                    sb.append("\n");
                    sb.append(resources.getQuantityString(2131689484, starredCount, starredCount));
                    sb.append("\n");
                    int stations = stationDocs.getResult().size();
                    sb.append(resources.getQuantityString(2131689483, stations, stations));

                    if (podcastDocs != null) {
                        sb.append("\n");
                        int podcasts = podcastDocs.getResult().size();
                        sb.append(resources.getQuantityString(2131689482, podcasts, podcasts));
                    }

                    // The pending count comes from app prefs under the library's pending-count key
                    // and is added only when it is above zero.
                    int pending = AppPrefs.getInt(context, MediaLibraryService.Library.getPendingCountKey(), 0);
                    if (pending > 0) {
                        sb.append("\n\n");
                        String extra = context.getString(2131755824, pending);
                        sb.append(extra);
                    }

                    showReport(sb.toString());
                }

                // Both the failure path and the full report go through this method, so they share
                // the dialog title and tag.
                private void showReport(String message) {
                    AlertDialogFragment dialog = new AlertDialogFragment();
                    dialog.setTitleId(2131755828)
                            .setMessage(message)
                            .setPositiveTextId(2131755572);
                    dialog.show(getSupportFragmentManager(), "TwistPassReportDialog");
                }
            });
    }

    /**
     * Message codes: 1001 sends logs and 1003 looks for stale media, each in two passes. 1004
     * deletes the stale rows and 1002 resets the library. Handled codes return true, and anything
     * else goes to the base activity.
     */
    @Override
    public boolean handleBaseMessage(Message msg) {
        Context context = this.getApplicationContext();
        switch (msg.what) {
            // One delete per media id, applied as a single batch on the media store authority. If
            // the batch throws, the error is logged and no toast is shown.
            case 1004: {
                ArrayList<Long> staleMedia = (ArrayList<Long>) msg.obj;
                ArrayList<ContentProviderOperation> ops =
                        new ArrayList<ContentProviderOperation>();
                for (Long mediaId : staleMedia) {
                    Uri contentUri = NGMediaStore.Media.getMediaUri(mediaId);
                    ops.add(ContentProviderOperation.newDelete(contentUri).build());
                }
                try {
                    context.getContentResolver().applyBatch(NGMediaStore.authority, ops);
                    showToastMessage(context.getString(2131755494, staleMedia.size()));
                } catch (Exception e) {
                    Log.e("SettingsActivity", "error removing ghost items", e);
                }
                break;
            }
            case 1001:
                if (msg.obj instanceof String) {
                    // step 1 - get log files
                    String sendLogsMessage = (String) msg.obj;
                    // First pass: the attachments are gathered here and posted again as a Pair.
                    // The Pair is not a String, so the next delivery takes the sending branch.
                    ArrayList<Uri> uris = collectLogUris();
                    postMessage(1001, new Pair<String, ArrayList<Uri>>(sendLogsMessage, uris), false);
                } else {
                    // step 2 - send the log files
                    Pair<String, ArrayList<Uri>> pair = (Pair<String, ArrayList<Uri>>) msg.obj;
                    sendLogs(pair.first, pair.second);
                }
                break;
            // The cleanup row posts 1003 with no list, which runs the scan. The scan reposts 1003
            // with an ArrayList, which may be empty, and that second delivery shows the dialog or
            // the "nothing found" toast. For example, if two rows have paths and one file is gone,
            // the list holds one id and the dialog reports 1.
            case 1003:
                if (msg.obj instanceof ArrayList) {
                    showCleanupDialog((ArrayList<Long>) msg.obj);
                } else {
                    HashMap<Long, String> idToString = ContentUtils.getIdToStringMap(context,
                            NGMediaStore.Media.contentUri, "LocalPath", "LocalPath IS NOT NULL", null, null);
                    ArrayList<Long> staleMedia = new ArrayList<Long>();
                    if (idToString != null) {
                        for (Long id : idToString.keySet()) {
                            String localPath = idToString.get(id);
                            // Marks media whose local file no longer exists as stale.
                            if (!new File(localPath).exists()) {
                                staleMedia.add(id);
                            }
                        }
                    }
                    postMessage(1003, staleMedia);
                }
                break;
            // Posted after a storage volume change in the classic build. The library is reset, and
            // the sync service is started again if AirSync is on.
            case 1002:
                MediaLibraryService.Library.resetLibrary(context);
                if (SettingsUtils.getAirSyncEnabled(context))
                    SyncService.startSyncService(context);
                break;
            default:
                return super.handleBaseMessage(msg);
        }

        return true;
    }

    @Override
    public int getTitleResId() {
        return 2131755758;
    }

    /**
     * Builds the preference list, listens for value changes on selected keys and handles action
     * rows as clicks. It also keeps the three cloud account rows up to date. Each account row
     * carries a "Linked" boolean in its extras that the click handler and
     * updateCloudStorageCategory read.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

        /**
         * At most one Dropbox account lookup runs at a time. A new refresh cancels the previous
         * task before starting another.
         */
        protected DropboxAccountTask dropboxTask = null;
        /**
         * Stored values for the theme and screen lists. Titles take the name at the same index as
         * the value, so these lists must stay in the same order as the matching name arrays.
         */
        private List<String> themeValues = null;
        private List<String> screenValues = null;
        /**
         * Kept as a field because updateCloudStorageCategory removes this row and may add it back
         * later. Once removed, findPreference can no longer find it.
         */
        private Preference cloudScanPref = null;
        private Preference airsyncPasscodePref = null;

        /**
         * Order of work: inflate the XML, drop rows that don't apply to this build or user,
         * register the change listener and fill the dynamic lists. Then every switch is set from
         * its stored value, the account rows are refreshed, and the titles and the GDPR row are
         * adjusted.
         */
        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            SettingsActivity act = (SettingsActivity) this.getActivity();
            final Context context = act.getApplicationContext();
            Resources resources = context.getResources();

            this.addPreferencesFromResource(2131951621);

            PreferenceScreen screen = getPreferenceScreen();

            PreferenceCategory generalCat = (PreferenceCategory) findPreference("general");
            // The classic build drops cloud storage, AllPlay and the local import rows. The other
            // build drops podcast and AirSync and keeps AllPlay only when the locale's country is
            // US. For example, "DE" or an empty country removes it, while a null locale keeps it.
            if (App.isClassicBuild) {
                screen.removePreference(findPreference("cloud_storage"));
                generalCat.removePreference(generalCat.findPreference("allplay_support"));
                PreferenceCategory advancedCat = (PreferenceCategory) findPreference("advanced");
                for (String key : new String[] { "local_media_import", "playlist_autoimport" }) {
                    advancedCat.removePreference(advancedCat.findPreference(key));
                }

            } else {
                screen.removePreference(findPreference("podcast"));
                screen.removePreference(findPreference("airsync"));
                Locale locale = UiUtils.getLocale(context);
                String country = (locale != null ? locale.getCountry() : null);
                if (country != null && !country.toUpperCase().equals("US"))
                    generalCat.removePreference(generalCat.findPreference("allplay_support"));
            }

            // if we don't have twist pass or are not logged in to firebase, remove the report
            if (!PremiumUtils.hasTwistPass(context) || FirebaseAuth.getInstance().getCurrentUser() == null) {
                Preference pref = findPreference("twistpass_report");
                if (pref != null)
                    screen.removePreference(pref);
            }

            // The screen values come from SettingsUtils.screenNames and the theme values are a
            // fixed list of five, both in the order used by the matching name arrays.
            screenValues = Arrays.asList(SettingsUtils.screenNames);
            themeValues = Arrays.asList("light", "dark", "black", "red", "blue");

            // Only these keys get the change listener. Keys removed above for this build come back
            // null and are skipped. Account and action rows have no listener, because
            // onPreferenceTreeClick handles them.
            for (String key : new String[] {
                "allplay_support", "app_theme", "default_screen", "configure_nav",
                "storage_volume", "banned_folders", "portrait_lock", "listview",
                "lock_player", "cellular_data", "respect_audioducking", "respect_audiofocus",
                "lastfm_scrobble", "headset_autoplay", "bluetooth_autoplay", "bookmarking",
                "bookmark_threshold", "playlist_autoimport", "local_media_import", "airsync_enabled",
                "podcast_download_count", "podcast_refresh_interval", "streaming_cache", "gapless_playback",
                "loudness_norm", "flat_grid", "remember_shuffle"
            }) {
                Preference pref = findPreference(key);
                if (pref != null)
                    pref.setOnPreferenceChangeListener(this);
            }

            cloudScanPref = findPreference("cloud_scan");
            airsyncPasscodePref = findPreference("airsync_passcode");

            // On KitKat and later each mounted volume has its own external files folder. Null
            // entries, such as volumes not mounted, are dropped. With fewer than two folders left,
            // the row is removed. For example, [internal, null] becomes [internal], and the row
            // goes.
            ListPreference storageList = (ListPreference) generalCat.findPreference("storage_volume");
            if (storageList != null) {
                File[] dirs = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    dirs = context.getExternalFilesDirs(null);
                if (dirs != null && dirs.length > 1) {
                    // filter out null entries
                    ArrayList<File> nonNulls = new ArrayList<File>();
                    for (int i = 0; i < dirs.length; i++) {
                        if (dirs[i] != null)
                            nonNulls.add(dirs[i]);
                    }
                    File[] dirs2 = new File[nonNulls.size()];
                    dirs2 = nonNulls.toArray(dirs2);
                    dirs = dirs2;
                }
                if (dirs == null || dirs.length <= 1) {
                    // only one storage volume
                    generalCat.removePreference(storageList);
                } else {
                    // Entry values are the folder paths and labels come from formatVolumeLabel.
                    // The current storage folder is preselected, or the first entry if it isn't in
                    // the list.
                    String storageDir = FileUtils.getStorageDir(context).getPath();
                    String storageDesc = resources.getString(2131755791) + ": " + formatVolumeLabel(context, storageDir);
                    storageList.setTitle(storageDesc);
                    String[] storageEntries = new String[dirs.length];
                    String[] storageLabels = new String[dirs.length];
                    int selectedIndex = 0;
                    for (int i = 0; i < dirs.length; i++) {
                        String dirPath = dirs[i].getPath();
                        storageEntries[i] = dirPath;
                        if (dirPath.equals(storageDir))
                            selectedIndex = i;
                        storageLabels[i] = formatVolumeLabel(context, dirPath);
                    }
                    storageList.setEntryValues(storageEntries);
                    storageList.setEntries(storageLabels);
                    storageList.setValueIndex(selectedIndex);
                }
            }

            // The row appears only while some folders are banned. The paths serve as both entries
            // and values, and ticking one means it should be shown again (see the change handler).
            MultiSelectListPreference bannedList = (MultiSelectListPreference) generalCat.findPreference("banned_folders");
            if (bannedList != null) {
                if (!MediaLookup.hasBannedFolders(context)) {
                    generalCat.removePreference(bannedList);
                } else {
                    String[] bannedFolders = MediaLookup.getBannedFolders(context);
                    bannedList.setEntryValues(bannedFolders);
                    bannedList.setEntries(bannedFolders);
                }
            }

            boolean hasPremium = PremiumUtils.hasPremiumAccess(context);
            String[] screenNames = SettingsUtils.getAvailableScreens(context);
            if (!hasPremium || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // the last screen is only offered with premium access on lollipop and later
                screenNames = Arrays.copyOf(screenNames, screenNames.length - 1);
            } else {
                // With premium on Lollipop and later, the last screen stays offered and its name
                // gets a " (beta)" suffix.
                screenNames[screenNames.length - 1] = screenNames[screenNames.length - 1] + " (beta)";
            }

            // The values are trimmed the same way as the names, so both arrays keep the same
            // length for the list and nav rows.
            String[] defScreenValues = screenValues.toArray(new String[screenValues.size()]);
            if (!hasPremium || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                defScreenValues = Arrays.copyOf(defScreenValues, defScreenValues.length - 1);

            ListPreference defaultScreenPref = (ListPreference) findPreference("default_screen");
            if (defaultScreenPref != null) {
                String defScreen = SettingsUtils.getDefaultScreen(context);
                // Looks the default up in the full screenValues list. A default that is not offered
                // here (the dropped last screen, or an unknown value) shows as the first screen.
                int selectedIndex = screenValues.indexOf(defScreen);
                if (selectedIndex < 0 || selectedIndex >= screenNames.length)
                    selectedIndex = 0;
                String defScreenDesc = resources.getString(2131755240)
                        + ": " + screenNames[selectedIndex];
                defaultScreenPref.setTitle(defScreenDesc);
                defaultScreenPref.setEntryValues(defScreenValues);
                defaultScreenPref.setEntries(screenNames);
                defaultScreenPref.setValueIndex(selectedIndex);
            }

            // The nav row offers the same trimmed screens. Its ticked set is the stored set of
            // enabled screens.
            MultiSelectListPreference navPref = (MultiSelectListPreference) findPreference("configure_nav");
            if (navPref != null) {
                navPref.setEntryValues(defScreenValues);
                navPref.setEntries(screenNames);
                Set<String> enabledScreens = SettingsUtils.getEnabledScreens(context);
                navPref.setValues(enabledScreens);
            }

            // The stored theme's position in themeValues chooses both the name shown in the title
            // and the preselected entry.
            ListPreference themePref = (ListPreference) findPreference("app_theme");
            if (themePref != null) {
                String[] themeNames = resources.getStringArray(2130903041);
                String theme = SettingsUtils.getAppTheme(context);
                int selectedIndex = themeValues.indexOf(theme);
                String themeDesc = resources.getString(2131755108) + ": " + themeNames[selectedIndex];
                themePref.setTitle(themeDesc);
                themePref.setEntryValues(themeValues.toArray(new String[themeValues.size()]));
                themePref.setEntries(themeNames);
                themePref.setValueIndex(selectedIndex);
            }

            // Values are hours. The stored number is turned into text and looked up, so 6 gives
            // index 3 and intervalNames[3] as the summary. A stored value not in the list leaves
            // the summary and selection unset.
            ListPreference refreshIntervalPref = (ListPreference) findPreference("podcast_refresh_interval");
            if (refreshIntervalPref != null) {
                String[] intervalNames = resources.getStringArray(2130903043);
                String[] intervalValues = { "1", "2", "4", "6", "12", "24" };
                int intervalHours = SettingsUtils.getPodcastRefreshInterval(context);
                refreshIntervalPref.setEntryValues(intervalValues);
                refreshIntervalPref.setEntries(intervalNames);
                int selectedIndex = Arrays.asList(intervalValues).indexOf(String.valueOf(intervalHours));
                if (selectedIndex != -1) {
                    refreshIntervalPref.setSummary(intervalNames[selectedIndex]);
                    refreshIntervalPref.setValueIndex(selectedIndex);
                }
            }

            TwoStatePreference allplayPref  = (TwoStatePreference) findPreference("allplay_support");
            if (allplayPref != null) {
                boolean allplaySupport = SettingsUtils.isAllPlaySupported(context);
                allplayPref.setChecked(allplaySupport);
            }

            // Each switch below is set from its stored value. setChecked doesn't run the change
            // listener, so loading doesn't open store prompts or dialogs. These lookups aren't
            // null-checked, so the keys must be present in the inflated XML.
            boolean listViewEnabled = SettingsUtils.getDefaultToListView(context);
            TwoStatePreference listViewPref = (TwoStatePreference) findPreference("listview");
            listViewPref.setChecked(listViewEnabled);

            boolean portraitLockEnabled = SettingsUtils.getPortraitLock(context);
            TwoStatePreference portraitLockPref = (TwoStatePreference) findPreference("portrait_lock");
            portraitLockPref.setChecked(portraitLockEnabled);

            boolean lockPlayerEnabled = SettingsUtils.getLockPlayer(context);
            TwoStatePreference lockPlayerPref = (TwoStatePreference) findPreference("lock_player");
            lockPlayerPref.setChecked(lockPlayerEnabled);

            boolean cellularDataEnabled = SettingsUtils.getDownloadArtwork(context);
            TwoStatePreference cellularDataPref = (TwoStatePreference) findPreference("cellular_data");
            cellularDataPref.setChecked(cellularDataEnabled);

            boolean respectAudioDuckingEnabled = SettingsUtils.getRespectAudioDucking(context);
            TwoStatePreference respectAudioDuckingPref = (TwoStatePreference) findPreference("respect_audioducking");
            respectAudioDuckingPref.setChecked(respectAudioDuckingEnabled);

            boolean respectAudioFocusEnabled = SettingsUtils.getRespectAudioFocus(context);
            TwoStatePreference respectAudioFocusPref = (TwoStatePreference) findPreference("respect_audiofocus");
            respectAudioFocusPref.setChecked(respectAudioFocusEnabled);

            boolean lastFmScrobbleEnabled = SettingsUtils.isLastFmScrobbleEnabled(context);
            TwoStatePreference lastFmScrobblePref = (TwoStatePreference) findPreference("lastfm_scrobble");
            lastFmScrobblePref.setChecked(lastFmScrobbleEnabled);

            boolean headsetAutoplayEnabled = SettingsUtils.getHeadsetAutoplay(context);
            TwoStatePreference headsetAutoplayPref = (TwoStatePreference) findPreference("headset_autoplay");
            headsetAutoplayPref.setChecked(headsetAutoplayEnabled);

            boolean bluetoothAutoplayEnabled = SettingsUtils.getBluetoothAutoplay(context);
            TwoStatePreference bluetoothAutoplayPref = (TwoStatePreference) findPreference("bluetooth_autoplay");
            bluetoothAutoplayPref.setChecked(bluetoothAutoplayEnabled);

            boolean gaplessPlaybackEnabled = SettingsUtils.getGaplessPlayback(context);
            TwoStatePreference gaplessPlaybackPref = (TwoStatePreference) findPreference("gapless_playback");
            gaplessPlaybackPref.setChecked(gaplessPlaybackEnabled);

            boolean loudnessNormEnabled = SettingsUtils.getLoudnessNorm(context);
            TwoStatePreference loudnessNormPref = (TwoStatePreference) findPreference("loudness_norm");
            loudnessNormPref.setChecked(loudnessNormEnabled);

            boolean flatGridEnabled = SettingsUtils.getFlatGrid(context);
            TwoStatePreference flatGridPref = (TwoStatePreference) findPreference("flat_grid");
            flatGridPref.setChecked(flatGridEnabled);

            boolean rememberShuffleEnabled = SettingsUtils.getRememberShuffle(context);
            TwoStatePreference rememberShufflePref = (TwoStatePreference) findPreference("remember_shuffle");
            rememberShufflePref.setChecked(rememberShuffleEnabled);

            // Classic only: the AirSync switch, the passcode title and the Wi-Fi address summary.
            // When getWifiAddress returns null, a fixed string is shown instead of the address.
            if (App.isClassicBuild) {
                boolean airsyncEnabled = SettingsUtils.getAirSyncEnabled(context);
                TwoStatePreference airsyncEnabledPref = (TwoStatePreference) findPreference("airsync_enabled");
                airsyncEnabledPref.setChecked(airsyncEnabled);
                updateAirSyncPasscode(context);

                InetAddress localAddr = NetworkUtils.getWifiAddress(context);
                Preference airsyncIPPref = findPreference("airsync_ipaddr");
                if (localAddr != null) {
                    airsyncIPPref.setSummary(localAddr.getHostAddress());
                }
                else {
                    airsyncIPPref.setSummary(2131755870);
                }

            } else {
                // Auto-import only works on top of local import, so its row is enabled only while
                // local import is on, matching setLocalMediaImport.
                boolean localMediaImport = SettingsUtils.getLocalMediaImport(context);
                TwoStatePreference mediaImportPrefs = (TwoStatePreference) findPreference("local_media_import");
                mediaImportPrefs.setChecked(localMediaImport);

                TwoStatePreference playlistAutoimport = (TwoStatePreference) findPreference("playlist_autoimport");
                if (playlistAutoimport != null) {
                    playlistAutoimport.setChecked(SettingsUtils.getPlaylistAutoImport(context));
                    playlistAutoimport.setEnabled(localMediaImport);
                }
            }

            boolean bookmarking = SettingsUtils.getBookmarking(context);
            TwoStatePreference bookmarkingPrefs = (TwoStatePreference) findPreference("bookmarking");
            bookmarkingPrefs.setChecked(bookmarking);

            // The title shows the percentage, and the row is disabled while bookmarking is off;
            // the bookmarking change handler keeps that in step.
            NumberPickerPreference bookmarkThreshold = (NumberPickerPreference) findPreference("bookmark_threshold");
            if (bookmarkThreshold != null) {
                int percentage = SettingsUtils.getBookmarkThreshold(context);
                bookmarkThreshold.setTitle(resources.getString(2131755145, percentage));
                bookmarkThreshold.setValue(percentage);
                bookmarkThreshold.setEnabled(bookmarking);
            }

            NumberPickerPreference downloadCount = (NumberPickerPreference) findPreference("podcast_download_count");
            if (downloadCount != null) {
                int count = SettingsUtils.getPodcastDownloadCount(context);
                downloadCount.setSummary(resources.getQuantityString(2131689475, count, count));
                downloadCount.setValue(count);
            }

            NumberPickerPreference streamingCache = (NumberPickerPreference) findPreference("streaming_cache");
            if (streamingCache != null) {
                int sizeMb = SettingsUtils.getStreamingCache(context);
                streamingCache.setTitle(resources.getString(2131755793, sizeMb));
                streamingCache.setValue(sizeMb);
            }

            // The account rows live in the cloud_storage category, which the classic build removed
            // above, so they are refreshed only in the other build.
            if (!App.isClassicBuild) {
                updateDropboxAccount(context);
                updateOneDriveAccount(context);
                updateGoogleDriveAccount(context);
            }

            Preference resetPref = findPreference("reset");
            resetPref.setTitle(context.getString(2131755705, act.appName));

            // reformat the category titles
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                Preference element = screen.getPreference(i);
                if (element instanceof PreferenceCategory)
                    element.setTitle(VersionUtils.formatTitle(context, element.getTitle()));
            }

            updateGdprPreference(context);
        }

        /**
         * In the classic build, AirSync access is checked again on every resume, so access gained
         * while away, for example in the store, enables the passcode row.
         */
        @Override
        public void onResume() {
            super.onResume();
            if (App.isClassicBuild) {
                Activity activity = this.getActivity();
                if (activity == null) return;
                Context context = activity.getApplicationContext();
                airsyncPasscodePref.setEnabled(PremiumUtils.hasAirSyncAccess(context));
            }
        }

        /**
         * Returning false rejects the change and the row keeps its old value; returning true lets
         * it take newValue. Premium-gated options open the store or a purchase and return false.
         * Options that need confirmation show a dialog, return false and have the dialog set the
         * value itself.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            SettingsActivity act = (SettingsActivity) this.getActivity();
            if (act == null) return false;
            Context context = act.getApplicationContext();
            Resources resources = context.getResources();

            String key = preference.getKey();
            if ("airsync_enabled".equals(key)) {
                boolean airSyncEnabled = (Boolean) newValue;
                // Only enabling needs AirSync access, while disabling is always allowed. The sync
                // service is started or stopped to match the stored value.
                if (airSyncEnabled && !PremiumUtils.hasAirSyncAccess(context)) {
                    StoreActivity.Companion.startStore(act);
                    return false;
                } else {
                    SettingsUtils.setAirSyncEnabled(context, airSyncEnabled);
                    if (airSyncEnabled) {
                        SyncService.startSyncService(context);
                    } else {
                        SyncService.stopSyncService(context);
                    }
                }

            } else if ("playlist_autoimport".equals(key)) {
                boolean playlistAutoImport = (Boolean) newValue;
                if (playlistAutoImport) {
                    act.showPlaylistAutoImportDialog();
                    return false;
                } else {
                    SettingsUtils.setPlaylistAutoImport(context, playlistAutoImport);
                }

            } else if ("local_media_import".equals(key)) {
                boolean localMediaImport = (Boolean) newValue;
                // Without permission the change is rejected here. After a grant,
                // onRequestPermissionsResult calls setLocalMediaImport(true) instead. Turning
                // import off always goes through, and that path asks about removing local media.
                if (localMediaImport && !act.checkStoragePermission(327303732)) {
                    return false;
                } else {
                    act.setLocalMediaImport(localMediaImport);
                }

            } else if ("allplay_support".equals(key)) {
                boolean allplaySupport = (Boolean) newValue;
                SettingsUtils.setAllPlaySupport(context, allplaySupport);

            } else if ("cellular_data".equals(key)) {
                boolean cellularData = (Boolean) newValue;
                if (cellularData) {
                    act.showCellularDataDialog();
                    return false;
                } else {
                    SettingsUtils.setDownloadArtwork(context, cellularData);
                }

            } else if ("portrait_lock".equals(key)) {
                boolean portraitLock = (Boolean) newValue;
                SettingsUtils.setPortraitLock(context, portraitLock);

            } else if ("listview".equals(key)) {
                boolean listView = (Boolean) newValue;
                SettingsUtils.setDefaultToListView(context, listView);

            } else if ("lock_player".equals(key)) {
                boolean lockPlayer = (Boolean) newValue;
                // In the classic build the lock works without full access. In the other build,
                // only turning it on is gated.
                if (!App.isClassicBuild && lockPlayer && !PremiumUtils.hasFullAccess(context)) {
                    StoreActivity.Companion.startStore(act);
                    return false;
                } else {
                    SettingsUtils.setLockPlayer(context, lockPlayer);
                }

            } else if ("respect_audioducking".equals(key)) {
                boolean respectAudioDucking = (Boolean) newValue;
                SettingsUtils.setRespectAudioDucking(context, respectAudioDucking);

            } else if ("respect_audiofocus".equals(key)) {
                boolean respectAudioFocus = (Boolean) newValue;
                SettingsUtils.setRespectAudioFocus(context, respectAudioFocus);

            } else if ("lastfm_scrobble".equals(key)) {
                boolean lastFmScrobble = (Boolean) newValue;
                SettingsUtils.setLastFmScrobble(context, lastFmScrobble);
                // When scrobbling is turned off, a playback-complete broadcast goes straight to
                // the scrobbler component that AudioPlayerService finds. Nothing is sent if none
                // is found.
                if (!lastFmScrobble) {
                    // send a playback complete broadcast to the scrobbler
                    ComponentName lastFmComponent = AudioPlayerService.findScrobblerComponent(context);
                    if (lastFmComponent != null) {
                        Intent intent = new Intent("com.android.music.playbackcomplete");
                        intent.setComponent(lastFmComponent);
                        context.sendBroadcast(intent);
                    }
                }

            } else if ("headset_autoplay".equals(key)) {
                boolean headsetAutoplay = (Boolean) newValue;
                SettingsUtils.setHeadsetAutoplay(context, headsetAutoplay);

            } else if ("bluetooth_autoplay".equals(key)) {
                boolean headsetAutoplay = (Boolean) newValue;
                SettingsUtils.setBluetoothAutoplay(context, headsetAutoplay);

            } else if ("bookmarking".equals(key)) {
                boolean bookmarking = (Boolean) newValue;
                SettingsUtils.setBookmarking(context, bookmarking);
                // Keeps the threshold row enabled only while bookmarking is on, as
                // onCreatePreferences set it up.
                Preference bookmarkThreshold = findPreference("bookmark_threshold");
                bookmarkThreshold.setEnabled(bookmarking);

            } else if ("bookmark_threshold".equals(key)) {
                // NumberPickerPreference delivers an Integer, which is stored and shown in the
                // title.
                int percentage = (Integer) newValue;
                SettingsUtils.setBookmarkThreshold(context, percentage);
                preference.setTitle(resources.getString(2131755145, percentage));

            } else if ("app_theme".equals(key)) {
                // Choosing the current theme again does nothing. Light and dark are free and the
                // other themes need full access. A change is stored, the title updated, and the
                // activity recreated so the new theme applies; the restored fragment is found
                // again by tag.
                String theme = SettingsUtils.getAppTheme(context);
                if (!theme.equals(newValue)) {
                    if (!"light".equals(newValue) && !"dark".equals(newValue) && !PremiumUtils.hasFullAccess(context)) {
                        StoreActivity.Companion.startStore(act);
                        return false;
                    } else {
                        String[] themeNames = resources.getStringArray(2130903041);
                        SettingsUtils.setAppTheme(context, (String) newValue);
                        int selectedIndex = themeValues.indexOf(newValue);
                        String themeName = themeNames[selectedIndex];
                        String themeDesc = resources.getString(2131755108) + ": " + themeName;
                        preference.setTitle(themeDesc);
                        act.recreate();
                    }
                }

            } else if ("default_screen".equals(key)) {
                // The name is taken from the untrimmed list of available screens, so the title
                // here carries no " (beta)" suffix.
                String[] screenNames = SettingsUtils.getAvailableScreens(context);
                String defScreen = (String) newValue;
                SettingsUtils.setDefaultScreen(context, defScreen);
                String screenName = screenNames[screenValues.indexOf(defScreen)];

                String defScreenDesc = resources.getString(2131755240)
                        + ": " + screenName;
                preference.setTitle(defScreenDesc);

            } else if ("configure_nav".equals(key)) {
                @SuppressWarnings("unchecked")
                Set<String> enabledScreens = (Set<String>) newValue;
                SettingsUtils.setEnabledScreens(context, enabledScreens);

            } else if ("storage_volume".equals(key)) {
                // newValue is one of the folder paths set as entry values. It becomes the files
                // folder and the title shows its label. The classic build also posts 1002, which
                // resets the library.
                String path = (String) newValue;
                String label = formatVolumeLabel(context, path);
                FileUtils.saveFilesDir(context, new File(path));
                preference.setTitle(resources.getString(2131755791) + ": " + label);
                if (App.isClassicBuild)
                    act.postMessage(1002, null, true);

            } else if ("banned_folders".equals(key)) {
                @SuppressWarnings("unchecked")
                Set<String> bannedFolders = (Set<String>) newValue;
                // The ticked folders show again. An empty selection is accepted but stores nothing.
                // When no banned folders remain afterwards, the entry itself is removed.
                if (bannedFolders.size() > 0) {
                    // Ticked folders are taken out of the banned set. For example, banned {A, B,
                    // C} with {B} ticked stores {A, C}. Ticking every folder leaves none, so the
                    // row is removed. A rescan follows, plus a cloud sync when an account is
                    // linked and the data-use gate passes.
                    Set<String> remaining = new HashSet<String>(Arrays.asList(MediaLookup.getBannedFolders(context)));
                    remaining.removeAll(bannedFolders);
                    MediaLookup.setBannedFolders(context, remaining.toArray(new String[0]));
                    if (!MediaLookup.hasBannedFolders(context)) {
                        PreferenceCategory generalCat = (PreferenceCategory) findPreference("general");
                        generalCat.removePreference(preference);
                    }
                    MediaLibraryService.Companion.requestRescan(context);
                    if (SettingsUtils.isAnyCloudLinked(context) && SettingsUtils.shouldDownloadArtwork(context))
                        MediaLibraryService.Companion.requestSourceSync(context, null, MediaLibraryService.Companion.getSyncFlags());
                }

            } else if ("podcast_download_count".equals(key)) {
                // Summary wording comes from a plural resource chosen by the new count.
                int count = (Integer) newValue;
                SettingsUtils.setPodcastDownloadCount(context, count);
                preference.setSummary(resources.getQuantityString(2131689475, count, count));

            } else if ("podcast_refresh_interval".equals(key)) {
                // The value arrives as text from the entry values and is stored as a number.
                // Periodic podcast updates are rescheduled at once, so the new interval applies
                // without waiting for the old schedule.
                String intervalValue = (String) newValue;
                SettingsUtils.setPodcastRefreshInterval(context, Integer.valueOf(intervalValue));
                PodcastUpdateService.schedulePeriodicUpdates(context);
                String[] intervalNames = resources.getStringArray(2130903043);
                String[] intervalValues = { "1", "2", "4", "6", "12", "24" };
                int selectedIndex = Arrays.asList(intervalValues).indexOf(intervalValue);
                if (selectedIndex != -1) {
                    preference.setSummary(intervalNames[selectedIndex]);
                }

            } else if ("streaming_cache".equals(key)) {
                int sizeMb = (Integer) newValue;
                SettingsUtils.setStreamingCache(context, sizeMb);
                preference.setTitle(context.getString(2131755793, sizeMb));

            } else if ("gapless_playback".equals(key)) {
                boolean gaplessPlayback = (Boolean) newValue;
                if (gaplessPlayback && !PremiumUtils.hasFullAccess(context)) {
                    StoreActivity.Companion.startStore(act);
                    return false;
                } else {
                    SettingsUtils.setGaplessPlayback(context, gaplessPlayback);
                }

            } else if ("loudness_norm".equals(key)) {
                // Without loudness access, a purchase starts instead: the flavour-specific SKU in
                // the classic build, the default SKU otherwise. onPurchasesHandled later syncs the
                // switch with the stored value.
                boolean loudnessNorm = (Boolean) newValue;
                if (loudnessNorm && !PremiumUtils.hasLoudnessAccess(context)) {
                    String sku = App.isClassicBuild ? "loudness_normalization" : PremiumUtils.DEFAULT_SKU;
                    act.purchaseProduct(sku);
                    return false;
                } else {
                    SettingsUtils.setLoudnessNorm(context, loudnessNorm);
                }

            } else if ("flat_grid".equals(key)) {
                boolean flatGrid = (Boolean) newValue;
                if (flatGrid && !PremiumUtils.hasFullAccess(context)) {
                    StoreActivity.Companion.startStore(act);
                    return false;
                } else {
                    SettingsUtils.setFlatGrid(context, flatGrid);
                }

            } else if ("remember_shuffle".equals(key)) {
                boolean rememberShuffle = (Boolean) newValue;
                SettingsUtils.setRememberShuffle(context, rememberShuffle);

            } else {
                Log.d("SettingsActivity", "onPreferenceChange unknown: " + key);
            }

            return true;
        }

        /**
         * Chooses one of two labels by whether the path contains "0/", and adds the volume's total
         * size in whole GB. For example, "/storage/emulated/0/Android/..." takes the first label,
         * and 32,000,000,000 bytes gives 29.8 GB, shown as "30 GB".
         */
        private static String formatVolumeLabel(Context context, String path) {
            int labelId = (path.indexOf("0/") != -1 ? 2131755789 : 2131755788);
            return String.format("%s (%.0f GB)",
                    context.getString(labelId),
                    PathUtil.totalBytesOfStorage(path) / 1073741824f);
        }

        /**
         * The row stays only for users without premium access whose location the consent SDK
         * reports as in the EEA or unknown. The null checks matter because this also runs from
         * onPurchasesHandled, after the row may already be gone.
         */
        private void updateGdprPreference(Context context) {
            if (PremiumUtils.hasPremiumAccess(context)
                    || !ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                PreferenceCategory advancedCat = (PreferenceCategory) findPreference("advanced");
                Preference gdprPref = findPreference("gdpr");
                if (advancedCat != null && gdprPref != null)
                    advancedCat.removePreference(gdprPref);
            }
        }

        /**
         * The passcode row exists only in the classic build, so elsewhere this returns at once.
         * The title is formatted with the number of devices from AuthUtils.
         */
        private void updateAirSyncPasscode(Context context) {
            if (airsyncPasscodePref == null) return;
            airsyncPasscodePref.setEnabled(PremiumUtils.hasAirSyncAccess(context));
            int deviceCount = AuthUtils.getDeviceCount(context);
            String message = String.format(getString(2131755075), deviceCount);
            airsyncPasscodePref.setTitle(message);
        }

        /**
         * Linked means a Dropbox client can be built from the stored credentials. A cached account
         * name, if any, shows at once. A background task then fetches the account, updates the
         * title and caches the new name. The "Linked" extra written here is what the click handler
         * and the cloud scan row depend on.
         */
        protected void updateDropboxAccount(Context context) {
            DbxClientV2 client = SettingsUtils.getDropboxClient(context);
            boolean linked = client != null;
            Preference accountPref = findPreference("dropbox_account");
            accountPref.getExtras().putBoolean("Linked", linked);
            accountPref.setTitle(2131755291);
            accountPref.setSummary(linked ? 2131755293 : 2131755292);
            if (linked) {
                String accountName = SettingsUtils.getDropboxAccountName(context);
                if (accountName != null) {
                    accountPref.setTitle(accountName);
                }
                if (dropboxTask != null)
                    dropboxTask.cancel(true);
                dropboxTask = new DropboxAccountTask();
                dropboxTask.execute(client);
            }
            updateCloudStorageCategory();
        }

        /**
         * Same pattern as Dropbox: the cached name shows first, then the drive info replaces it
         * with "Name (N GB)" and caches that. A failed request is only logged, so the cached name
         * stays.
         */
        protected void updateOneDriveAccount(final Context context) {
            boolean linked = SettingsUtils.isOneDriveLinked(context);
            final Preference accountPref = findPreference("onedrive_account");
            accountPref.getExtras().putBoolean("Linked", linked);
            accountPref.setTitle(2131755574);
            accountPref.setSummary(linked ? 2131755576 : 2131755575);
            if (linked) {
                String accountName = SettingsUtils.getOneDriveAccountName(context);
                if (accountName != null) {
                    accountPref.setTitle(accountName);
                }
                OneDriveClient client = SettingsUtils.getOneDriveClient(context);
                client.getDriveInfoAsync(new OneDriveClient.DriveInfoCallback() {
                    @Override
                    public void onDriveInfo(OneDriveClient.DriveInfo result) {
                        String accountName = String.format("%s (%.0f GB)", result.userDisplayName,
                                result.totalSpace / 1073741824f);
                        SettingsUtils.setOneDriveAccountName(context, accountName);
                        accountPref.setTitle(accountName);
                    }

                    @Override
                    public void onDriveInfoFailed() {
                        Log.e("SettingsActivity", "error getting onedrive info");
                    }
                });
            }
            updateCloudStorageCategory();
        }

        /**
         * Same pattern again. The about callback finds the row by key again before setting the
         * title, and stores the formatted name for the next time the screen opens.
         */
        protected void updateGoogleDriveAccount(final Context context) {
            boolean linked = SettingsUtils.isGoogleDriveLinked(context);
            final Preference accountPref = findPreference("googledrive_account");
            accountPref.getExtras().putBoolean("Linked", linked);
            accountPref.setTitle(2131755465);
            accountPref.setSummary(linked ? 2131755467 : 2131755466);
            if (linked) {
                String accountName = SettingsUtils.getGoogleDriveAccountName(context);
                if (accountName != null) {
                    accountPref.setTitle(accountName);
                }
                GoogleDriveClient client = SettingsUtils.getGoogleDriveClient(context);
                client.fetchAbout(new GoogleDriveClient.AboutListener() {
                    @Override
                    public void onSuccess(GoogleDriveClient.AboutInfo result) {
                        Preference accountPref = SettingsFragment.this.findPreference("googledrive_account");
                        String accountName = String.format("%s (%.0f GB)", result.name,
                                result.quotaTotal / 1073741824f);
                        SettingsUtils.setGoogleDriveAccountName(context, accountName);
                        accountPref.setTitle(accountName);
                    }

                    @Override
                    public void onFailure() {
                        Log.e("SettingsActivity", "error getting google drive about");
                    }
                });
            }
            updateCloudStorageCategory();
        }

        /**
         * The scan row is shown only while at least one account row has "Linked" set. During
         * onCreatePreferences, the first call runs before the OneDrive and Google Drive rows have
         * their extra, so those read as false until their own refresh calls this method again.
         */
        private void updateCloudStorageCategory() {
            boolean anyLinked = findPreference("dropbox_account").getExtras().getBoolean("Linked", false)
                    || findPreference("onedrive_account").getExtras().getBoolean("Linked", false)
                    || findPreference("googledrive_account").getExtras().getBoolean("Linked", false);
            PreferenceCategory cloudCat = (PreferenceCategory) findPreference("cloud_storage");
            if (!anyLinked)
                cloudCat.removePreference(cloudScanPref);
            else
                cloudCat.addPreference(cloudScanPref);
        }

        /**
         * Action rows are handled here and return true. Unknown keys return false so the library's
         * default handling still runs, for example opening list dialogs. Each account row toggles
         * on its "Linked" extra: a linked account asks to unlink, and an unlinked one starts its
         * link flow.
         */
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            String key = preference.getKey();
            SettingsActivity act = (SettingsActivity) this.getActivity();
            if (act == null)
                return false;
            Context context = act.getApplicationContext();

            Bundle extras = preference.getExtras();
            if ("dropbox_account".equals(key)) {
                boolean linked = extras.getBoolean("Linked", false);

                if (linked) {
                    act.showUnlinkDialog(NGMediaStore.SourceType.Dropbox);
                } else {
                    act.createLooper();
                }

            } else if ("onedrive_account".equals(key)) {
                boolean linked = extras.getBoolean("Linked", false);
                if (linked) {
                    act.showUnlinkDialog(NGMediaStore.SourceType.OneDrive);
                } else {
                    act.linkOneDrive();
                }

            } else if ("googledrive_account".equals(key)) {
                boolean linked = extras.getBoolean("Linked", false);
                if (linked) {
                    act.showUnlinkDialog(NGMediaStore.SourceType.GoogleDrive);
                } else {
                    act.startGoogleDriveAuth();
                }

            } else if ("cloud_scan".equals(key)) {
                if (act.resolveThemeOverride(context)) {
                    MediaLibraryService.Companion
                            .requestSourceSync(context, null, MediaLibraryService.Companion.getSyncFlags());
                    Toast toast = Toast.makeText(context, 2131755183, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

            } else if ("scan_folder".equals(key)) {
                // Without permission the click is rejected. The permission result (327303733)
                // opens the picker once permission is granted.
                if (!act.checkStoragePermission(327303733))
                    return false;
                act.openFolderPicker();

            } else if ("airsync_passcode".equals(key)) {
                AuthUtils.resetPasscode(context);
                updateAirSyncPasscode(context);

            } else if ("grid_columns".equals(key)) {
                act.showGridColumnsDialog();

            } else if ("cleanup".equals(key)) {
                // Starts the two-pass stale-media job. The first pass scans the library and the
                // second shows the result.
                act.postMessage2(1003);

            } else if ("reset".equals(key)) {
                act.showResetDialog();

            } else if ("send_logs".equals(key)) {
                act.showSendLogsDialog();

            } else if ("about".equals(key)) {
                act.showAboutDialog();

            } else if ("community".equals(key)) {
                PackageUtils.openCommunity(act);

            } else if ("rating".equals(key)) {
                PackageUtils.openStorePage(act);

            } else if ("twistpass_report".equals(key)) {
                act.showTwistPassReport();

            } else if ("gdpr".equals(key)) {
                act.requestConsent(true);

            } else if ("extract_artwork".equals(key)) {
                ArtworkService.Companion.extractMissingArtwork(context);

            } else {
                return false;
            }

            return true;
        }

        /**
         * NumberPickerPreference rows get the custom NumberPickerDialog, and every other dialog
         * preference uses the library's default. The target fragment is set so the dialog can find
         * this fragment and the preference by key.
         */
        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            DialogFragment f = null;
            if (preference instanceof NumberPickerPreference) {
                f = NumberPickerDialog.newInstance(preference.getKey());
            }
            if(f != null){
                f.setTargetFragment(this, 0);
                f.show(getParentFragmentManager(),
                        "android.support.v7.preference.PreferenceFragment.DIALOG");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        /**
         * Inner, not static, so onPostExecute can reach the fragment and its activity. It gets the
         * account and its space usage off the main thread, and shows the result on the main thread
         * in onPostExecute.
         */
        class DropboxAccountTask extends AsyncTask<DbxClientV2, Void, Pair<FullAccount,SpaceUsage>> {

            private DropboxAccountTask() {}

            // tries twice to load the account and its space usage
            @Override
            protected Pair<FullAccount,SpaceUsage> doInBackground(DbxClientV2... params) {
                // Each attempt asks for both the account and the space usage, and a failure in
                // either starts the attempt over. After two failures the task returns null, and
                // the title is left as it was.
                for (int i = 0; i < 2; i++) {
                    try {
                        FullAccount accountInfo = params[0].users().getCurrentAccount();
                        SpaceUsage spaceUsage = params[0].users().getSpaceUsage();
                        return new Pair<FullAccount,SpaceUsage>(accountInfo, spaceUsage);
                    } catch (Exception e) {
                        Log.e("SettingsActivity", "error getting dropbox account", e);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Pair<FullAccount,SpaceUsage> pair) {
                showDropboxQuota(pair);
            }

            protected void showDropboxQuota(Pair<FullAccount,SpaceUsage> pair) {
                SettingsActivity act = (SettingsActivity) SettingsFragment.this.getActivity();
                // Nothing changes if the fragment has lost its activity or the lookup failed.
                if (act == null || pair == null || pair.first == null) return;

                // The quota is taken from an individual or a team allocation; any other kind, or
                // missing usage, stays 0. For example, 2,147,483,648 allocated bytes shows as
                // "Name (2 GB)", which is also cached for the next time.
                long quota = 0;
                if (pair.second != null) {
                    SpaceAllocation allocation = pair.second.getAllocation();
                    if (allocation.isIndividual())
                        quota = allocation.getIndividualValue().getAllocated();
                    else if (allocation.isTeam())
                        quota = allocation.getTeamValue().getAllocated();
                }
                Context context = act.getApplicationContext();
                Preference accountPref = SettingsFragment.this.findPreference("dropbox_account");
                String accountName = String.format("%s (%.0f GB)", pair.first.getName().getDisplayName(), quota / 1073741824f);
                SettingsUtils.setDropboxAccountName(context, accountName);
                accountPref.setTitle(accountName);
            }
        }
    }

    // Blocks until the query delivers a result or an error, waiting at most ten seconds.
    static class TaskWaiter implements ValueEventListener, Callable {
        /**
         * Shared monitor for await and the two callbacks. await registers the listener while it
         * holds the lock, and the callbacks notify only inside synchronized(lock), so a callback
         * can't notify until wait() has released the lock.
         */
        private Object lock = new Object();

        @Override
        public Object call() throws Exception {
            return await();
        }

        private Query task;
        public TaskWaiter(Query task) {
            this.task = task;
        }

        /**
         * Volatile, because the callback thread writes these and the waiting thread reads them
         * after it wakes.
         */
        private volatile DataSnapshot result = null;
        private volatile DatabaseError error = null;

        /**
         * After waking, whether notified or after 10 seconds, an error is thrown first if one
         * arrived. With neither result nor error, as on a timeout, it throws a plain exception,
         * which fails the Task and makes the report show its failure message.
         */
        public DataSnapshot await() throws Exception {
            synchronized(lock) {
                task.addListenerForSingleValueEvent(this);
                lock.wait(10000);
            }
            if (error != null)
                throw error.toException();
            if (result == null)
                throw new Exception("no result or error");
            return result;
        }

        @Override
        public void onDataChange(DataSnapshot dSnapshot) {
            // The result is stored before notify, so the waiter sees it as soon as it can take the
            // lock again.
            result = dSnapshot;
            synchronized(lock) {
                lock.notify();
            }
        }

        @Override
        public void onCancelled(DatabaseError err) {
            // The error is stored before notify, and await turns it into an exception for the
            // Task.
            error = err;
            synchronized(lock) {
                lock.notify();
            }
        }
    }
}
