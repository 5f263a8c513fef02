/*
 * Backs a list for picking a zone. An instruction row comes first, then this handset when the zone
 * controller is showing buttons, then each zone from the controller. getView picks one of three
 * row layouts by item kind: a zone with several players, the instruction, or a single device. It
 * then marks the row matching the controller's current zone and greys out zones that can't be
 * interrupted. Tapping a row either opens a dialog about a busy zone or starts a GroupTask that
 * selects the zone off the UI thread and then calls the completion listener. Controller callbacks
 * reload the zone list.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Playlist;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.ArrayList;
import java.util.List;

class DeviceListAdapter extends BaseDeviceAdapter
{

    /**
     * Row for the handset itself; its type, 2 or 1 from getLayoutType, picks the tablet or phone
     * icon in setDeviceIcon.
     */
    private final LocalDevice thisDevice;
    private final ZoneClickListener zoneListener;
    private final OnCompleteListener completeListener;
    private static String TAG = "AllPlayDeviceListAdapter";

    // Interface
    interface ZoneClickListener
    {
        void onZoneSelected(Zone zone);
    }

    interface OnCompleteListener
    {
        void onComplete();
    }

    public DeviceListAdapter(Context context, ZoneClickListener zoneListener, OnCompleteListener completeListener)
    {
        super(context);
        // thisDevice must exist before setItems runs, because the override inserts it into the
        // list; the two listeners are stored afterwards and are only read from click handlers.
        this.thisDevice = new LocalDevice(getLayoutType());
        // Save items
        List<Object> list = new ArrayList<Object>();
        list.addAll(AllPlayController.getInstance().getZones());
        // setItems wraps the zones with the instruction row and possibly the local-device row, so
        // the stored list can be two entries longer than the zone list.
        setItems(list);
        this.zoneListener = zoneListener;
        this.completeListener = completeListener;
    }

    /**
     * Returns a view for the item at the specified position.  Views include zone names, device icons,
     * external source indicators, selection state, click listeners, etc.
     */

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Position 0 holds null (see setItems), which marks the instruction row.
        boolean isInstruction = false;
        Object object = items.get(position);

        if (object == null)
            isInstruction = true;

        // Check if the object is a zone

        boolean isGroup = false;
        Zone zone = null;
        List<Player> zonePlayers = null;

        if (object instanceof Zone) {
            zone = (Zone) object;
            zonePlayers = zone.getPlayers();
        }
        // Only a zone with two or more players counts as a group; a zone with zero or one player
        // uses the single-device layout.
        if (zonePlayers != null && zonePlayers.size() > 1) {
            isGroup = true;
        }

        // Get the current zone

        Zone masterZone = controllerState.getCurrentZone();

        BaseHolder holder = null;

        // Each branch reuses convertView only when its tag is the matching holder type, since the
        // three layouts differ; holders tag their view in their constructors.
        if (isGroup) {
            // Template for GROUP
            if (convertView != null && convertView.getTag() instanceof GroupHolder)
                holder = (GroupHolder) convertView.getTag();
            else {
                convertView = layoutInflater.inflate(R.layout.all_play_list_item_group, parent, false);
                holder = new GroupHolder(convertView);
            }

            convertView.measure(convertView.getWidth(), convertView.getHeight());

            String name = zone.getDisplayName();
            holder.getNameView().setText(name);
            holder.getNameView().setTextColor(context.getResources().getColor(R.color.allplay_black));
            setDeviceIcon(object, holder.getIconView());

            // Final copy so the anonymous edit-button listener can capture the zone.
            final Zone groupZone = zone;
            ((GroupHolder) holder).getEditButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The edit button passes the group to the zone listener rather than selecting
                    // it; the row click handler set further down is a separate action.
                    if (zoneListener != null) {
                        zoneListener.onZoneSelected(groupZone);
                    }
                }
            });
        }
        else if (isInstruction) {
            // Template for INSTRUCTION
            InstructionHolder instructionHolder = null;

            if (convertView != null && convertView.getTag() instanceof InstructionHolder)
                instructionHolder = (InstructionHolder) convertView.getTag();
            else {
                convertView = layoutInflater.inflate(R.layout.all_play_list_item_select_instruction, null, false);
                instructionHolder = new InstructionHolder(convertView);
            }

            // fill in the instructional textView

            String mediaTitle = null;

            // The default prompt stays unless a channel or a title is found on a playlist this
            // controller owns that has a playing index of 0 or more.
            boolean displayDefaultText = true;

            if (masterZone != null) {
                Playlist masterZonePlaylist = masterZone.getPlaylist();
                if (masterZonePlaylist != null && masterZonePlaylist.isMine() && masterZonePlaylist.getIndexPlaying() >= 0) {
                    MediaItem mi = masterZonePlaylist.getCurrentItem();
                    if (mi != null) {
                        // Channel wins over title: with an empty channel, title "Song" and artist
                        // "Band", the text becomes "Song - Band"; with an empty title too, the
                        // default prompt is kept.
                        mediaTitle = mi.getChannel();
                        if (mediaTitle == null || mediaTitle.length() == 0) {
                            // use title
                            mediaTitle = mi.getTitle();
                            if (mediaTitle != null && mediaTitle.length() > 0) {
                                String mediaArtist = mi.getArtist();
                                if (mediaArtist != null && mediaArtist.length() > 0)
                                    mediaTitle += " - " + mediaArtist;
                                displayDefaultText = false;
                            }
                        } else
                            displayDefaultText = false;
                    }
                }
            }

            // Choose the string based on the desired text
            if (displayDefaultText) {
                instructionHolder.getInstructionText().setText(context.getString(R.string.allplay_please_select_default));
            } else
                instructionHolder.getInstructionText().setText(context.getString(R.string.allplay_please_select_from_allplay, mediaTitle));

            // Returns early, so the instruction row gets no selection state, external-source label
            // or click listener.
            return convertView;
        } else {
            // Template for INDIVIDUAL DEVICE
            if (convertView != null && convertView.getTag() instanceof DeviceHolder)
                holder = (DeviceHolder) convertView.getTag();
            else {
                convertView = layoutInflater.inflate(R.layout.all_play_list_item_device, null, false);
                holder = new DeviceHolder(convertView);
            }

            // Zones with at most one player and the local device both reach this branch; name
            // stays null for any other item type.
            String name = null;
            if (zone != null)
                name = zone.getDisplayName();
            else if (object instanceof LocalDevice)
                name = ((LocalDevice) object).getDisplayName();

            holder.getNameView().setText(name);

            holder.getNameView().setTextColor(context.getResources().getColor(R.color.allplay_black));
            holder.getExternalSourceView().setVisibility(View.GONE);

            // The icon set here may be replaced by the disabled speaker icon in the
            // external-source step below.
            setDeviceIcon(object, holder.getIconView());
        }

        // Selection state
        if (masterZone == null && object instanceof LocalDevice)
            holder.setSelectedState(true);
        else {
            boolean selected = object.equals(masterZone);
            holder.setSelectedState(selected);
        }

        // External source indication
        if (zone != null && zone.isInterruptible() == false) {
            holder.getIconView().setImageDrawable(context.getResources().getDrawable(R.drawable.icon_allplay_speaker_disabled));
            MediaItem mediaItem = zone.getPlaylist().getCurrentItem();
            // Generic source string used when the zone has no current item.
            String userFormattedContentSource = context.getString(R.string.allplay_media_content_source);
            if (mediaItem != null) {
                String rawContentSource = mediaItem.getContentSource();
                userFormattedContentSource = rawContentSource;
            }
            if (holder instanceof DeviceHolder) {
                holder.getExternalSourceView().setVisibility(View.VISIBLE);
                holder.getExternalSourceView().setText("[" + ContentSourceFormatter.format(userFormattedContentSource, context) + "]");
                holder.getExternalSourceView().setTextColor(context.getResources().getColor(R.color.allplay_text_disabled));
            }

            holder.getNameView().setTextColor(context.getResources().getColor(R.color.allplay_text_disabled));
        }
        // Selection click listener
        final Zone groupZone = zone;

        // A row click does anything only when a completion listener exists.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (completeListener != null) {
                    // A busy zone opens a dialog naming the zone and its formatted content source
                    // instead of being selected.
                    if (groupZone != null && !groupZone.isInterruptible()) {

                        MediaItem currentItem = groupZone.getPlaylist().getCurrentItem();
                        String userFormattedContentSource = context.getString(R.string.allplay_media_content_source);

                        if (currentItem != null) {
                            String rawContentSource = currentItem.getContentSource();
                            userFormattedContentSource = rawContentSource;
                        }

                        AlertMessageDialog dialog = new AlertMessageDialog(context,
                                context.getString(R.string.dialog_interruptible_title, ContentSourceFormatter.format(userFormattedContentSource, context)),
                                context.getString(R.string.dialog_interruptible_message, groupZone.getDisplayName(), ContentSourceFormatter.format(userFormattedContentSource, context)));
                        dialog.show();

                    } else {
                        // For the local device row groupZone is null, and that null is what the
                        // task passes to selectZone. A new task is made per click because an
                        // AsyncTask runs only once.
                        GroupTask task = new GroupTask(groupZone);
                        executeTask(task);
                    }
                }
            }

        });

        return convertView;
    }

    // PRIVATE CLASSES
    class BaseHolder
    {
        /**
         * Views shared by device and group rows; subclass constructors fill them in from their
         * layouts, and GroupHolder leaves externalSourceView null.
         */
        protected CheckedTextView nameView;
        protected ImageView iconView;
        protected LinearLayout layoutView;
        protected TextView externalSourceView;

        private BaseHolder()
        {
        }

        public TextView getExternalSourceView()
        {
            return externalSourceView;
        }

        public ImageView getIconView()
        {
            return iconView;
        }

        public CheckedTextView getNameView()
        {
            return nameView;
        }

        /**
         * Keeps the check mark and the blue or white row background in step.
         */
        public void setSelectedState(boolean isSelected)
        {
            nameView.setChecked(isSelected);
            // highlight the selected item
            layoutView.setBackgroundColor(isSelected ? nameView.getResources().getColor(R.color.allplay_blue) : nameView.getResources().getColor(R.color.allplay_white));
        }

    }

    class DeviceHolder extends BaseHolder
    {

        /**
         * Tags the view with this holder so getView can recognise and reuse the row.
         */
        public DeviceHolder(View view)
        {
            nameView = (CheckedTextView) view.findViewById(R.id.allplay_device_name);
            iconView = (ImageView) view.findViewById(R.id.allplay_device_icon);
            externalSourceView = (TextView) view.findViewById(R.id.allplay_external_source);
            layoutView = (LinearLayout) view.findViewById(R.id.allplay_device_layout);
            view.setTag(this);
        }

    }

    // Holder Classes
    class GroupHolder extends BaseHolder
    {

        protected ImageButton editButton;

        public GroupHolder(View view)
        {
            nameView = (CheckedTextView) view.findViewById(R.id.allplay_device_name);
            iconView = (ImageView) view.findViewById(R.id.allplay_device_icon);
            layoutView = (LinearLayout) view.findViewById(R.id.allplay_device_layout);
            editButton = (ImageButton) view.findViewById(R.id.allplay_edit_group_button);
            view.setTag(this);
        }

        public ImageButton getEditButton()
        {
            return editButton;
        }

    }

    // Holder Classes
    class InstructionHolder
    {

        private TextView instructionText;

        public InstructionHolder(View view)
        {
            instructionText = (TextView) view.findViewById(R.id.allplay_instruction);
            view.setTag(this);
        }

        public TextView getInstructionText()
        {
            return instructionText;
        }
    }

    // ALLPLAY ZONE LISTENER IMPLEMENTATION

    @Override
    public void onAvailableZonesChanged(List<Zone> availableZones)
    {
        // Uses the zones passed in, while the other callbacks refetch them through refreshDevices.
        List<Object> list = new ArrayList<Object>();
        list.addAll(availableZones);
        updateItems(list);
    }

    @Override
    public void onZoneChanged(Zone zone)
    {
        // Zone, playback, interruptible, party-mode and input changes all reload the full zone
        // list from the controller.
        refreshDevices();
    }

    @Override
    public void onPlaybackActive()
    {
        refreshDevices();
    }

    @Override
    public void onPlayerInterruptibleChanged2(Player player, boolean isInterruptible)
    {
        refreshDevices();
    }

    @Override
    public void onPlaybackInactive()
    {
        refreshDevices();
    }

    @Override
    public void onPlayerPartyModeChanged(Player player, boolean isPartyModeEnabled)
    {
        refreshDevices();
    }

    @Override
    public void onPlayerInputChanged(Player player, String inputName)
    {
        refreshDevices();
    }

    /**
     * Volume is not shown in any row, so nothing is reloaded.
     */
    @Override
    public void onPlayerVolumeChanged(Player player)
    {
    }

    @Override
    public void onPlayerVolumeEnabledChanged2(Player player, boolean enabled)
    {
    }

    // UTILITY FUNCTIONS

    void setDeviceIcon(Object object, ImageView iconView)
    {
        // Zones get the TV icon when video is supported, else the speaker icon; any non-zone item
        // is cast to LocalDevice, so only those two kinds may be passed in.
        if (object instanceof Zone) {
            Zone zone = (Zone) object;

            if (zone.isVideoSupported()) // this will apply only when device is not group
                iconView.setImageResource(R.drawable.icon_allplay_tv);
            else
                iconView.setImageResource(R.drawable.icon_allplay_speaker);
        } else {
            LocalDevice device = (LocalDevice) object;

            // Type 2 comes from getLayoutType for large or extra-large screens.
            if (device.getType() == 2)
                iconView.setImageResource(R.drawable.icon_allplay_android_tablet);
            else
                iconView.setImageResource(R.drawable.icon_allplay_android_phone);
        }
    }

    private void refreshDevices()
    {
        List<Object> list = new ArrayList<Object>();
        list.addAll(AllPlayController.getInstance().getZones());
        updateItems(list);
    }

    @Override
    protected void setItems(List<Object> items)
    {
        // Resulting order is the null instruction row, then thisDevice when buttons are shown,
        // then the given items; three zones with buttons shown give five entries.
        List<Object> filteredList = new ArrayList<Object>();

        // Determine whether or not to show this device
        filteredList.add(null);
        if (ZoneController.getInstance().isShowingButtons())
            filteredList.add(thisDevice);

        filteredList.addAll(items);
        this.items = filteredList;
    }

    /**
     * Returns 2 for a tablet (large or xlarge screen), 1 for a phone.
     */

    private int getLayoutType()
    {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

        if (xlarge == true || large == true)
            return 2;
        return 1;
    }

    // private CALLS
    private void executeTask(AsyncTask<Void, Void, Void> task)
    {
        // Only a task that hasn't started runs; from Honeycomb on it goes to the shared thread
        // pool, so it doesn't queue behind other AsyncTasks on the default serial executor.
        if (task != null && task.getStatus() == AsyncTask.Status.PENDING) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            else
                task.execute(new Void[0]);
        }
    }

    // Private Classes
    class GroupTask extends AsyncTask<Void, Void, Void>
    {

        /**
         * Progress dialog kept modal while one zone is selected in the background; onPostExecute
         * then calls completeListener on the UI thread.
         */
        private ProgressDialog progressDialog;
        private long startTime;
        Zone zone = null;

        GroupTask(Zone zone)
        {
            this.zone = zone;
        }

        @Override
        protected void onPreExecute()
        {
            // Dialog failures are only logged; startTime is still recorded so the wait check in
            // doInBackground works.
            try {
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(context.getString(R.string.allplay_please_wait));
                progressDialog.show();
            } catch (Exception e) {
                Log.e(TAG, "[onPreExecute] " + e.toString());
            }
            startTime = System.currentTimeMillis();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // The blocking selection call runs on the background thread.
            AllPlayController.getInstance().selectZone(zone, true);

            // If selection took under a second, sleeps a full extra second: a 300 ms selection
            // keeps the dialog up about 1300 ms, while a 1200 ms one adds no wait.
            if (System.currentTimeMillis() - startTime < 1000) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.e(TAG, "onPostExecute - " + e);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            try {
                // The guard also covers progressDialog being null when its creation failed in
                // onPreExecute.
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.e(TAG, "[onPostExecute] " + e.toString());
            }
            // completeListener is non-null here, since the row click only starts the task when it
            // is.
            completeListener.onComplete();

        }

    }
}
