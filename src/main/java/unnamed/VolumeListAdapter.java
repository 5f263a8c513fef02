/*
 * Shows one row per player in the controller state's current zone, each with a name and a volume
 * seek bar, and keeps those bars in step with the SDK. When the user drags a bar, the value goes
 * to the player and to a VolumeChangeListener. SDK volume callbacks move only bars that are not
 * being pressed, and they are ignored while touch is locked. A per-player map keeps the last known
 * volume so rebuilt rows show it, and a count of active drags tells the listener when dragging
 * starts and stops. Rows are found by scanning the ListView's attached children, so players
 * scrolled out of view have no holder.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualcomm.qce.allplay.clicksdk.AllPlayVolumeSeekBar;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Volume list for each player in the current zone; also receives SDK callbacks through the
 * AllPlayVolumeSeekBar.TouchStateListener methods.
 */
class VolumeListAdapter extends BaseDeviceAdapter implements AllPlayVolumeSeekBar.TouchStateListener {

    private ListView listView;
    private final VolumeChangeListener listener;
    /**
     * Last known volume per player ID. It is set on first display and on every setPlayerVolume
     * call, and getView uses it to restore a row's bar.
     */
    private final Map<String, Integer> volumes;
    /**
     * Holds the last onTouchStateChanged value. While it is true, SDK volume changes are not
     * applied and the seek bars have touch disabled.
     */
    private boolean locked = false;
    /**
     * Number of seek bars being dragged; only changeActive changes it.
     */
    private Integer mActiveCount = Integer.valueOf(0);


    public VolumeListAdapter(Context context, ListView listView, VolumeChangeListener listener) {

        super(context);
        this.listView = listView;
        this.listener = listener;
        List<Object> items = new ArrayList<Object>();

        // With no current zone the list starts empty.
        if(controllerState.getCurrentZone() != null) {
            items.addAll(controllerState.getCurrentZone().getPlayers());
        }
        this.setItems(items);

        this.volumes = new HashMap<String, Integer>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        VolumeViewHolder holder;
        Object item = items.get(position);

        final Player p;
        if(item instanceof Player) {
            p = (Player)item;
        } else {
            p = null;
        }

        // A recycled row is reused only if its tag is one of this adapter's holders. Otherwise a
        // new row is inflated and tagged with its holder, which findHolder relies on.
        if (convertView != null && convertView.getTag() instanceof VolumeViewHolder) {

            view = convertView;
            holder = (VolumeViewHolder)view.getTag();
            holder.setPlayer(p);
        } else {

            view = layoutInflater.inflate(R.layout.all_play_list_item_device_volume,parent, false);
            holder = new VolumeViewHolder(p, view);
            view.setTag(holder);
        }

        // bindView first shows the player's live volume. The remembered value set below then
        // replaces it, but only while the player's volume is enabled.
        holder.bindView();

        // remember the first known volume of each player
        if (!volumes.containsKey(p.getID())) {
            volumes.put(p.getID(), p.getVolume());
        }

        holder.setVolumeProgress(volumes.get(p.getID()));
        return view;
    }

    /**
     * Searches only rows attached to the ListView and matches with Player.equals, so a player
     * whose row is not attached gives null.
     */
    VolumeViewHolder findHolder(Player player) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            View view = listView.getChildAt(i);
            if (view != null && view.getTag() instanceof VolumeViewHolder) {
                VolumeViewHolder holder = (VolumeViewHolder)view.getTag();
                if (holder.getPlayer().equals(player)) {
                    return holder;
                }
            }
        }
        return null;
    }

    /**
     * The map is updated even with no visible row, so the value appears when the row is next
     * built. A bar the user is pressing is not moved, so an SDK update does not fight the drag.
     */
    void setPlayerVolume(Player player, int volume) {

        if (player == null) {
            return;
        }

        volumes.put(player.getID(), volume);
        VolumeViewHolder holder = findHolder(player);
        if ((holder != null) && (!holder.isTouching())) {
            holder.setVolumeProgress(volume);
        }
    }

    /**
     * Returns -1 both for a null player and for a player with no visible row.
     */
    int getPlayerVolumeProgress(Player player) {
        if (player == null) {
            return -1;
        }

        VolumeViewHolder holder = findHolder(player);
        if (holder != null) {
            return holder.getVolumeProgress();
        }

        return -1;
    }

    boolean isPlayerTouched(Player player) {
        if (player == null) {
            return false;
        }

        VolumeViewHolder holder = findHolder(player);
        if (holder != null) {
            return holder.isTouching();
        }

        return false;
    }

    /**
     * Example: the first drag goes 0 to 1 and reports true. A second drag goes to 2 and reports
     * nothing. Releasing one goes back to 1 and reports true again, and the last release goes to 0
     * and reports false.
     */
    void changeActive(boolean increase) {
        synchronized(mActiveCount) {
            if (increase) {
                mActiveCount++;
            } else {
                mActiveCount--;
            }

            if (mActiveCount <= 1) {
                if (listener != null) {
                    listener.onActiveChanged(mActiveCount > 0);
                }
            }
        }
    }

    /**
     * Ties one row's views to a player and handles that row's seek bar events, pushing user
     * changes to the player and to the outer listener.
     */
    class VolumeViewHolder implements SeekBar.OnSeekBarChangeListener {

        private Player player;

        // views
        private TextView deviceName;
        private AllPlayVolumeSeekBar volumeBar;

        public VolumeViewHolder(Player player, View view) {

            this.player = player;
            deviceName = (TextView)view.findViewById(R.id.allplay_device_name);
            volumeBar = (AllPlayVolumeSeekBar)view.findViewById(R.id.allplay_device_volume_bar);
        }

        public void setPlayer(Player p) {
            player = p;
        }

        public Player getPlayer() {
            return player;
        }

        /**
         * Rebinding makes this holder the bar's listener, so a recycled row reports changes for
         * its new player.
         */
        public void bindView() {
            deviceName.setText(player.getDisplayName());
            volumeBar.setMax(player.getMaxVolume());
            volumeBar.setProgress(player.getVolume());
            volumeBar.setOnSeekBarChangeListener(this);
            updateEnabledState();
        }

        /**
         * A disabled bar stays visible but dimmed, with its progress drawable at alpha 100 of 255.
         */
        private void updateEnabledState() {
            boolean enabled = player.isVolumeEnabled();
            Log.d("AllPlayVolumeListAdapter", "updatePlayerVolumeEnabled with enabled " + enabled + " for player " + player.getDisplayName());
            volumeBar.setEnabled(enabled);
            if(enabled) {
                volumeBar.getProgressDrawable().setAlpha(255);
            } else {
                volumeBar.getProgressDrawable().setAlpha(100);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // setProgress calls made in code arrive with fromUser false and are ignored, so SDK
            // updates do not loop back into setVolume.
            if (fromUser) {
                applyVolume(progress);
                if (listener != null) {
                    listener.onVolumeChanged(player, progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            changeActive(true);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The final position is sent again on release, before the drag count drops, so the
            // player ends on the value where the user let go.
            applyVolume(seekBar.getProgress());
            if (listener != null) {
                listener.onVolumeChanged(player, seekBar.getProgress());
            }

            changeActive(false);
        }

        /**
         * Volume-disabled players keep their bar where bindView put it.
         */
        void setVolumeProgress(int volumeProgress) {
            if (player.isVolumeEnabled()) {
                volumeBar.setProgress(volumeProgress);
            }
        }

        int getVolumeProgress() {
            return volumeBar.getProgress();
        }

        /**
         * The bar's pressed state counts as the user dragging; setPlayerVolume uses it to avoid
         * moving a bar under the user's finger.
         */
        boolean isTouching() {
            return volumeBar.isPressed();
        }

        private void applyVolume( int progress) {
            Log.v("AllPlayVolumeListAdapter", "setVolume(" + player.getDisplayName() + ", " + progress + ")");
            if (player.isVolumeEnabled())
                player.setVolume(progress);
        }

        void setVolumeBarEnabled(boolean enabled) {
            volumeBar.setTouchEnabled(enabled);
        }
    }

    interface VolumeChangeListener {

        void onVolumeChanged(Player player, int volume);
        void onActiveChanged(boolean active);
    }

	/**
	 * Ignored while locked. Otherwise the SDK's reported volume is stored and shown through
	 * setPlayerVolume.
	 */
	@Override
	public void onPlayerVolumeChanged(Player player) {
		if (!locked)
			setPlayerVolume(player, player.getVolume());
	}

	@Override
	public void onZoneChanged(Zone thisZone) {}

	@Override
	public void onPlayerInterruptibleChanged2(Player delta, boolean isLocal) {}
	
	@Override
	public void onPlayerInputChanged(Player delta, String status) {}
	
	@Override
	public void onPlaybackActive() {}

	@Override
	public void onPlayerVolumeEnabledChanged2(Player delta, boolean add) {}

	/**
	 * Acts only when the lock state changes. It then walks the zone's players and switches touch
	 * on each bar that findHolder can reach, which is only rows currently attached.
	 */
	@Override
	public void onTouchStateChanged(boolean locked) {
		if (locked != this.locked) {
			this.locked = locked;
			Zone zone = controllerState.getCurrentZone();
			if (zone == null) {
				return;
			}

			for (Player player : zone.getPlayers()) {
				VolumeViewHolder holder = findHolder(player);
				if (holder != null) {
					holder.setVolumeBarEnabled(!locked);
				}
			}
		}
	}

	@Override
	public void onPlaybackInactive() {}

	@Override
	public void onPlayerPartyModeChanged(Player player, boolean isPlaying) {}

	@Override
	public void onAvailableZonesChanged(List<Zone> zones) {}

}
