package com.qualcomm.qce.allplay.clicksdk;

import android.annotation.SuppressLint;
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

import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.List;

/**
 * The AllPlayDeviceDialog is a singleton alert dialog that lists the AllPlay
 * devices and lets the user create or edit groups and change the volume.
 *
 */
class AllPlayDeviceDialog extends AlertDialog implements android.view.View.OnClickListener, SeekBar.OnSeekBarChangeListener, AllPlayNavigator.Listener,
                                                                                DeviceListAdapter.ZoneListener, DeviceListAdapter.OnPlayerChangeListener,
                                                                                GroupListAdapter.Listener, VolumeListAdapter.Listener {
    //================================================================================
    // Private Types
    //================================================================================
    
    /**
     * The AllPlayFrameID defines the four frames in this AllPlayDeviceDialog.
     *
     */
    private enum AllPlayFrameID {
        /**
         * The list of AllPlay devices.
         */
        AllPlayDevices,
        /**
         * The dialog frame for creating a new AllPlay group.
         */
        AllPlayGroup,
        /**
         * The frame for editing an existing AllPlay group.
         */
        AllPlayEditGroup,
        /**
         * The frame for changing the volume of players within a zone that has multiple players.
         */
        AllPlayVolume;
    }

    //================================================================================
    // Static data members
    //================================================================================

    /**
     * A static flag that is set while the DeviceDialog is showing.
     */
    private static Boolean showing = false;

    /**
     * The singleton instance of this dialog.
     */
    private static AllPlayDeviceDialog instance;

    //================================================================================
    // Private data members
    //================================================================================
    
    /**
     * The frame ID serves as a convenience, keeping track of easy-to-identify states for this dialog.
     */
    private AllPlayFrameID currentFrame;
    
    /**
     * The zone selected in "edit group" mode.
     */
    private Zone selectedZone = null;
    
    /**
     * The context for this dialog.
     */
    private Context context;
    
    /***
     * The volume bar at the bottom of the dialog.
     */
    private AllPlayVolumeSeekBar volumeBar;
    
    /**
     * The title bar at the top of the dialog.
     */
    private TextView titleView;

    /**
     * The "search groups" button.
     */
    private Button groupButton;
    
    /**
     * The list of AllPlay zones and players that is displayed in the middle of the dialog.
     */
    private ListView devicesList;
    
    /**
     * The volume bar's layout
     */
    private LinearLayout volumeLayout;

    /**
     * The OK/Cancel button bar (for the "search groups" frames only).
     */
    private LinearLayout buttonsLayout;
    
    /**
     * The "OK" button.
     */
    private Button okButton;

    /**
     * The "Cancel" button.
     */
    private Button cancelButton;
    
    /**
     * The last progress dispatched by the dialog to the adapter.
     */
    private int lastProgress = 0;
    
    //================================================================================
    // Initialization
    //================================================================================

    /**
     * The constructor is called once when the AllPlayDeviceDialog is instantiated.
     * The constructor sets the various listeners on this dialog's view items.
     *
     *
     * @param context The context for this AllPlayDeviceDialog.
     */
    protected AllPlayDeviceDialog(Context context) {
        super(context);
        this.context = context;
        
        // remove the default icon
        this.setIcon(null);
        
        // The layout is inflated with a null parent because setView attaches it to the dialog
        // below.
        View view = LayoutInflater.from(this.context).inflate(R.layout.all_play_device_list, null);

        // set up the volume seekbar
        this.volumeBar = (AllPlayVolumeSeekBar) view.findViewById(R.id.allplay_volume_bar);
        this.volumeBar.setOnSeekBarChangeListener(this);

        this.titleView = (TextView) view.findViewById(R.id.allplay_dialog_title);
        
        // set up the group button
        this.groupButton = (Button) view.findViewById(R.id.allplay_dialog_group_button);
        this.groupButton.setOnClickListener(this);

        this.devicesList = (ListView) view.findViewById(R.id.allplay_dialog_devices_list);
        this.devicesList.setFastScrollEnabled(true);    // enable fast-scroll
        
        // set up the action buttons at the bottom
        this.volumeLayout = (LinearLayout) view.findViewById(R.id.allplay_dialog_volume_layout);
        this.buttonsLayout = (LinearLayout) view.findViewById(R.id.allplay_dialog_buttons_layout);
	    this.okButton = (Button) view.findViewById(R.id.allplay_dialog_ok_button);
	    this.cancelButton = (Button) view.findViewById(R.id.allplay_dialog_cancel_button);
	    this.okButton.setOnClickListener(this);
	    this.cancelButton.setOnClickListener(this);
       
        // set up the basic alert dialog 
        this.setView(view);
        
	    // register for notifications right away
	    AllPlayManager.getInstance().registerListener(this);
	    this.setCanceledOnTouchOutside(false);	// prevent touches outside the dialog bounds from dismissing it
	    // Hardware volume keys that are not consumed by onKeyDown adjust the local music stream.
	    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
	    // shrink the title text if it wraps onto more than one line
	    this.titleView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
		    @Override
		    public boolean onPreDraw() {
			    // This shrinks the title to 80% once, on the first draw, if it wraps. The listener
			    // removes itself, so the text is never shrunk repeatedly. Returning true lets that
			    // draw proceed.
			    if (AllPlayDeviceDialog.this.titleView.getLineCount() > 1) {
				    float textSize = AllPlayDeviceDialog.this.titleView.getTextSize();
				    AllPlayDeviceDialog.this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (textSize * 0.8));
			    }
			    // remove this observer
			    AllPlayDeviceDialog.this.titleView.getViewTreeObserver().removeOnPreDrawListener(this);
			    return true;
		    }
	    });
    }
    
    /**
     * The static getInstance() creates a new AllPlayDeviceDialog if necessary, ensuring that only one instance ever exists. 
     *
     * @param context The context for this AllPlayDeviceDialog.
     */
    public static AllPlayDeviceDialog getInstance(Context context) {
        // The class lock keeps two threads from creating two dialogs.
        synchronized(AllPlayDeviceDialog.class) {
            if (AllPlayDeviceDialog.instance == null) {
                AllPlayDeviceDialog.instance = new AllPlayDeviceDialog(context);
                // Dismissing clears the singleton, so the next getInstance builds a fresh dialog.
                // That dialog registers itself with AllPlayManager again in its constructor.
                AllPlayDeviceDialog.instance.setOnDismissListener(new AlertDialog.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        AllPlayDeviceDialog.showing = false;
                        // automatically drop the singleton instance
                        AllPlayDeviceDialog.instance = null;
                    }
                });
            }
            return AllPlayDeviceDialog.instance;
        }
    }
    
    /**
     * Scales each player's volume in the volume frame so that all players follow a move of the
     * master bar proportionally. It only acts when the progress actually changed and is within
     * 0..max. Players whose adapter volume is negative are left alone.
     */
    private void updateVolumeAdapter(int lastProgress, int progress) {
    	
    	 if (this.currentFrame == AllPlayFrameID.AllPlayVolume &&
    	     this.devicesList.getAdapter() instanceof VolumeListAdapter) {
    		 VolumeListAdapter adapter = (VolumeListAdapter) this.devicesList.getAdapter();
    		 
    		int maxVol = this.volumeBar.getMax();
        	if (lastProgress != progress && progress <= maxVol && progress >= 0) {
        	
	            Zone zone = AllPlayManager.getInstance().getVolumeController().getZone();
	            if (zone != null) {
	            	// UPDATE PLAYERS 
	            	Log.d("AllPlayDeviceDialog", "[updateVolumeAdapter] master volume " + progress);
	            	List<Player> players = zone.getPlayers();
	            	
	            	// Turning down from 80 to 40 with max 100 gives a ratio of 0.4 / 0.8 = 0.5, so
	            	// a player at 60% drops to 30%.
	            	double oldVolumePercentage = (double) lastProgress / maxVol;
	            	double newVolumePercentage = (double) progress / maxVol;
	            	double ratio = 0;
	            	// Turning up is scaled on the distance to the top instead. From 40 to 80 the
	            	// values become 0.6 and 0.2, a ratio of 1/3. A player at 20% becomes 0.8 / 3 ≈
	            	// 0.267 and flips back to about 73%. So players rise toward the maximum
	            	// together and none overshoots it.
	            	boolean inverted = (lastProgress < progress) ? true : false;
	
	            	// if going from lower to higher, we need to work in reverse
	            	if (inverted) {
	            		oldVolumePercentage = 1 - oldVolumePercentage;
	            		newVolumePercentage = 1 - newVolumePercentage;
	            	}
	            	
	            	// This guards the division. When the old share is 0 the ratio stays 0, which
	            	// would push every player to the bound. The range check above keeps that from
	            	// happening for a real change.
	            	if (oldVolumePercentage != 0) {
	            		ratio = newVolumePercentage / oldVolumePercentage;
	            	}
	            	
	            	for (Player player : players) {
	            		
	            	    int playerVolume = adapter.getPlayerVolume(player);
	            	    if (playerVolume >= 0) {
	            	        // making percent calculations
		            		double volumePercentage = (double) (playerVolume) / player.getMaxVolume();
		            		double newPlayerVolumePercentage = volumePercentage;
		            		
		            		// move this into the inverted world as well (see above)
		            		if (inverted) {
		            			// The 1 → 0 case gives the same result as 1 - volumePercentage; it
		            			// only spells out the edge.
		            			newPlayerVolumePercentage = (volumePercentage == 1) ? 0 : 1 - volumePercentage;
		            		}
		            		
		            		double newVolumePercentageNormal = newPlayerVolumePercentage * ratio;
		            		
		            		// flip this back
		            		if (inverted) {
		            			// Mirrors the inversion above; 0 flips back to 1, the full volume.
		            			newVolumePercentageNormal = (newVolumePercentageNormal == 0) ? 1 : 1 - newVolumePercentageNormal;
		            		}
		            		
		            		// convert percent to volume level
		            		int newVolume = (int) Math.floor(newVolumePercentageNormal * player.getMaxVolume() + 0.5);
		            		// call update if we actually have a new volume level
		            		if (newVolume != playerVolume) {
		            		    Log.d("AllPlayDeviceDialog", "[updateVolumeAdapter] update player " + player.getDisplayName() + " to volume " + newVolume);
		            		    adapter.setPlayerVolume(player, newVolume);
		            		}
	            	    }
	            	}
            	}
        	}
        }
    }
    
    /**
     * Show the specified frame & load its dialog buttons
     * @param frameID
     */
    private void showFrame(AllPlayFrameID frameID) {
        // All frame changes run later on the main looper. Code that reads currentFrame right after
        // calling showFrame still sees the old frame.
        Runnable updateTask = new Runnable() {
            public void run() {
                // release any resources the current adapter may be using
		        if (AllPlayDeviceDialog.this.devicesList.getAdapter() instanceof AllPlayBaseAdapter) {
		            ((AllPlayBaseAdapter) AllPlayDeviceDialog.this.devicesList.getAdapter()).release();
		        }
		            
		        AllPlayDeviceDialog.this.currentFrame = frameID;
		            
		        // the selected zone is only kept while editing a group
		        if (AllPlayDeviceDialog.this.currentFrame != AllPlayFrameID.AllPlayEditGroup) {
		            AllPlayDeviceDialog.this.selectedZone = null;
		        } else if (AllPlayDeviceDialog.this.selectedZone == null) {
		            // attempt to edit but nothing is selected, go back to group mode.
		            AllPlayDeviceDialog.this.currentFrame = AllPlayFrameID.AllPlayGroup;
		        }
		            
		        // make sure the "search for groups" button is shown only if the origin is the device list
		        AllPlayDeviceDialog.this.groupButton.setVisibility((AllPlayDeviceDialog.this.currentFrame == AllPlayFrameID.AllPlayDevices) ? View.VISIBLE : View.GONE);
		            
		        // show the OK/Cancel buttons whenever the "search groups" or "edit group" frame is showing
		        AllPlayDeviceDialog.this.buttonsLayout.setVisibility(AllPlayDeviceDialog.this.currentFrame == AllPlayFrameID.AllPlayGroup || 
		                                                             AllPlayDeviceDialog.this.currentFrame == AllPlayFrameID.AllPlayEditGroup ? View.VISIBLE : View.GONE);
		        
		        // This depends on buttonsLayout visibility set just above. The volume bar and the
		        // OK/Cancel bar are never both meant to show; the branches below may override it.
		        AllPlayDeviceDialog.this.volumeLayout.setVisibility(AllPlayDeviceDialog.this.buttonsLayout.isShown() ? View.GONE : View.VISIBLE);
		
		        if (AllPlayDeviceDialog.this.currentFrame == AllPlayFrameID.AllPlayDevices) {  	
		        	// In the device list, the volume bar only makes sense with a connection.
		        	AllPlayDeviceDialog.this.volumeLayout.setVisibility(AllPlayManager.getInstance().isConnected()? View.VISIBLE : View.GONE);
		            // change the title appropriately
		            AllPlayDeviceDialog.this.titleView.setText(Html.fromHtml(context.getString(R.string.allplay)));
		            DeviceListAdapter adapter = new DeviceListAdapter(AllPlayDeviceDialog.this.context, AllPlayDeviceDialog.this, AllPlayDeviceDialog.this);
		            AllPlayDeviceDialog.this.devicesList.setAdapter(adapter);
		            updateGroupAndVolumeView();
		        } else if (AllPlayDeviceDialog.this.currentFrame == AllPlayFrameID.AllPlayGroup) {
		            AllPlayDeviceDialog.this.titleView.setText(context.getString(R.string.allplay_create_group));
		            GroupListAdapter adapter = new GroupListAdapter(AllPlayDeviceDialog.this.context, null, AllPlayDeviceDialog.this);
		            AllPlayDeviceDialog.this.devicesList.setAdapter(adapter);            
		        }  else if (AllPlayDeviceDialog.this.currentFrame == AllPlayFrameID.AllPlayEditGroup) {
		            AllPlayDeviceDialog.this.titleView.setText(context.getString(R.string.allplay_edit_group));
		            GroupListAdapter adapter = new GroupListAdapter(AllPlayDeviceDialog.this.context, selectedZone, AllPlayDeviceDialog.this);
		            AllPlayDeviceDialog.this.devicesList.setAdapter(adapter);
		            
		        } else if (AllPlayDeviceDialog.this.currentFrame == AllPlayFrameID.AllPlayVolume) {
		            // The volume frame always shows the bar, whatever the buttons row did.
		            AllPlayDeviceDialog.this.volumeLayout.setVisibility(View.VISIBLE);
		            
		            AllPlayDeviceDialog.this.titleView.setText(AllPlayDeviceDialog.this.context.getString(R.string.allplay_volume));
		            VolumeListAdapter adapter = new VolumeListAdapter(AllPlayDeviceDialog.this.context, AllPlayDeviceDialog.this.devicesList, AllPlayDeviceDialog.this);
		            AllPlayDeviceDialog.this.devicesList.setAdapter(adapter);            
		        }
		        
		        if ((AllPlayDeviceDialog.this.devicesList.getAdapter() instanceof AllPlayBaseAdapter)) {
		            ((AllPlayBaseAdapter) AllPlayDeviceDialog.this.devicesList.getAdapter()).start();
		        }
            }
        };
        // run on the Android UI thread
        new Handler(Looper.getMainLooper()).post(updateTask);
    }
    
    /**
     * Tells the list adapter whether the volume bar is being dragged.
     * @param enabled
     */
    private void setVolumeAdapterEnabled(boolean enabled) {
        // Only adapters that implement TrackingListener are told about drags; the others are
        // ignored.
        if (this.devicesList.getAdapter() instanceof AllPlayVolumeSeekBar.TrackingListener) {
            ((com.qualcomm.qce.allplay.clicksdk.AllPlayVolumeSeekBar.TrackingListener) this.devicesList.getAdapter()).onTrackingChanged(enabled);
        }
    }

    private void setVolumeBarEnabled(boolean enabled) {
        Log.d("AllPlayDeviceDialog", "updatePlayerVolumeBar with enabled : " + enabled);
        this.volumeBar.setEnabled(enabled);
        if (enabled) {
            // 255 is fully opaque; 100 dims the track to show the bar is disabled.
            this.volumeBar.getProgressDrawable().setAlpha(255);
        } else {
            this.volumeBar.getProgressDrawable().setAlpha(100);
        }
    }
    
    private void updateMasterVolume() {
    	Log.d("AllPlayDeviceDialog", "updateMasterVolume for zone");
    	if (AllPlayManager.getInstance().isConnected()) {
    		// Remote updates are not applied while the user holds the bar, so the knob does not
    		// jump under the finger.
    		if (AllPlayManager.getInstance().getVolumeController().getZone() != null && ! this.volumeBar.isPressed()) {
    			Zone zone = AllPlayManager.getInstance().getVolumeController().getZone();
    			if (zone != null) {
    				// The max is set before the progress so the progress is not clamped against a
    				// stale max.
    				this.volumeBar.setMax(zone.getMaxVolume());
	                this.volumeBar.setProgress(zone.getVolume());
	                setVolumeBarEnabled(zone.isVolumeEnabled());
    			}
    		}
    	}
    }
    
    private void updateGroupAndVolumeView() {
    	Log.d("AllPlayDeviceDialog", "updateGroupAndVolumeView");
    	
	    Runnable updateTask = new Runnable() {
	        public void run() {
	            AllPlayDeviceDialog.this.groupButton.setVisibility((AllPlayDeviceDialog.this.currentFrame == AllPlayFrameID.AllPlayDevices) ? View.VISIBLE : View.GONE);
	            
	            // The volume bar is only shown when connected and in the device or volume frame.
	            AllPlayDeviceDialog.this.volumeLayout.setVisibility(( AllPlayManager.getInstance().isConnected() && ( AllPlayDeviceDialog.this.currentFrame == AllPlayFrameID.AllPlayDevices || 
	                                                          AllPlayDeviceDialog.this.currentFrame == AllPlayFrameID.AllPlayVolume)) ? 
	                                                          View.VISIBLE : View.GONE);
	            if (AllPlayManager.getInstance().isConnected()) {
	        	    updateMasterVolume();
	            }
	        }
	    };
	    
	    // run on the Android UI thread
	    new Handler(Looper.getMainLooper()).post(updateTask);
    }

    private void showGroupVolumeIfNeeded() {
        Log.d("AllPlayDeviceDialog", "showGroupVolumeIfNeeded");
        if (this.currentFrame == AllPlayFrameID.AllPlayDevices) {
            if (AllPlayManager.getInstance().isConnected()) {
		        // Switching to the per-player volume frame only happens from the device list and
		        // only for zones with more than one player.
		        Zone zone = AllPlayManager.getInstance().getVolumeController().getZone();
		        if (zone != null && zone.getPlayers().size() > 1) {
		            showFrame(AllPlayFrameID.AllPlayVolume);
		        }
		    }
        }
    }
    
    /**
     * Showing is posted through a Handler bound to the calling thread's looper, so this must be
     * called on a thread that has one. The showing flag is set under the class lock before the
     * post, so a second call cannot post a second show.
     */
    public void showDialog() {
        synchronized(AllPlayDeviceDialog.class) {
	        if (!showing) {
	            showing = true;
	            new Handler().post(new Runnable() {
	                @Override
	                public void run() {
	                    final AllPlayDeviceDialog dialog = AllPlayDeviceDialog.instance;
	                    if (dialog == null) {
	                        return;
	                    }
	                    dialog.show();
	                    // This refreshes the device data each time the dialog appears.
	                    AllPlayManager.getInstance().refresh();
	                    
	                    synchronized(AllPlayDeviceDialog.class) {
	                        showing = dialog.isShowing();
	                    }
	                }
	            });
	        }
        }
        
    }
    
    //================================================================================
    // GroupListAdapter.Listener Implementation
    //================================================================================
    
	@Override
	public void onGroupVolumeChanged(int listSize) {
		// When editing, OK stays enabled even with an empty selection. Creating a group needs at
		// least one selected player.
		this.okButton.setEnabled(this.currentFrame == AllPlayFrameID.AllPlayEditGroup || listSize > 0);    
	}
    
    //================================================================================
    // AllPlayNavigator.Listener Implementation
    //================================================================================

    @Override
    public void onPlayerChanged(Player player) {
        // Master-volume updates are skipped while the bar is being dragged.
        if (AllPlayManager.getInstance().isConnected() && !this.volumeBar.isPressed()) {
            // if we're looking at a volume list and the player that changed is contained in the zone's volume list, the adapter can take care of itself
            if (this.devicesList.getAdapter() instanceof VolumeListAdapter && 
            	((VolumeListAdapter) this.devicesList.getAdapter()).containsPlayer(player)) {
                // The volume adapter updates its own rows for its players, so no master refresh is
                // needed here.
                return;
            }

            updateMasterVolume();
        }
    }
    
    @Override
    public void onPlayerVolumeChanged(Player player, int volume) {
        if (player != null) {
            updateMasterVolume();
        }
    }
    
    @Override
    public void onVolumeEnabledChanged(boolean volumeEnabled) {
    }    

    @Override
    public void onPlayerNameChanged(Player player, String name) {
    	// name changes are ignored
    }
    
    @Override
    public void onPlayerInterruptibleChanged(Player player, boolean interruptible) {
    	Log.d("AllPlayDeviceDialog", "onPlayerInterruptibleChanged");
    	
    	// Interruptible changes are treated as a change of the current volume zone.
    	onZoneChanged(AllPlayManager.getInstance().getVolumeController().getZone());
    }
    
    @Override
    public void onPlayerVolumeEnabledChanged(Player player, boolean enabled) {
        Log.d("AllPlayDeviceDialog", "onAllPlayPlayerVolumeEnabledChangedNotification");    
    	updateGroupAndVolumeView();
    	if (this.currentFrame == AllPlayFrameID.AllPlayVolume) {
            // The volume frame is rebuilt so its rows reflect the new enabled state.
            showFrame(AllPlayFrameID.AllPlayVolume);
        }
    }
    
    @Override
    public void onZoneChanged(Zone zone) {
        Log.d("AllPlayDeviceDialog", "onZoneChanged");
        
        if(this.currentFrame == AllPlayFrameID.AllPlayVolume) {
            // leave the volume frame when the zone is gone or the changed zone has a single player
            if ((AllPlayManager.getInstance().getVolumeController().getZone() == null) || zone.equals(AllPlayManager.getInstance().getVolumeController().getZone()) && zone.getPlayers().size() == 1) {
                showFrame(AllPlayFrameID.AllPlayDevices);
            } else {
                showFrame(this.currentFrame);
            }
        }
    	updateMasterVolume();
    }
    
    @Override
    public void onZoneEnabledChanged(Player player, boolean zoneEnabled) {
        Log.d("AllPlayDeviceDialog", "onZoneEnabledChanged");
    	onZoneChanged(AllPlayManager.getInstance().getVolumeController().getZone());
    }
    
    @Override
    public void onPlayersRefreshed() {
    }

    @Override
    public void onGroupsRefreshed() {
    }
    
    @Override
    public void onZonesChanged(List<Zone> zoneList) {
    	// if we are in the volume frame and the zone has been deleted
        if (this.currentFrame == AllPlayFrameID.AllPlayVolume && AllPlayManager.getInstance().getVolumeController().getZone() == null) {
    		showFrame(AllPlayFrameID.AllPlayDevices);
        }
    	updateGroupAndVolumeView();
    }
    
    @Override
    public void onCloseRequested() {
        this.dismiss();
    }

    //================================================================================
    // Alert Dialog Extensions
    //================================================================================
    
    /**
     * Subclass of the dismiss() function from AlertDialog
     */
    @Override
    public void dismiss() {
    	// The flag is cleared here as well as in the dismiss listener, so showDialog can show the
    	// dialog again.
    	showing = false;
    	
        // release all listeners attached to this instance
    	AllPlayManager.getInstance().removeListeners();
        super.dismiss();
    }
    
    //================================================================================
    // KeyEvent/User Interaction handlers
    //================================================================================
    
    /**
     * We handle the device's back command here. 
     */
    @Override
    public void onBackPressed() {
        Log.d("AllPlayDeviceDialog", "onBackPressed()");
        
        // if we're not in AllPlay/Device mode, return to that mode and don't dismiss the dialog
        if (this.currentFrame != AllPlayFrameID.AllPlayDevices) {
            showFrame(AllPlayFrameID.AllPlayDevices);
        } else if (AllPlayNavigator.getInstance().isBackAllowed()) {
            super.onBackPressed();
        }
    }
    
    /**
     * Handle user events via button clicks.
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @SuppressLint("NewApi")
    @Override
    synchronized public void onClick(View v) {
        // handle a click depending on what the button was. 
        if (v.getId() == R.id.allplay_dialog_group_button) {
            // A group needs at least two interruptible players. If all players are interruptible
            // there are simply too few; otherwise some are busy. Each case gets its own message.
            if (AllPlayManager.getInstance().getInterruptiblePlayers().size() < 2) {
            	 if(AllPlayManager.getInstance().getAllPlayers().size() == AllPlayManager.getInstance().getInterruptiblePlayers().size()){
            		 final AlertDialog  alert = new MessageDialog(context, context.getString(R.string.dialog_partymode_title), context.getString(R.string.dialog_partymode_single_player_message));
	            	 // The message dialog is posted to the view's queue so it is shown after the
	            	 // click finishes.
	            	 v.post(new Runnable() {
	            		    public void run() {
	            		    	alert.show();
	            		    }
	            	});
            	 }else{
            		 final AlertDialog  alert  = new MessageDialog(context, context.getString(R.string.dialog_interruptible_group_title), context.getString(R.string.dialog_interruptible_group_message));
            		 v.post(new Runnable() {
		            		   public void run() {
		            		    	alert.show();
		            		   }
		            	});
            	 }
            } else {
                this.selectedZone = null;
                showFrame(AllPlayFrameID.AllPlayGroup);
            }
        } else if (v.getId() == R.id.allplay_dialog_cancel_button) {
            // Cancel drops the selection and discards the group edits.
            this.selectedZone = null;
            showFrame(AllPlayFrameID.AllPlayDevices);
        } else if (v.getId() == R.id.allplay_dialog_ok_button) {
            if (this.devicesList.getAdapter() instanceof GroupListAdapter) {
					GroupListAdapter adapter = (GroupListAdapter) this.devicesList.getAdapter();
					
					// The chosen frame is captured now, so the task creates or edits according to
					// the frame at click time.
					ApplyChangesTask applyChangesTask = new ApplyChangesTask(context, adapter, currentFrame);
					// From API 11 on, execute() runs tasks one after another. The thread pool lets
					// this task run without waiting behind other AsyncTasks.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						applyChangesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					} else {
						applyChangesTask.execute(new Void[0]);
						
					}
            }
        }
    }
    
	/**
	 * This applies the group selection off the UI thread behind a modal progress dialog and then
	 * returns to the device list.
	 */
	private class ApplyChangesTask extends AsyncTask {
		 	private Context context;
		 	private GroupListAdapter adapter;
		 	private AllPlayFrameID frame;
	        private ProgressDialog dialog;
	        private long startTime;

		 	public ApplyChangesTask(Context context, GroupListAdapter adapter, AllPlayFrameID frame) {
		            this.context = context;
		            this.adapter = adapter;
		            this.frame = frame;
		    }

	        /**
	         * This runs on the background thread. It returns false only when there is no adapter;
	         * otherwise it returns true once the create or edit call returns.
	         */
	        protected Boolean applyAdapterChanges(Void... params) {
	        	Boolean result = false;
	        	if (adapter != null) {
	              List<Player> players = adapter.getSelectedPlayers();

	              if (frame == AllPlayFrameID.AllPlayGroup) {
	                  AllPlayManager.getInstance().createZone(players);
	              } else if (frame == AllPlayFrameID.AllPlayEditGroup) {
	                  // This uses the outer dialog's selectedZone as it is when the task runs, not
	                  // a copy taken at click time.
	                  AllPlayManager.getInstance().editZone(selectedZone, players);
	              }
	              
	              result = true;
	        	}
            	// if the task finished in under a second, wait a second before closing the progress dialog
	            if ((System.currentTimeMillis() - startTime) < 1000) {
	            	try {
								Thread.sleep(1000);
				
						} catch (InterruptedException e) {
							Log.e("ZoneTask", "doInBackground - " + e);
						}
	            }
	            return result;
	        }
	        
	        protected void finishApply(Boolean result) {

	            try {
	                // The dialog may be null if its creation failed in onPreExecute, so errors
	                // here are caught and logged.
	                dialog.dismiss();
	            } catch (Exception e) {
	            	Log.e("ZoneTask", "[onPostExecute] " + e.toString());
	            }

	            // The device list is shown whether or not the changes were applied.
	            showFrame(AllPlayFrameID.AllPlayDevices);
	        }

			@Override
			protected Object doInBackground(Object[] params) {
				 return applyAdapterChanges((Void[]) params);
			}

	        @Override
	        protected void onPostExecute(Object result) {
	            finishApply((Boolean) result);
	        }

	        @Override
	        protected void onPreExecute() {
	        	Log.v("ZoneTask", "onPreExecute()");

	            try {
	                dialog = new ProgressDialog(context);
	                // The progress dialog cannot be cancelled, so the user cannot leave while the
	                // zone change is in flight.
	                dialog.setCancelable(false);
	                dialog.setMessage(context.getString(R.string.allplay_please_wait));
	                dialog.show();
	            } catch (Exception e) {
	            	Log.e("ZoneTask", "[onPreExecute] " + e.toString());
	            }

	            // The start time is taken after the dialog shows, so the minimum display time
	            // counts from when it appears.
	            startTime = System.currentTimeMillis();
	        }
	        
	}
    
    /**
     * Accept key down events as well, assuming responsibility for the volume key events. 
     * @see android.app.Dialog#onKeyDown(int, android.view.KeyEvent) 
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("AllPlayDeviceDialog", "onKeyDown");
        
        boolean result = false;
        
        // if we're not connected, return immediately
        if (!AllPlayManager.getInstance().isConnected()) {
            // Without a connection, volume keys fall through to the default handling, which uses
            // the music stream.
            result = super.onKeyDown(keyCode, event);
            
        // handle volume key-down events
        } else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            // convert to a volume-bar action
            this.showGroupVolumeIfNeeded();
            // decrement the volume
            int newVolume = AllPlayManager.getInstance().getVolumeController().getVolume() - 1;
            // One step down per key press, clamped at 0.
            if (newVolume < 0) {
                newVolume = 0;
            }
            
	    	AllPlayManager.getInstance().getVolumeController().setVolume(newVolume);
            
            result = true;
            
        // handle volume key-up events
        } else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            // convert to a volume-bar action
            this.showGroupVolumeIfNeeded();
		
            // increment the volume
            int newVolume = AllPlayManager.getInstance().getVolumeController().getVolume() + 1;
            // One step up per key press, clamped at the controller's max volume.
            if (newVolume > AllPlayManager.getInstance().getVolumeController().getMaxVolume()) {
                newVolume = AllPlayManager.getInstance().getVolumeController().getMaxVolume();
            }
            
	    	AllPlayManager.getInstance().getVolumeController().setVolume(newVolume);            
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        
        return result;
    }
    
    //================================================================================
    // OnSeekBarChangeListener Implementation
    //================================================================================
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Log.d("AllPlayDeviceDialog", "onProgressChanged");
        if (fromUser) {
        	// The players are scaled using the previous progress before lastProgress is advanced.
        	// Only user drags are forwarded; programmatic setProgress calls are ignored.
        	this.updateVolumeAdapter(lastProgress, progress);
        	this.setVolumeAdapterEnabled(true);
            AllPlayManager.getInstance().getVolumeController().setVolume(progress);
            lastProgress = progress;
        }
    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.d("AllPlayDeviceDialog", "onStartTrackingTouch");
        // This seeds lastProgress so the first drag step is measured from where the knob started.
        lastProgress = seekBar.getProgress();
        // clicking the knob has the same effect as changing the volume level
        this.showGroupVolumeIfNeeded();
        this.setVolumeAdapterEnabled(true);
    }
    
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    	// Ending the drag lets the volume adapter take remote updates again.
    	this.setVolumeAdapterEnabled(false);
    }
    
    //================================================================================
    // DeviceListAdapter.ZoneListener Implementation
    //================================================================================
    
    @Override
    public void onEditGroup(Zone zone) {
        // enters edit group mode
        this.selectedZone = zone; // keep track of this for future reference
        
        showFrame(AllPlayFrameID.AllPlayEditGroup);
    }    
    
    //================================================================================
    // Dialog Overrides
    //================================================================================
    
    /*
     * We always show the AllPlayDevices frame when the dialog is shown, that is
     * the root frame of this AllPlayDeviceDialog.
     * @see android.app.AlertDialog#show()
     */
    @Override
    public void show() {
        Log.d("AllPlayDeviceDialog", "show()");

        if (AllPlayManager.getInstance().isConnected()) {
        	if(AllPlayManager.getInstance().getVolumeController() != null){
	            // The max is set before the progress so the progress is not clamped against a
	            // stale max.
	            this.volumeBar.setMax(AllPlayManager.getInstance().getVolumeController().getMaxVolume());
	            this.volumeBar.setProgress(AllPlayManager.getInstance().getVolumeController().getVolume());
        	}
        }
        
        super.show();   
        
        // The dialog always opens on the device list, whatever frame was last shown.
        this.showFrame(AllPlayFrameID.AllPlayDevices);
    }

}
