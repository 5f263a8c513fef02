// G3 from its entry point: signing in through the stand-ins (a device account of type com.google,
// the account chooser's answer) creates the user's record and starts the 30-day trial; signing in
// where the account's record is 31 days old ends the trial and closes the gates; sign-out signs out.
package com.valreVel.cloudPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;

import com.google.android.material.navigation.NavigationView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import unnamed.AppPrefs;
import unnamed.PremiumUtils;

@RunWith(RobolectricTestRunner.class)
public class SignInTrialTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts the sign-in screen in trial mode and answers the account chooser with this account. */
    private ActivityController<GoogleSignInActivity> signIn(String email) {
        shadowOf(AccountManager.get(context)).addAccount(new Account(email, "com.google"));
        Intent start = new Intent(context, GoogleSignInActivity.class).putExtra("Trial", true);
        ActivityController<GoogleSignInActivity> controller = Robolectric.buildActivity(GoogleSignInActivity.class, start).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // no account signed in yet: the interactive sign-in (the account chooser) was started with code 1024
        ShadowActivity shadow = shadowOf(controller.get());
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertNotNull("the account chooser is shown", chooser);
        assertEquals(1024, chooser.requestCode);
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private void signOut() {
        ActivityController<GoogleSignOutActivity> out = Robolectric.buildActivity(GoogleSignOutActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(Activity.RESULT_OK, shadowOf(out.get()).getResultCode());
        assertTrue(out.get().isFinishing());
    }

    @Test
    public void signInStartsTrialThenSignOut() {
        assertFalse(PremiumUtils.hasPremiumAccess(context));
        ActivityController<GoogleSignInActivity> controller = signIn("listener@example.com");

        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("listener@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals(3, shadowOf(controller.get()).getResultCode());   // trial running
        assertTrue(controller.get().isFinishing());
        assertTrue(PremiumUtils.isAdFillRunning(context));
        assertTrue(PremiumUtils.hasPremiumAccess(context));
        assertFalse("a trial is not a purchase", PremiumUtils.isPremium(context));
        long now = System.currentTimeMillis();   // the welcome tells when the 30 days end
        String trialEnd = DateUtils.getRelativeTimeSpanString(now + 30L * 24 * 60 * 60 * 1000, now,
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(trialEnd));

        signOut();
    }

    @Test
    public void trialEndsThirtyDaysAfterTheRecordWasCreated() {
        // the account signed in on another device 31 days ago: its record is in the cloud database
        String email = "returning@example.com";
        String uid = FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("local:" + email, null))
                .getResult().getUser().getUid();
        FirebaseAuth.getInstance().signOut();
        Map<String, Object> record = new HashMap<>();
        record.put("name", "returning");
        record.put("email", email);
        record.put("creationDate", System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        FirebaseDatabase.getInstance().getReference().child("users").child(uid).setValue(record);
        shadowOf(Looper.getMainLooper()).idle();

        ActivityController<GoogleSignInActivity> controller = signIn(email);

        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals(4, shadowOf(controller.get()).getResultCode());   // trial expired
        assertNotNull("the trial-expired dialog is shown",
                controller.get().getSupportFragmentManager().findFragmentByTag("TrialExpiredDialog"));
        assertTrue(PremiumUtils.isTrialExpired(context));
        assertFalse(PremiumUtils.hasPremiumAccess(context));
        assertFalse(PremiumUtils.hasFullAccess(context));

        signOut();
    }

    /** From the launcher, the drawer's sign-in backed out of at the account chooser: still signed out, no "Signed in" toast. */
    @Test
    public void cancelledDrawerSignInSaysNothing() throws Exception {
        AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        Activity home = AppStartTest.start("sign-in-cancel");
        View header = ((NavigationView) home.findViewById(R.id.navigation_drawer)).getHeaderView(0);
        header.findViewById(R.id.profile_button).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(home).getNextStartedActivityForResult();
        GoogleSignInActivity screen = Robolectric.buildActivity(GoogleSignInActivity.class, signIn.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(home).receiveResult(signIn.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
