// Stand-in for the Zendesk SDK's contact screen (com.zendesk:sdk, not served here). It shows the contact
// form (ContactZendeskFragment, tagged with this class's simple name, in the view R.id.contact_form).
// There is no Zendesk server on this host: a sent request is kept on the device (see the fragment).
package com.zendesk.sdk.feedback.ui;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;

public class ContactZendeskActivity extends AppCompatActivity {
    public static final String EXTRA_CONTACT_CONFIGURATION = "extra_contact_configuration";
    public static final String RESULT_ERROR_IS_NETWORK_ERROR = "extra_is_network_error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout form = new FrameLayout(this);
        form.setId(com.zendesk.sdk.R.id.contact_form);
        android.util.TypedValue background = new android.util.TypedValue(); // the form lies on the theme's background
        getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        form.setBackgroundColor(background.data);
        setContentView(form);

        String tag = ContactZendeskActivity.class.getSimpleName();
        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
            ZendeskFeedbackConfiguration configuration = null;
            if (getIntent() != null && getIntent().getSerializableExtra(EXTRA_CONTACT_CONFIGURATION) instanceof ZendeskFeedbackConfiguration) {
                configuration = (ZendeskFeedbackConfiguration) getIntent().getSerializableExtra(EXTRA_CONTACT_CONFIGURATION);
            }
            getSupportFragmentManager().beginTransaction()
                    .add(form.getId(), ContactZendeskFragment.newInstance(configuration), tag)
                    .commitNow();
        }
    }
}
