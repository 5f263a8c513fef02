// Stand-in for the Zendesk SDK's contact form (not served here): a message field, an e-mail field (shown
// when isEmailFieldVisible) and a send button. With no Zendesk server here, send() keeps the request in
// the app's preferences ("zendesk-contact-requests", a JSON array, standing in for the server), stores its
// id and the identity through the SDK's storage (as the SDK does once the server answers), and closes the screen.
package com.zendesk.sdk.feedback.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zendesk.sdk.feedback.WrappedZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactZendeskFragment extends Fragment {
    static final String PREFS = "zendesk-contact-requests";

    private boolean isEmailFieldVisible = false;
    private ZendeskFeedbackConfiguration configuration;
    private EditText messageField;
    private EditText emailField;

    public static ContactZendeskFragment newInstance(ZendeskFeedbackConfiguration configuration) {
        ContactZendeskFragment fragment = new ContactZendeskFragment();
        Bundle args = new Bundle();
        if (configuration != null) {
            args.putSerializable(ContactZendeskActivity.EXTRA_CONTACT_CONFIGURATION,
                    configuration instanceof WrappedZendeskFeedbackConfiguration ? (WrappedZendeskFeedbackConfiguration) configuration
                            : new WrappedZendeskFeedbackConfiguration(configuration));
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) configuration = (ZendeskFeedbackConfiguration) args.getSerializable(ContactZendeskActivity.EXTRA_CONTACT_CONFIGURATION);
        Context context = inflater.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        emailField = new EditText(context);
        emailField.setHint("E-mail");
        messageField = new EditText(context);
        messageField.setHint("Message");
        messageField.setMinLines(4);
        Button send = new Button(context);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        layout.addView(emailField);
        layout.addView(messageField);
        layout.addView(send);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        emailField.setVisibility(isEmailFieldVisible ? View.VISIBLE : View.GONE);
    }

    /** Keeps the request on the device; false when there is no message. */
    public boolean send() {
        String message = messageField.getText().toString();
        if (TextUtils.isEmpty(message.trim())) return false;
        Context context = requireContext().getApplicationContext();
        try {
            JSONObject request = new JSONObject();
            request.put("description", message);
            Identity identity = ZendeskConfig.INSTANCE.getIdentity();
            String email = emailField.getText().toString();
            if (TextUtils.isEmpty(email) && identity instanceof AnonymousIdentity) email = ((AnonymousIdentity) identity).getEmail();
            request.put("email", email);
            if (configuration != null) {
                request.put("subject", configuration.getRequestSubject());
                request.put("tags", new JSONArray(configuration.getTags()));
                request.put("additionalInfo", configuration.getAdditionalInfo());
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray requests = new JSONArray(prefs.getString("requests", "[]"));
            // The id is "local-" plus the number of requests kept so far plus one, so with two
            // requests already stored the new one gets "local-3"; the Zendesk SDK stores the id
            // that the server assigns instead.
            String id = "local-" + (requests.length() + 1);
            request.put("id", id);
            requests.put(request);
            prefs.edit().putString("requests", requests.toString()).apply();
            ZendeskConfig.INSTANCE.requestStorage(context).storeRequestId(id);
            if (identity != null) ZendeskConfig.INSTANCE.identityStorage(context).storeIdentity(identity);
        } catch (JSONException e) {
            return false;
        }
        FragmentActivity activity = getActivity();
        if (activity != null) activity.finish();
        return true;
    }
}
