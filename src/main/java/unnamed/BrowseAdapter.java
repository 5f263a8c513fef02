package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.helpers.RadioTimeHelper;

import java.util.ArrayList;
import java.util.List;

/** Rows of a radio browse list: one line of text, one of subtext and the item's image; a click goes to the listener. */
public class BrowseAdapter extends RecyclerView.Adapter<BrowseAdapter.BrowseHolder> {

    public interface OnItemClickListener {
        void onItemClick(RadioTimeHelper.BrowseItem item);
    }

    private final OnItemClickListener listener;
    private final ArrayList<RadioTimeHelper.BrowseItem> items = new ArrayList<>();

    public BrowseAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<RadioTimeHelper.BrowseItem> newItems) {
        items.clear();
        if (newItems != null) items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public RadioTimeHelper.BrowseItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).isHeader ? 1 : 0;
    }

    @Override
    public BrowseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == 1 ? R.layout.list_item_header : R.layout.list_item_icon;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        View options = view.findViewById(R.id.option_button); // the library rows' options button: no options here
        if (options != null) options.setVisibility(View.GONE);
        return new BrowseHolder(view);
    }

    @Override
    public void onBindViewHolder(final BrowseHolder holder, int position) {
        final RadioTimeHelper.BrowseItem item = items.get(position);
        if (holder.line1 != null) holder.line1.setText(item.text);
        if (holder.line2 != null) {
            holder.line2.setText(item.subtext);
            holder.line2.setVisibility(item.subtext != null ? View.VISIBLE : View.GONE);
        }
        if (item.isHeader) {
            holder.itemView.setOnClickListener(null);
            return;
        }
        holder.image.setImageDrawable(null);
        holder.image.setTag(item); // a logo that comes after the row was bound to another item is not shown
        if (item.image != null) ArtworkCache.getInstance().load(item.image, 0, new ArtworkCache.ArtworkListener() {
            @Override
            public void onArtworkLoaded(ArtworkCache.ArtworkDrawable artwork) {
                if (holder.image.getTag() == item) holder.image.setImageDrawable(artwork);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onItemClick(item);
            }
        });
    }

    static class BrowseHolder extends RecyclerView.ViewHolder {
        final TextView line1;
        final TextView line2;
        final ImageView image;

        BrowseHolder(View itemView) {
            super(itemView);
            line1 = (TextView) itemView.findViewById(R.id.line1);
            line2 = (TextView) itemView.findViewById(R.id.line2);
            image = (ImageView) itemView.findViewById(R.id.image);
        }
    }
}
