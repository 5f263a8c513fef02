package unnamed;

import com.qualcomm.qce.allplay.clicksdk.AllPlayButtonView;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.List;
import java.util.ArrayList;

public final class AllPlayController {

    private static AllPlayController instance = null;
    private static boolean           readyFlag;
    private static volatile boolean  created  = false;

    /**
     * Creates the single instance on first use, resetting readyFlag to false at that point.
     */
    public static AllPlayController getInstance() {

        if (!created) {
            synchronized (AllPlayController.class) {
                if (!created) {
                    instance = new AllPlayController();
                    readyFlag = false;
                    created = true;
                }
            }
        }

        return instance;
    }

    /**
     * Is there a controller state and a current zone
     * 
     * @return true if a controller state exists and a zone is current
     * 
     */
    public boolean isConnected() {

         // Without a controller state, this counts as not connected even if a zone exists.
         if(ZoneController.getInstance().getControllerState()==null)
             { return false; }
         
	return ZoneController.getInstance().hasCurrentZone();
    	
    }

    /**
     * Get the controller state
     * 
     * @return the controller state
     */
    public ControllerState getVolumeControl() {

        return ZoneController.getInstance().getControllerState();
    }

    /**
     * Add the given playback listener
     * 
     * @param listener
     *            the listener to add
     */
    void addListener(ZoneController.PlaybackListener listener) {

        
            ZoneController.getInstance().addListener(listener);
        }

    /**
     * Remove the given playback listener
     * 
     * @param listener
     *            - the listener to remove
     */
    void removeListener(ZoneController.PlaybackListener listener) {
 
            ZoneController.getInstance().removeListener(listener);
        
    }
    
    /**
     * Removes every listener registered on ZoneController, adapters included. Each must register
     * again to keep receiving events.
     */
    void onDialogDismissed(){
        ZoneController.getInstance().clearListeners();
    }

    /**
     * Return all available zones
     * 
     * @return list of available zones
     */
    List<Zone> getZones() {

         
           return ZoneController.getInstance().getAvailableZones();
    }

    /**
     * Return the party mode players
     * 
     * @return list of party mode players
     * 
     */
    List<Player> getPlayers() {
        
            return ZoneController.getInstance().getPartyModePlayers();
        
    }

    /**
     * The party mode players that are interruptible, the only ones a group can take.
     */
    List<Player> getInterruptiblePlayers() {
        List<Player> list = new ArrayList<Player>();
        for (Player player : getPlayers()) {
            if (player.isInterruptible()) {
                list.add(player);
            }
        }
        return list;
    }

    boolean hasCurrentZone() {
        return ZoneController.getInstance().hasCurrentZone();
    }

    /**
     * Attach a All Play button to be updated on change event
     * 
     * @param button
     *            the button to attach
     */
    public void attachButton(AllPlayButtonView button) {

        // The button is handed to ZoneController, which updates it.
        ZoneController.getInstance().updateButton(button);
    }

    /**
     * Set the given Zone as active or inactive
     * 
     * @param zone
     *            the zone to Activate or desactivate
     * @param active
     *            true for active, false for desactivate
     */
    void selectZone(Zone zone, boolean active) {

         // Delegates directly; the active flag is passed through unchanged.
         ZoneController.getInstance().setCurrentZone2(zone, active);


    }

    /**
     * Create a zone from the given players
     * 
     * @param players
     *            list of players
     * @return true if the creation succeeded.
     */
    boolean createZone(List<Player> players) {

            // The result comes straight from ZoneController.createZone2.
            return ZoneController.getInstance().createZone2(players);


    }

    /**
     * Change player in given zone
     * 
     * @param zone
     *            the Zone to update
     * @param players
     *            list of players
     * @return true if the edition succeeded
     */
    boolean updateZone(Zone zone, List<Player> players) {

    	// The result comes straight from ZoneController.editZone2.
    	return ZoneController.getInstance().editZone2(zone, players);
        

    }

    /**
     * Clear the allow list
     */
    void onDialogShown() {

        ZoneController.getInstance().clearAllowList();

    }

    

	/**
	 * Private so that only getInstance can create the instance.
	 */
	private AllPlayController() {
	}


}
