// Stand-in for the Zendesk SDK's Help Center list (not served here). The Help Center is on Zendesk's
// server, which this host cannot reach: the list stays empty, and the listener is told so.
package com.zendesk.sdk.support.help;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendesk.sdk.support.SupportMvp;
import com.zendesk.sdk.support.SupportUiConfig;

import java.util.ArrayList;
import java.util.List;

public class HelpRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final SupportUiConfig config;
    private final List<String> items = new ArrayList<>();
    private SupportMvp.ContentUpdateListener contentUpdateListener;

    public HelpRecyclerViewAdapter(SupportUiConfig config) {
        this.config = config;
    }

    public void setContentUpdateListener(SupportMvp.ContentUpdateListener listener) {
        this.contentUpdateListener = listener;
        if (listener != null) listener.onContentUpdated(!items.isEmpty());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
