/*
 * A single shared AlertDialog lists AllPlay devices and switches between four views: the device
 * list, group creation, group editing and per-player volume. User input from the master volume
 * bar, the hardware volume keys and the buttons, and controller callbacks about zones and players,
 * all feed into setViewMode and updateMasterVolume. setViewMode posts to the main looper, detaches
 * the old list adapter and attaches a new one. updateMasterVolume copies the current zone's volume
 * into the bar. The static instance and showPending are shared under the class lock, so
 * getInstance must run before scheduleShow. Group saves run in GroupUpdateTask, which then returns
 * to the device list.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualcomm.qce.allplay.clicksdk.AllPlayVolumeSeekBar;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.List;

/**
 * The dialog is itself the listener for its buttons, its seek bar, the controller and all three
 * list adapters, so every callback lands on this one object and reads the same viewMode and
 * editZone.
 */
public class AllPlayDeviceDialog extends AlertDialog implements
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, ZoneController.PlaybackListener,
        DeviceListAdapter.OnCompleteListener, DeviceListAdapter.ZoneClickListener,
        GroupListAdapter.SelectionListener, VolumeListAdapter.VolumeChangeListener {

    /**
     * Set by getInstance and cleared by the dismiss listener registered there; scheduleShow's
     * posted runnable reads it again when it runs.
     */
    private static AllPlayDeviceDialog instance;
    /**
     * showPending is a Boolean object, and scheduleShow locks on the class while it reads and
     * sets it, so the lock object does not change with each assignment.
     */
    private static Boolean showPending = false;

    /**
     * Kept for inflating the layout, loading strings, and building the message dialogs, the
     * progress dialog and the adapters.
     */
    private Context context = null;

    private TextView titleView; // Custom title view
    private Button groupButton; // Custom group button
    private ListView deviceList; // List view for all devices
    private LinearLayout volumeLayout; // Linear layout used by master volume.
    private Button okButton; // Custom OK button used for group edit / create
    private Button cancelButton; // Custom cancel button used for group edit / create
    private LinearLayout buttonsLayout; // Linear layout used group edit / create

    private final static String TAG = "AllPlayDeviceDialog";

    // The volume bar
    private AllPlayVolumeSeekBar volumeBar;
    /**
     * Stays null until the first posted setViewMode runnable runs, and is written only inside that
     * runnable, so a check made right after calling setViewMode still sees the old mode.
     */
    private ViewMode viewMode;
    /**
     * Holds a zone only in AllPlayEditGroup; setViewMode clears it for any other mode and falls
     * back to AllPlayGroup when edit mode is requested without one.
     */
    private Zone editZone = null;
    /**
     * Master progress at the previous drag step, used as the baseline when scaling player volumes;
     * onStartTrackingTouch seeds it and onProgressChanged advances it after each step.
     */
    private int lastVolume = 0;

    /**
     * Inflates the layout, wires every control to this dialog and registers it with
     * AllPlayController for callbacks. Outside touches do not cancel the dialog, and volume keys
     * that onKeyDown does not consume act on the music stream.
     */
    protected AllPlayDeviceDialog(Context context) {
        super(context);
        this.context = context;
        this.setIcon(null);
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View dialogView = inflater.inflate(R2.Layout.all_play_device_list, null);

        volumeBar = dialogView.findViewById(R2.Id.allplay_volume_bar);
        volumeBar.setOnSeekBarChangeListener(this);

        titleView = dialogView.findViewById(R2.Id.allplay_dialog_title);
        groupButton = dialogView.findViewById(R2.Id.allplay_dialog_group_button);
        groupButton.setOnClickListener(this);
        deviceList = dialogView.findViewById(R2.Id.allplay_dialog_devices_list);
        deviceList.setFastScrollEnabled(true);
        volumeLayout = dialogView.findViewById(R2.Id.allplay_dialog_volume_layout);
        buttonsLayout = dialogView.findViewById(R2.Id.allplay_dialog_buttons_layout);
        okButton = dialogView.findViewById(R2.Id.allplay_dialog_ok_button);
        cancelButton = dialogView.findViewById(R2.Id.allplay_dialog_cancel_button);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        this.setView(dialogView);

        AllPlayController.getInstance().addListener(this);
        this.setCanceledOnTouchOutside(false);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // One-shot pre-draw check: if the title wraps, its text shrinks to 80%, e.g. 20 px becomes
        // 16 px. The listener removes itself on the first pass, so the shrink happens once and is
        // not re-checked if the text still wraps.
        titleView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (titleView.getLineCount() > 1) {
                            float h = titleView.getTextSize();
                            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (h * 0.8));
                        }
                        titleView.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                });
    }

    /**
     * The class lock guards lazy creation, so the context argument is used only by the first call;
     * later calls return the existing dialog whatever context they pass. The dismiss listener
     * resets both statics, so the next call after a dismiss builds a fresh dialog.
     */
    public static AllPlayDeviceDialog getInstance(Context context) {
        synchronized (AllPlayDeviceDialog.class) {
            if (null == instance) {
                instance = new AllPlayDeviceDialog(context);
                instance.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showPending = false;
                        instance = null;
                    }
                });
            }
            return instance;
        }
    }

    /**
     * Seeds the bar's range and position before the window appears. The view switch is posted, so
     * the device adapter is installed after show returns.
     */
    @Override
    public void show() {
        Log.d(TAG, "show()");

        // Refresh the view
        if (AllPlayController.getInstance().isConnected()
                && null != AllPlayController.getInstance().getVolumeControl()) {
            volumeBar.setMax(AllPlayController.getInstance().getVolumeControl().getMaxVolume());
            volumeBar.setProgress(AllPlayController.getInstance().getVolumeControl().getVolume());
        }

        super.show();

        setViewMode(ViewMode.AllPlayDevices);
    }

    /**
     * Merges repeated show requests: while a post is outstanding, or the dialog is still showing,
     * later calls return at once. new Handler() binds to the calling thread's looper, so the
     * caller must be on a looper thread.
     */
    public void scheduleShow() {
        synchronized (AllPlayDeviceDialog.class) {
            if (showPending) {
                return;
            }
            showPending = true;

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // This uses the static instance. If the dialog is dismissed between posting
                    // and running, instance is null at this point and nothing is shown.
                    final AllPlayDeviceDialog dialog = instance;
                    if (null == dialog) {
                        return;
                    }
                    dialog.show();
                    AllPlayController.getInstance().onDialogShown();
                    synchronized (AllPlayDeviceDialog.class) {
                        showPending = dialog.isShowing();
                    }
                }
            });
        }
    }

    /**
     * From any other view, back returns to the device list. In the device view, the dialog closes
     * only when ZoneController reports isShowingButtons; otherwise the key is consumed and nothing
     * happens.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");

        if (viewMode != ViewMode.AllPlayDevices) {
            setViewMode(ViewMode.AllPlayDevices);
        } else {
            if (ZoneController.getInstance().isShowingButtons()) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Programmatic changes, such as setProgress in updateMasterVolume, are ignored, so remote
     * updates are not sent back. Players are scaled from lastVolume before it is overwritten with
     * the new progress.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Log.d(TAG, "onProgressChanged");
        if (!fromUser) {
            return;
        }

        updateVolumeAdapter(lastVolume, progress);
        setVolumeAdapterTracking(true);

        // Send the new volume
        AllPlayController.getInstance().getVolumeControl().setVolume(progress);

        lastVolume = progress;
    }

    /**
     * Update all player volumes when master volume slider is dragged.
     * This is handled based on the previous volume, the current (new) volume displayed, and the max volume.
     * 
     * Note that if the volume was raised, the player volume steps will be inverted (i.e. 3 steps up is really 3 steps down).
     * 
     * @param lastVol the previous volume
     * @param currentVol the new volume to set to players
     */
    private void updateVolumeAdapter(int lastVol, int currentVol) {
        // Only the volume view shows per-player bars, so no other mode has anything to scale.
        if (viewMode != ViewMode.AllPlayVolume) {
            return;
        }

        if (deviceList.getAdapter() instanceof VolumeListAdapter) {

            VolumeListAdapter adapter = (VolumeListAdapter) deviceList.getAdapter();
            int max = volumeBar.getMax();
            // Skips no-op steps and any progress outside 0..max before any ratio is computed.
            if (lastVol == currentVol || currentVol > max || currentVol < 0) {
                return; // no need to update
            }

            Zone zone = AllPlayController.getInstance().getVolumeControl().getCurrentZone();
            if (null == zone) {
                return;
            }

            Log.d(TAG, "[updateVolumeAdapter] master volume " + currentVol);

            List<Player> players = zone.getPlayers();
            // Lowering example: max 100, master from 80 to 40 gives 0.8 and 0.4, so the multiplier
            // is 0.5, and a player at 60 of 100 drops to 30.
            double lastPercentage = ((double)lastVol) / ((double)max);
            double currentPercentage = ((double)currentVol) / ((double)max);

            // Reverse increments if volume was raised
            if (lastVol < currentVol) {
                // When raising, the ratios measure remaining headroom instead. Master from 40 to
                // 80 gives 0.6 and 0.2, a multiplier of 1/3; a player at 40 of 100 has 0.6
                // headroom, which becomes 0.2 and maps back to 80.
                lastPercentage = 1.0 - lastPercentage;
                currentPercentage = 1.0 - currentPercentage;
            }
            // Guards the division. A zero multiplier sends each player to 0 when lowering, or to
            // full volume when raising after the reversal below.
            double multiplier = (lastPercentage != 0) ? (currentPercentage / lastPercentage) : 0;

            // Set player progress to reflect the same trend as the master trend
            // So if master volume was put to half we should also lower player volume to half in each player
            for (Player p : players) {
                // Players for which the adapter reports a negative progress are left untouched.
                int playerCurrentVolume = adapter.getPlayerVolumeProgress(p);
                if (playerCurrentVolume < 0) {
                    continue;
                }

                // Each player is scaled against its own maximum, so players with different ranges
                // follow the same proportional trend.
                double playerPercentage = ((double)playerCurrentVolume) / ((double)p.getMaxVolume());

                // Reverse increments if volume was raised
                if (lastVol < currentVol) {
                    if (playerPercentage == 1.0) {
                        playerPercentage = 0;
                    } else {
                        playerPercentage = 1.0 - playerPercentage;
                    }
                }

                // Multiply percentage to reflect same trend as master
                double percentage = playerPercentage * multiplier;

                // Also reverse again...
                if (lastVol < currentVol) {
                    // After multiplying headroom, zero headroom maps back to full volume.
                    if (percentage == 0) {
                        percentage = 1.0;
                    } else {
                        percentage = 1.0 - percentage;
                    }
                }

                // Round to nearest supported increment
                int newPlayerProgress = (int) Math.floor((percentage * p.getMaxVolume()) + 0.5f);
                // The value is rounded half up, e.g. 0.305 × 100 + 0.5 = 31.0 gives 31. Players
                // whose rounded value is unchanged are skipped.
                if (newPlayerProgress == playerCurrentVolume) {
                    continue;
                }

                Log.d(TAG, "[updateVolumeAdapter] update player " + p.getDisplayName() + " to volume " + newPlayerProgress);
                // Only the adapter is updated here; the master level itself was already sent to
                // the volume control in onProgressChanged.
                adapter.setPlayerVolume(p, newPlayerProgress);
            }
        }
    }

    /**
     * Seeds lastVolume so the first drag step scales from where the touch began. Any switch to the
     * volume view is posted, so the tracking flag set here reaches the old adapter;
     * onProgressChanged sets it again once the new adapter is installed.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.d(TAG, "onStartTrackingTouch");
        lastVolume = seekBar.getProgress();

        // Switch to volume view (show group volumes)
        showGroupVolumeIfNeeded();
        setVolumeAdapterTracking(true);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Ends the tracking state on whichever adapter is installed when the finger lifts.
        setVolumeAdapterTracking(false);
    }

    /**
     * Only adapters that implement TouchStateListener are told; the group and device adapters are
     * skipped unless they implement it.
     */
    private void setVolumeAdapterTracking(boolean flag) {
        if (deviceList.getAdapter() instanceof AllPlayVolumeSeekBar.TouchStateListener) {
            AllPlayVolumeSeekBar.TouchStateListener adapter = (AllPlayVolumeSeekBar.TouchStateListener) deviceList.getAdapter();
            adapter.onTouchStateChanged(flag);
        }
    }

    @Override
    public synchronized void onClick(View view) {

        if (view.getId() == R2.Id.allplay_dialog_group_button) {
            // Grouping needs at least two interruptible players. With fewer, equal counts mean
            // every player is interruptible (so there are at most one), and the single-player
            // message is shown; otherwise some players are not interruptible, and that message is
            // shown instead.
            if (AllPlayController.getInstance().getInterruptiblePlayers().size() < 2) {

                if (AllPlayController.getInstance().getPlayers().size()
                        == AllPlayController.getInstance().getInterruptiblePlayers().size()) {

                    final AlertDialog dialog = new AlertMessageDialog(
                            context,
                            context.getString(R2.String.dialog_partymode_title),
                            context.getString(R2.String.dialog_partymode_single_player_message));

                    // Posted to the button's queue so the message dialog opens after the click
                    // handling returns.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.show();
                        }
                    });
                } else {
                    // Display dialog of interruptible changes
                    final AlertDialog dialog = new AlertMessageDialog(
                            context,
                            context.getString(R2.String.dialog_interruptible_group_title),
                            context.getString(R2.String.dialog_interruptible_group_message));
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.show();
                        }
                    });
                }

            } else {
                // Clears any zone left from an earlier edit so the group view starts in create
                // mode.
                this.editZone = null;
                setViewMode(ViewMode.AllPlayGroup);
            }

        } else if (view.getId() == R2.Id.allplay_dialog_cancel_button) {
            this.editZone = null;
            setViewMode(ViewMode.AllPlayDevices);

        } else if (view.getId() == R2.Id.allplay_dialog_ok_button) {

            // The task captures viewMode at click time, and that snapshot decides whether a zone
            // is created or updated.
            if (deviceList.getAdapter() instanceof GroupListAdapter) {
                // Process selection
                GroupListAdapter adapter = (GroupListAdapter) deviceList.getAdapter();
                GroupUpdateTask task = new GroupUpdateTask(context, adapter, viewMode);
                // From Honeycomb on, execute() uses a serial executor, so the thread pool is named
                // explicitly to run in parallel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                } else {
                    task.execute();
                }

            }
        }
    }

    /**
     * DeviceListAdapter reports completion through this callback, which closes the dialog.
     */
    @Override
    public void onComplete() {
        dismiss();
    }

    @Override
    public void onZoneSelected(Zone zone) {
        this.editZone = zone;
        setViewMode(ViewMode.AllPlayEditGroup);
    }

    /**
     * Creating a group needs at least one selected player; editing keeps OK enabled even when
     * nothing is selected.
     */
    @Override
    public void onSelectionCountChanged(int count) {
        okButton.setEnabled(viewMode == ViewMode.AllPlayEditGroup || count > 0);
    }

    // --------------------------------------------------------
    //
    // ML interface callback functions
    //
    // --------------------------------------------------------

    @Override
    public void onAvailableZonesChanged(List<Zone> zones) {
        // The volume view has nothing to show without a current zone, so it falls back to the
        // device list before the button and volume bar are refreshed.
        if (viewMode == ViewMode.AllPlayVolume
                && AllPlayController.getInstance().getVolumeControl().getCurrentZone() == null) {
            setViewMode(ViewMode.AllPlayDevices);
        }

        updateGroupAndVolumeView();
    }

    @Override
    public void onZoneChanged(Zone zone) {
        Log.d(TAG, "onZoneChanged");
        // In the volume view, the dialog returns to the device list when there is no current zone
        // or the current zone is down to one player; otherwise it rebuilds the volume view with a
        // fresh adapter. The master bar is refreshed in every mode.
        if (viewMode == ViewMode.AllPlayVolume) {
            if (AllPlayController.getInstance().getVolumeControl().getCurrentZone() == null
                    || (zone.equals(AllPlayController.getInstance().getVolumeControl().getCurrentZone())
                    && zone.getPlayers().size() == 1)) {
                setViewMode(ViewMode.AllPlayDevices);
            } else {
                setViewMode(viewMode);
            }
        }

        // update the volume for current zone
        updateMasterVolume();
    }

    // --------------------------------------------------------
    //
    // Implement dialog interface
    //
    // --------------------------------------------------------

    @Override
    public void dismiss() {
        // showPending is cleared before the controller is told, so a scheduleShow made after this
        // point can post again. The dismiss listener set in getInstance clears instance.
        showPending = false;
        AllPlayController.getInstance().onDialogDismissed();
        super.dismiss();
    }

    /*
     * Handle volume change
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown");
        // While disconnected, keys get default handling, so volume keys fall through to the music
        // stream.
        if (!AllPlayController.getInstance().isConnected()) {
            return super.onKeyDown(keyCode, event);
        }

        // Each key press steps the master volume by one, clamped to 0..max; at max 100, volume up
        // sends 100 again. Returning true consumes the key. The bar is not moved here; it moves
        // only through updateMasterVolume.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            showGroupVolumeIfNeeded();
            // Decrease volume
            int newVolume = AllPlayController.getInstance().getVolumeControl().getVolume() - 1;
            if (newVolume < 0) {
                newVolume = 0;
            }
            AllPlayController.getInstance().getVolumeControl().setVolume(newVolume);
            return true;
        } else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            showGroupVolumeIfNeeded();
            // Increase volume
            int newVolume = AllPlayController.getInstance().getVolumeControl().getVolume() + 1;
            if (newVolume > AllPlayController.getInstance().getVolumeControl().getMaxVolume()) {
                newVolume = AllPlayController.getInstance().getVolumeControl().getMaxVolume();
            }
            AllPlayController.getInstance().getVolumeControl().setVolume(newVolume);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPlayerInputChanged(Player player, String value) {
        // Nothing to do here
    }

    @Override
    public void onPlayerVolumeChanged(Player player) {
        if (!AllPlayController.getInstance().isConnected()) {
            return;
        }

        // as user is modifying, we will not set progress here
        if (volumeBar.isPressed()) {
            return;
        }
        // if the volume change comes from the volume adapter, we don't update
        if (deviceList.getAdapter() instanceof VolumeListAdapter) {
            VolumeListAdapter adapter = (VolumeListAdapter) deviceList.getAdapter();
            // A change for a player whose bar the adapter reports as touched is not applied to the
            // master bar.
            if (adapter.isPlayerTouched(player)) {
                return;
            }
        }

        updateMasterVolume();
    }

    @Override
    public void onVolumeChanged(Player player, int percentage) {
        // The percentage argument is unused; the bar is recomputed from the current zone instead.
        if (player == null) {
            return;
        }

        updateMasterVolume();
    }

    @Override
    public void onPlayerVolumeEnabledChanged2(Player player, boolean volumeEnable) {
        Log.d(TAG, "onAllPlayPlayerVolumeEnabledChangedNotification");
        // Refreshes the device view controls, and in the volume view recreates the adapter so it
        // picks up the player's new enabled state.
        updateGroupAndVolumeView();

        if (viewMode == ViewMode.AllPlayVolume) {
            setViewMode(AllPlayDeviceDialog.ViewMode.AllPlayVolume);
        }
    }

    @Override
    public void onPlayerPartyModeChanged(Player player, boolean enablePartyMode) {
        Log.d(TAG, "onZoneEnabledChanged");
        // Party mode and interruptible changes are both handled as a change to the current zone,
        // which may be null; onZoneChanged then falls back to the device list if it is in the
        // volume view.
        onZoneChanged(AllPlayController.getInstance().getVolumeControl().getCurrentZone());
    }

    @Override
    public void onPlayerInterruptibleChanged2(Player player,
                                              boolean interruptible) {
        Log.d(TAG, "onPlayerInterruptibleChanged");
        onZoneChanged(AllPlayController.getInstance().getVolumeControl().getCurrentZone());
    }

    @Override
    public void onActiveChanged(boolean connected) {
        // Nothing to do here
    }

    // ---------------------------------------------------------------
    // 
    // Utility
    //
    // ---------------------------------------------------------------
    enum ViewMode {
        /**
         * AllPlayDevices is the home view. AllPlayGroup and AllPlayEditGroup show OK and Cancel
         * instead of the master volume. AllPlayVolume lists per-player bars.
         */
        AllPlayDevices, AllPlayGroup,
        AllPlayEditGroup, AllPlayVolume;
    }

    /**
     * Update view based on current view mode setting. 
     * The menu options/layouts will be displayed/hidden accordingly.
     */
    private void setViewMode(final ViewMode mode) {
        // Posting to the main looper lets callers on any thread change the view, but the change
        // takes effect later. The old adapter is detached before the new one is attached, so only
        // the installed adapter stays attached.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (deviceList.getAdapter() instanceof BaseDeviceAdapter) {
                    BaseDeviceAdapter adapter = (BaseDeviceAdapter) deviceList.getAdapter();
                    adapter.detach();
                }

                viewMode = mode;
                if (viewMode != ViewMode.AllPlayEditGroup) {
                    editZone = null;
                } else {
                    if (null == editZone) {
                        viewMode = ViewMode.AllPlayGroup;
                    }
                }

                groupButton.setVisibility(viewMode == ViewMode.AllPlayDevices ? View.VISIBLE : View.GONE);
                buttonsLayout.setVisibility((viewMode == ViewMode.AllPlayGroup
                        || viewMode == ViewMode.AllPlayEditGroup) ?
                        View.VISIBLE : View.GONE);

                // isShown also needs the ancestors to be visible and attached, so before the
                // dialog is on screen this leaves the volume layout visible. The device and volume
                // branches below override it.
                volumeLayout.setVisibility(buttonsLayout.isShown() ? View.GONE : View.VISIBLE);

                if (viewMode == ViewMode.AllPlayDevices) {
                    volumeLayout.setVisibility(AllPlayController.getInstance().isConnected() ?
                            View.VISIBLE : View.GONE);

                    // Only the device-list title is parsed as HTML; the other titles are set as
                    // plain strings.
                    titleView.setText(Html.fromHtml(context.getString(R2.String.allplay)));
                    DeviceListAdapter adapter = new DeviceListAdapter(context, AllPlayDeviceDialog.this, AllPlayDeviceDialog.this);
                    deviceList.setAdapter(adapter);
                    updateGroupAndVolumeView();
                } else if (viewMode == ViewMode.AllPlayGroup) {
                    titleView.setText(context.getString(R2.String.allplay_create_group));

                    // A null zone makes the adapter build a new group; the edit branch passes
                    // editZone instead.
                    GroupListAdapter adapter = new GroupListAdapter(context, null, AllPlayDeviceDialog.this);
                    deviceList.setAdapter(adapter);
                } else if (viewMode == ViewMode.AllPlayEditGroup) {
                    titleView.setText(context.getString(R2.String.allplay_edit_group));

                    GroupListAdapter adapter = new GroupListAdapter(context, editZone, AllPlayDeviceDialog.this);
                    deviceList.setAdapter(adapter);
                } else if (viewMode == ViewMode.AllPlayVolume) {
                    volumeLayout.setVisibility(View.VISIBLE);
                    titleView.setText(context.getString(R2.String.allplay_volume));

                    VolumeListAdapter adapter = new VolumeListAdapter(context, deviceList, AllPlayDeviceDialog.this);
                    deviceList.setAdapter(adapter);
                }

                // Attached only after setAdapter, so the adapter that is attached is always the
                // one the list displays.
                if (deviceList.getAdapter() instanceof BaseDeviceAdapter) {
                    BaseDeviceAdapter adapter = (BaseDeviceAdapter) deviceList.getAdapter();
                    adapter.attach();
                }
            }
        });
    }

    /**
     * Returns early when disconnected, when there is no current zone, or while the user is
     * pressing the bar. The maximum is set before the progress so the new value is not clamped by
     * an old range, e.g. old max 50 with the zone at 80 of 100. The progress set here does not
     * count as a user change, so onProgressChanged does not send it back.
     */
    private void updateMasterVolume() {
        Log.d(TAG, "updateMasterVolume for zone");

        if (!AllPlayController.getInstance().isConnected()) {
            return;
        }

        if (null == AllPlayController.getInstance().getVolumeControl().getCurrentZone()) {
            return;
        }

        // as user is modifying, we will not set progress here
        if (volumeBar.isPressed()) {
            return;
        }

        Zone zone = AllPlayController.getInstance().getVolumeControl().getCurrentZone();
        if (null == zone) {
            return;
        }

        volumeBar.setMax(zone.getMaxVolume());
        volumeBar.setProgress(zone.getVolume());

        updatePlayerVolumeBar(zone.isVolumeEnabled());
    }

    // ---------------------------------------------------------------
    //
    // UI update functions.  
    //
    // ---------------------------------------------------------------

    private void updateGroupAndVolumeView() {
        Log.d(TAG, "updateGroupAndVolumeView");

        // Posted to the main looper, so viewMode is read when the runnable runs. The volume layout
        // shows only while connected and in the device or volume view.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                groupButton.setVisibility(viewMode == ViewMode.AllPlayDevices ? View.VISIBLE : View.GONE);

                volumeLayout.setVisibility((AllPlayController.getInstance().isConnected() &&
                        (viewMode == ViewMode.AllPlayDevices || viewMode == ViewMode.AllPlayVolume))
                        ? View.VISIBLE : View.GONE);

                if (AllPlayController.getInstance().isConnected()) {
                    updateMasterVolume();
                }
            }
        });
    }

    /**
     * Handle enabling/disabling of the player volume bar.
     * If volume is enabled then the volume bar will be updated and set to enabled.
     * If volume is disabled, then the seekbar needs to be disabled from being changed.
     * 
     * @param enable  true will enable the volume bar, false will disable
     */
    private void updatePlayerVolumeBar(boolean enable) {
        Log.d(TAG, "updatePlayerVolumeBar with enabled : " + enable);

        // A disabled bar rejects touches. An alpha of 100 out of 255 dims the progress drawable;
        // 255 restores it fully.
        volumeBar.setEnabled(enable);
        // if volume bar is not enabled, we want to change it to light state.
        if (enable) {
            volumeBar.getProgressDrawable().setAlpha(255); // make it full
        } else {
            volumeBar.getProgressDrawable().setAlpha(100); // make it light
        }
    }

    /**
     * An inner class, so doInBackground reads the dialog's editZone when it runs, while its own
     * viewMode field holds the mode captured at click time. A progress dialog shows before the
     * work, and the dialog returns to the device list afterwards.
     */
    class GroupUpdateTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog = null;
        private long startTime = 0;
        private GroupListAdapter adapter = null;
        private Context context = null;
        private ViewMode viewMode;

        public GroupUpdateTask(Context context, GroupListAdapter adapter, ViewMode viewMode) {
            this.context = context;
            this.adapter = adapter;
            this.viewMode = viewMode;
        }

        @Override
        protected void onPreExecute() {
            Log.v("ZoneTask", "onPreExecute()");

            // A failure to build or show the progress dialog is only logged, so the save still
            // runs; progressDialog can then be null.
            try {
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(context.getString(R2.String.allplay_please_wait));
                progressDialog.show();
            } catch (Exception ex) {
                Log.e("ZoneTask", "[onPreExecute] " + ex.toString());
            }

            startTime = System.currentTimeMillis();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // With no adapter nothing is sent and false is returned, after the same minimum wait.
            if (adapter != null) {

                List<Player> selectedPlayers = adapter.getSelectedPlayers();

                if (viewMode == ViewMode.AllPlayGroup) {
                    // Create the zone with the selected players
                    AllPlayController.getInstance().createZone(selectedPlayers);

                } else if (viewMode == ViewMode.AllPlayEditGroup) {
                    // editZone is read from the dialog on the background thread at the moment the
                    // update is sent.
                    AllPlayController.getInstance().updateZone(editZone, selectedPlayers);
                }

                waitIfQuick();
                return true;
            }

            waitIfQuick();
            return false;
        }

        private void waitIfQuick() {
            // Elapsed time is measured from onPreExecute; e.g. 300 ms gives a 1000 ms sleep and
            // 1300 ms in all, while 1500 ms gives no sleep.
            long timeSpent = System.currentTimeMillis() - startTime;

            // Any save that finishes within one second keeps the progress dialog up for a further
            // full second. The sleep runs on the background thread, so the UI stays responsive.
            if (timeSpent < 1000) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException er) {
                    Log.e("ZoneTask", "doInBackground - " + er);
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean successful) {

            try {
                // The catch also covers the case where progressDialog stayed null because
                // onPreExecute failed to create it.
                progressDialog.dismiss();
            } catch (Exception ex) {
                Log.e("ZoneTask", "[onPostExecute] " + ex.toString());
            }

            // The result is not checked; the dialog returns to the device list either way.
            setViewMode(ViewMode.AllPlayDevices);
        }
    }

    @Override
    public void onPlaybackActive() {
    }

    @Override
    public void onPlaybackInactive() {
    }

    /**
     * Switch view to show volume view and all group devices if user clicks the bar.
     */
    private void showGroupVolumeIfNeeded() {
        Log.d(TAG, "showGroupVolumeIfNeeded");
        // Switches only from the device view, only while connected, and only when the current zone
        // has more than one player; otherwise the view stays as it is.
        if (viewMode != ViewMode.AllPlayDevices) {
            return;
        }

        if (!AllPlayController.getInstance().isConnected()) {
            return;
        }

        Zone zone = AllPlayController.getInstance().getVolumeControl().getCurrentZone();
        if (zone != null && zone.getPlayers().size() > 1) {
            setViewMode(ViewMode.AllPlayVolume);
        }
    }
}
