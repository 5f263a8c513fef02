package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base class for device adapters : common method and field
 * 
 */
abstract class BaseDeviceAdapter extends BaseAdapter implements ZoneController.PlaybackListener {

    protected List<Object> items;
    protected Context      context;
    protected final LayoutInflater layoutInflater;
    protected ControllerState controllerState;

    BaseDeviceAdapter(Context context) {
        this.context = context;
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        controllerState = ControllerState.create();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {

        if(items != null)
            return items.size();

        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Valid only for positions below getCount(), and only once a list has been set.
        return items.get(position);
    }

    protected void setItems(List<Object> items) {
        this.items = items;
    }

    protected void updateItems(final List<Object> items) {
        // The list swap and notifications run on the main thread, whichever thread calls
        // updateItems.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                // The old data is invalidated before the swap, and the change is announced after
                // it.
                notifyDataSetInvalidated();
                setItems(items);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Playback events reach this adapter through ZoneController. Pair each call with
     * detach.
     */
    void attach() {
        AllPlayController.getInstance().addListener(this);
    }

    void detach() {
        AllPlayController.getInstance().removeListener(this);
    }
}
