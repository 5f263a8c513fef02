/*
 * Backs a checklist of every player for building or editing a group: an instruction row at
 * position 0, then one checkbox row per player. Selection lives in selectionMap, keyed by player
 * ID, rather than in the views, so recycled rows are restored from it. loadSelection seeds the map
 * once, row clicks update it, and pruneSelection aligns it with the player list after each
 * refresh. Every change reports the selected count through SelectionListener, and
 * getSelectedPlayers turns the map back into Player objects.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class GroupListAdapter extends BaseDeviceAdapter {

    /**
     * Player ID to checked state; holds an entry for each player in items after loadSelection or
     * pruneSelection.
     */
    private Map<String, Boolean> selectionMap;
    private final SelectionListener listener;
    /**
     * The group being edited, or null when a new group is being created; it chooses the
     * instruction text and the initial selection.
     */
    private Zone zone;

    // Interface
    interface SelectionListener {
        void onSelectionCountChanged(int count);
    }

    public GroupListAdapter(Context context, Zone zone, SelectionListener listener) {
        super(context);
        this.listener = listener;
        this.zone = zone;
        // Save items
        List<Object> list = new ArrayList<Object>();
        list.addAll(AllPlayController.getInstance().getPlayers());
        // Items must be set before loadSelection, which walks them to fill the map.
        setItems(list);
        loadSelection();
    }

    private void loadSelection() {
        selectionMap = new HashMap<String, Boolean>();

        // Prepare a list of selected IDs
        List<String> masterList = new ArrayList<String>();
        List<String> masterList2 = new ArrayList<String>();

        // Editing preselects all of the zone's players; creating preselects the current zone's
        // player only when that zone has exactly one, so a current multi-player group preselects
        // nothing.
        if (zone != null) {
            List<Player> zonePlayers = zone.getPlayers();

            for (Player player : zonePlayers) {
                masterList.add(player.getID());
            }
        } else if (AllPlayController.getInstance().hasCurrentZone()) {
            Zone zone = controllerState.getCurrentZone();

            if (zone != null && zone.getPlayers().size() == 1) {
                Player player = zone.getPlayers().get(0);
                masterList2.add(player.getID());
            }
        }

        // Then match to the IDs for devices and use it to populate the map
        for (Object object : items) {
            if (object instanceof Player) {

                Player player = (Player) object;
                // Players found in neither list map to false, so every listed player gets an
                // entry.
                if ((masterList.size() > 0 && masterList.contains(player.getID())) || (masterList2.size() > 0 && masterList2.contains(player.getID()))) {
                    selectionMap.put(player.getID(), true);
                } else {
                    selectionMap.put(player.getID(), false);
                }
            }
        }

        // Reports the initial count, for example 2 when editing a two-player group whose players
        // are both listed.
        if (listener != null)
            listener.onSelectionCountChanged(countSelected());
    }

    /**
     * Returns a view that represents a single item in the list.  The view can be a player row or an instruction.
     */

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Object object = items.get(position);

        Player player = null;
        if (object instanceof Player)
            player = (Player) object;

        Object templateHolder = null;
    
        if (player != null) {
            // A cached row is reused only if it already holds this same player, since PlayerHolder
            // stores its player; otherwise a fresh row is inflated.
            boolean resetHolder = convertView == null || !(convertView.getTag() instanceof PlayerHolder) || !((PlayerHolder) convertView.getTag()).getPlayer().equals(player);

        	if (resetHolder) {
        		convertView = layoutInflater.inflate(R.layout.all_play_list_item_device_in_group, null, false);
                templateHolder = new PlayerHolder(player, convertView);
        	} else {
        		templateHolder = convertView.getTag();
        	}
        	
    	}
        else if (player == null && (convertView == null || !(convertView.getTag() instanceof InstructionHolder))) {
            // Template for INSTRUCTION
            convertView = layoutInflater.inflate(R.layout.all_play_list_item_group_instruction, null, false);
            templateHolder = new InstructionHolder(convertView);
    	}
        else {
        	templateHolder = convertView.getTag();
        }
    	
    	if (templateHolder instanceof PlayerHolder) {
    		final PlayerHolder playerHolder = (PlayerHolder) templateHolder;
    	
	        // Configure device name
	        TextView nameView = playerHolder.getNameView();

            playerHolder.getNameView().setText(player.getDisplayName());

	        // Tapping the name toggles the checkbox in code and records it, since only a tap on
	        // the box toggles it by itself.
	        nameView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {

                    // Select / Deselect object as long as it is an instance of the player
                    playerHolder.getCheckBox().setChecked(!playerHolder.getCheckBox().isChecked());
                    if (playerHolder.getPlayer() != null && playerHolder.getPlayer() instanceof Player) {

                        boolean isSelected = playerHolder.getCheckBox().isChecked();
                        selectionMap.put(playerHolder.getPlayer().getID(), isSelected);

                        if (listener != null)
                            listener.onSelectionCountChanged(countSelected());
                    }
	            }
	        });
	
	        // Selection click listener
            playerHolder.getCheckBox().setOnClickListener(new View.OnClickListener() {
	
                @Override
	            public void onClick(View arg0) {
	
                    // By the time this runs the checkbox has already toggled itself, so its
                    // current state is what gets stored.
                    if (playerHolder.getPlayer() != null && playerHolder.getPlayer() instanceof Player) {
                        boolean isSelected = playerHolder.getCheckBox().isChecked();
                        selectionMap.put(playerHolder.getPlayer().getID(), isSelected);
				
				        if (listener != null)
				            listener.onSelectionCountChanged(countSelected());
				    }
	            }
	
	        });
	
	        // Selection state
            if (player instanceof Player) {
		        // Restores the checked state from the map, since a reused row may still show an
		        // earlier state; a player with no entry keeps whatever the view shows.
		        if (selectionMap.containsKey(player.getID())) {
		
		            Boolean selected = selectionMap.get(player.getID());
                    playerHolder.getCheckBox().setChecked(selected);
		
		        }
            }
        }else if (templateHolder instanceof InstructionHolder) {
            String mediaTitle = null;

        	boolean displayDefaultText = true;

            // Fill in the instructional text view

        	if (zone != null) {
		        // A non-empty channel gives the playing text. Otherwise the title and artist are
		        // used, and the edit instructions are shown only when the title is empty too.
		        if (zone.getPlaylist() != null && zone.getPlaylist().getCurrentItem() != null && zone.getPlaylist().isMine() && zone.getPlaylist().getIndexPlaying() >= 0) {
                    mediaTitle = zone.getPlaylist().getCurrentItem().getChannel();

                    if (mediaTitle == null || mediaTitle.length() == 0) {
                        mediaTitle = zone.getPlaylist().getCurrentItem().getTitle();

                        if (mediaTitle != null && mediaTitle.length() > 0) {
                            String mediaArtist = zone.getPlaylist().getCurrentItem().getArtist();
                            if (mediaArtist != null && mediaArtist.length() > 0)
                                mediaTitle += " - " + mediaArtist;
                        }

                        // For title "Song" and artist "Band", mediaTitle is "Song - Band" here, so
                        // the playing text is shown.
                        displayDefaultText = mediaTitle == null || mediaTitle.length() == 0;
                    } else
                        displayDefaultText = false;
		        }

        		if (displayDefaultText) {
        			((InstructionHolder)templateHolder).getInstructionText().setText(context.getString(R.string.allplay_edit_group_instructions));
	        	} else
	        		((InstructionHolder)templateHolder).getInstructionText().setText(context.getString(R.string.allplay_please_select_from_allplay, mediaTitle));

	        } else {
	            ((InstructionHolder)templateHolder).getInstructionText().setText(context.getString(R.string.allplay_create_group_instructions));
	        }

    	}
        return convertView;

    }

    // ALLPLAY ZONE LISTENER IMPLEMENTATION
    @Override
    public void onAvailableZonesChanged(List<Zone> zones) {
    	// Zone, playback, party-mode, interruptible and input changes all reload the player list
    	// from the controller and ignore the arguments.
    	refresh();
    }

    @Override
    public void onZoneChanged(Zone zone) {
    	refresh();
    }

    @Override
    public void onPlaybackActive() {
    	refresh();
    }

    @Override
    public void onPlaybackInactive() {
    	refresh();
    }

    @Override
    public void onPlayerPartyModeChanged(Player player, boolean isPartyModeEnabled) {
    	refresh();
    }

    @Override
    public void onPlayerInterruptibleChanged2(Player player, boolean isInterruptible) {
    	refresh();
    }

    @Override
    public void onPlayerInputChanged(Player player, String inputName) {
    	refresh();
    }

    @Override
    public void onPlayerVolumeChanged(Player player) {
    }

    @Override
    public void onPlayerVolumeEnabledChanged2(Player player, boolean enabled) {
    }

    // PUBLIC UTILITY FUNCTIONS

    @Override
    protected void setItems(List<Object> items) {

        List<Object> filteredList = new ArrayList<Object>();

        // null at position 0 stands for the instruction row; the players follow in the order
        // given.
        filteredList.add(null);

        filteredList.addAll(items);

        this.items = filteredList;
    }

    @Override
    protected void updateItems(final List<Object> newItems) {
        // Posts to the main looper so the list, the map and the notifications change on the UI
        // thread, whichever thread delivered the callback.
        Handler handler = new Handler(Looper.getMainLooper());

        Runnable r = new Runnable() {

            @Override
            public void run() {
                setItems(newItems);
                // Pruning must follow setItems because it matches the map against the new items.
                pruneSelection();
                if (listener != null)
                    listener.onSelectionCountChanged(countSelected());
                // Notifies after the items are replaced, so the views are refreshed from the new
                // list at this point.
                notifyDataSetChanged();
                notifyDataSetInvalidated();
            }
        };

        handler.post(r);

    }

    // Reload the players and refresh
    private void refresh() {
        // Save items
        List<Object> list = new ArrayList<Object>();
        list.addAll(AllPlayController.getInstance().getPlayers());
        updateItems(list);
    }

    /**
     * Returns the selected players in list order; an ID left in the map whose player is no longer
     * in items is skipped.
     */
    synchronized List<Player> getSelectedPlayers() {
        List<Player> selectedPlayers = new ArrayList<Player>();

        for (Object object : items) {
            if (object instanceof Player) {
                Player player = (Player) object;

                if (selectionMap.containsKey(player.getID()) && selectionMap.get(player.getID()) == true) {
                    Log.e("AllPlayGroupListAdapter", "player selected = " + player.getDisplayName());
                    selectedPlayers.add(player);
                }
            }
        }

        return selectedPlayers;
    }

	private void pruneSelection() {
        List<String> allDeviceIds = new ArrayList<String>();

        // Get a list of all devices that have IDs so we can match them up easily

        for (Object object : items) {
            if (object instanceof Player) {
                Player player = (Player) object;

                // New players start unchecked and IDs of departed players are removed below: map
                // {A: true, B: false} with players B and C becomes {B: false, C: false}, so the
                // count drops to 0.
                if (!selectionMap.containsKey(player.getID()))
                    selectionMap.put(player.getID(), false);

                allDeviceIds.add(player.getID());
            }
        }

        Iterator<Map.Entry<String, Boolean>> mapIterator = selectionMap.entrySet().iterator();

        // Using an iterator, remove items from the map if they no longer exist

        while (mapIterator.hasNext()) {
            Map.Entry<String, Boolean> entry = mapIterator.next();

            if (allDeviceIds.contains(entry.getKey()) == false) {
                mapIterator.remove();
            }
        }
    }

    /**
     * Counts the true values; every value was stored from a boolean, so unboxing never meets null.
     */
    private int countSelected() {
        int count = 0;

        Iterator<Map.Entry<String, Boolean>> i = selectionMap.entrySet().iterator();

        while (i.hasNext()) {
            Map.Entry<String, Boolean> entry = i.next();
            if (entry.getValue().booleanValue()) {
                count++;
            }
        }

        return count;
    }

    // Holder Classes
    class InstructionHolder {

        private TextView instructionText;

        public InstructionHolder(View view) {
            instructionText = (TextView) view.findViewById(R.id.allplay_instruction);
            view.setTag(this);
        }

        public TextView getInstructionText() {
            return instructionText;
        }
    }
    
    class PlayerHolder {		    
	    /**
	     * Player the row was inflated for, which getView compares before reusing the row.
	     */
	    private Player player;
		private TextView nameView;
	    private CheckBox checkBox;
	    
	    public PlayerHolder(Player player, View view) {
	    	this.player = player;
	    	nameView = (TextView) view.findViewById(R.id.allplay_device_name);
	    	checkBox = (CheckBox) view.findViewById(R.id.allplay_device_checkbox);
	    	view.setTag(this);
	    }

        public Player getPlayer() {
            return player;
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public TextView getNameView() {
            return nameView;
        }

    }
}
