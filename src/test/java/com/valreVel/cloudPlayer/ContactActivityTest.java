// G4: the rate prompt a player screen shows (a day after an upgrade) offers feedback; that opens the contact
// screen, whose form sends the request to the Zendesk stand-in and keeps its id and the user's identity
// in the SDK's storage (com.zendesk.sdk.storage).
package com.valreVel.cloudPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppPrefs;
import unnamed.SettingsUtils;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {
    @Test
    public void ratePromptFeedbackOpensTheContactFormThatSendsARequest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Puts the last upgrade two days back, so more than a day has passed and the player screen
        // shows the rate prompt.
        AppPrefs.putLong(context, "LastUpgradeTime", System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        AppPrefs.putBoolean(context, "CloudPlaylistsPrompted", true);
        // This email should come back both in the sent request and in the stored identity.
        SettingsUtils.setUserEmail(context, "listener@example.com");
        DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class,
                new Intent(context, DownloadsActivity.class)).setup().get();
        // Runs the work the screen posted while starting, so its dialog fragment has been added.
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment rate = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("RateAppDialog");
        assertNotNull("the rate prompt is shown", rate);
        // performClick returns true only when the button has a click listener; this one chooses
        // feedback.
        assertTrue(rate.getDialog().findViewById(R.id.button2).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppPrefs.getBoolean(context, "RatePromptDisplayed", false));
        Intent open = shadowOf(screen).getNextStartedActivity();
        while (open != null && open.getComponent() == null) open = shadowOf(screen).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(ContactActivity.class.getName(), open.getComponent().getClassName());

        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, open).setup().get();
        Fragment form = contact.getSupportFragmentManager().findFragmentByTag("ContactZendeskActivity");
        assertNotNull(form);
        ViewGroup fields = (ViewGroup) form.getView();
        ((EditText) fields.getChildAt(1)).setText("Playback stops after a minute");
        assertTrue(fields.getChildAt(2).performClick());
        // Sending finishes the contact screen.
        assertTrue(contact.isFinishing());

        // Sent requests are kept as a JSON array in shared preferences, read as empty when nothing
        // was stored.
        JSONArray sent = new JSONArray(context.getSharedPreferences("zendesk-contact-requests", Context.MODE_PRIVATE)
                .getString("requests", "[]"));
        assertEquals(1, sent.length());
        JSONObject request = sent.getJSONObject(0);
        assertEquals("Playback stops after a minute", request.getString("description"));
        assertEquals("listener@example.com", request.getString("email"));
        assertEquals("Rate Prompt Feedback", request.getString("subject"));
        assertEquals("[\"cloud\",\"RateFeedback\"]", request.getJSONArray("tags").toString());
        // The request storage should hold exactly one id, the one of the request just sent.
        assertEquals(Arrays.asList(request.getString("id")),
                ZendeskConfig.INSTANCE.requestStorage(context).getStoredRequestIds());
        // The stored identity is anonymous and carries only the email set above.
        AnonymousIdentity identity = (AnonymousIdentity) ZendeskConfig.INSTANCE.identityStorage(context).getIdentity();
        assertEquals("listener@example.com", identity.getEmail());
    }
}
