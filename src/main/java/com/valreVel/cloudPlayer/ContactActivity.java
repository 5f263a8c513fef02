/*
 * Customizes the support SDK's contact screen with the app theme, window background and status bar
 * color, and sets an anonymous identity before the screen is built. When that identity has no
 * e-mail, onResume keeps the contact form visible and sets the fragment's private e-mail
 * visibility flag by reflection. A layout listener repeats this whenever a layout pass finds the
 * form hidden, so the user can type an address. The listener is added in onResume and removed in
 * onPause.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import com.zendesk.sdk.R;
import com.zendesk.sdk.feedback.WrappedZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.lang.reflect.Field;

import unnamed.SettingsUtils;
import unnamed.ThemeUtils;

public class ContactActivity extends ContactZendeskActivity {
    /**
     * These two views are looked up in onResume only when the e-mail is empty; otherwise they stay
     * null.
     */
    private View formView = null;
    private Fragment supportFragment = null;
    private boolean emailEmpty;

    /**
     * Re-shows the form whenever a layout pass finds it hidden, and sets the e-mail flag again.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (formView.getVisibility() != View.VISIBLE) {
                formView.setVisibility(View.VISIBLE);
                showEmailField();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Context context = getApplicationContext();

        // The theme is set before super.onCreate so the views built there use it.
        Integer themeId = SettingsUtils.getAppThemeResId(context);
        if (themeId != null) {
            setTheme(themeId.intValue());
        }

        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.resolveColor(this, 2130968762, Color.BLACK)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getColorPrimaryDark(this, Color.BLACK));
        }

        setTitle(context.getString(R.string.contact_fragment_title));

        AnonymousIdentity identity = SettingsUtils.createAnonymousIdentity(context);
        ZendeskConfig.INSTANCE.setIdentity(identity);

        // The e-mail check uses the identity that was just set on the config.
        emailEmpty = TextUtils.isEmpty(identity.getEmail());
    }

    public static void start(Context context, ZendeskFeedbackConfiguration configuration) {
        Intent intent = new Intent(context, ContactActivity.class);

        // A configuration that is not already wrapped is wrapped before it goes into the extra;
        // null is passed through unchanged.
        if (configuration != null && !(configuration instanceof WrappedZendeskFeedbackConfiguration)) {
            configuration = new WrappedZendeskFeedbackConfiguration(configuration);
        }

        intent.putExtra("extra_contact_configuration", configuration);
        context.startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (formView != null) {
            // Removed while paused; onResume adds it again.
            formView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (emailEmpty) {
            supportFragment = getSupportFragmentManager().findFragmentByTag(ContactZendeskActivity.class.getSimpleName());
            formView = findViewById(R.id.contact_form);
            if (formView != null) {
                showEmailField();
                formView.setVisibility(View.VISIBLE);
                formView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }
        }
    }

    // Forces the contact fragment's e-mail field to be shown through reflection
    private void showEmailField() {
        // Does nothing without the fragment. Any reflection failure, such as the field not
        // existing, is swallowed so the screen still opens.
        if (supportFragment == null) {
            return;
        }

        try {
            Field field = supportFragment.getClass().getDeclaredField("isEmailFieldVisible");
            field.setAccessible(true);
            field.set(supportFragment, true);
        } catch (Exception e) {
            // eat error
        }
    }
}
