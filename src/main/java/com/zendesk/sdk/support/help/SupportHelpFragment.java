/*
 * Shows help content as a vertical list with separators, fed by a HelpRecyclerViewAdapter built
 * from the SupportUiConfig stored in the fragment arguments. The presenter may be set before or
 * after onCreate; whichever of onCreate and setPresenter runs second gives it to the adapter as
 * content update listener. Because the instance is retained, the adapter and presenter survive
 * configuration changes, and only the view is rebuilt.
 */
package com.zendesk.sdk.support.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendesk.sdk.R;
import com.zendesk.sdk.support.SupportMvp;
import com.zendesk.sdk.support.SupportUiConfig;

public class SupportHelpFragment extends Fragment {

    public static final String LOG_TAG = "SupportHelpFragment";

    private static final String ARG_SDK_UI_CONFIG = "arg_sdk_ui_config";

    private HelpRecyclerViewAdapter adapter;
    private SupportMvp.Presenter presenter;

    /**
     * Passing the config through arguments lets the framework restore it when it recreates the
     * fragment.
     */
    public static SupportHelpFragment newInstance(SupportUiConfig config) {
        SupportHelpFragment storyFrag = new SupportHelpFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SDK_UI_CONFIG, config);
        storyFrag.setArguments(args);
        return storyFrag;
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new SeparatorDecoration(ContextCompat.getDrawable(getContext(), R.drawable.help_separator)));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Needs creation through newInstance; otherwise getArguments returns null and this line
        // throws.
        SupportUiConfig config = getArguments().getParcelable(ARG_SDK_UI_CONFIG);
        adapter = new HelpRecyclerViewAdapter(config);
        // Covers a presenter set before onCreate, when no adapter existed yet.
        if (presenter != null) {
            adapter.setContentUpdateListener(presenter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        setupRecyclerView(recyclerView);
        return view;
    }

    public void setPresenter(SupportMvp.Presenter presenter) {
        this.presenter = presenter;

        // Before onCreate the adapter is null, so onCreate does this wiring instead.
        if (adapter != null) {
            adapter.setContentUpdateListener(presenter);
        }
    }
}
