/*
 * Signs the user in with Google, exchanges the Google ID token for a Firebase credential, then
 * loads or creates the user's record under "users/<uid>" in Firebase Realtime Database. onStart
 * tries a silent sign-in first; if that reports SIGN_IN_REQUIRED, the interactive sign-in is
 * launched with request 1024, and its result goes through the same handler without retry.
 * userListener reads the record and creates it once if absent. From the record's creation date it
 * works out the remaining thirty-day trial, stores cloud accounts, and sets the result code. The
 * codes are 2 for errors, 3 while trial time remains, 4 once it has run out, and RESULT_CANCELED
 * when the user cancels.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import unnamed.AlertDialogFragment;
import unnamed.BaseActivity;
import unnamed.CloudAccount;
import unnamed.PremiumUtils;
import unnamed.SettingsUtils;
import unnamed.UserRecord;

public class GoogleSignInActivity extends BaseActivity {
    private GoogleSignInClient signInClient = null;
    /**
     * Becomes true only after this run created the database record. It chooses which trial toast
     * text is shown.
     */
    private boolean userCreated = false;
    /**
     * Set in the Firebase sign-in callback before userListener is attached; the listener reads it
     * for the uid, name and email.
     */
    private FirebaseUser user = null;
    private DatabaseReference database = null;
    private View progressView = null;
    /**
     * Taken from the "Trial" intent extra. It changes how an expired trial and sign-in errors are
     * handled.
     */
    private boolean trialMode = false;
    /**
     * Handles each single read of the user's record.
     */
    private ValueEventListener userListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            final UserRecord ur = dataSnapshot.getValue(UserRecord.class);
            if (ur == null) {
                // user doesn't exist in database
                final UserRecord newRecord = new UserRecord(user.getDisplayName(), user.getEmail());
                // Writes the new record. On success userListener is attached again to the same
                // reference, so the second read finds the record and takes the else branch.
                database.child("users").child(user.getUid()).setValue(newRecord.toMap(), new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if (databaseError == null) {
                            userCreated = true;
                            databaseReference.addListenerForSingleValueEvent(userListener);
                        } else {
                            Log.e("GoogleSignInActivity", "error creating user", databaseError.toException());
                            showSignInError();
                        }
                    }
                });
            } else {
                // user exists in database
                final Context appContext = getApplicationContext();
                boolean userIsPremium = PremiumUtils.hasPremiumAccess(appContext);
                progressView.setVisibility(View.GONE);
                long expireTimeRemaining;
                final long currentTime = System.currentTimeMillis();
                // 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms.
                long thirtyDaysInMs = 30L /* days */ * 24 /* hours */ * 60 /* minutes */ * 60 /* seconds */ * 1000 /* ms */;
                if (ur.creationDate != null) {
                    final long expireTime = ur.creationDate + thirtyDaysInMs;
                    // A record created 10 days ago leaves 20 days. One created 40 days ago gives a
                    // negative value, which is clamped to 0.
                    expireTimeRemaining = Math.max(0, expireTime - currentTime);
                } else {
                    // if the user creation date is not set, assume 30 days
                    expireTimeRemaining = thirtyDaysInMs;
                }
                PremiumUtils.setAdFillState(appContext, true, expireTimeRemaining);
                // On expiry the result is 4. A premium user's accounts are saved before finishing.
                // A non-premium user in trial mode gets TrialExpiredDialog instead of finishing.
                // Any other non-premium user finishes without saving accounts.
                if (expireTimeRemaining == 0) {
                    setResult(4);
                    if (!userIsPremium) {
                        if (trialMode) {
                            createLooper();
                        } else {
                            finish();
                        }
                    } else {
                        saveAccounts(appContext, dataSnapshot);
                        finish();
                    }
                } else {
                    saveAccounts(appContext, dataSnapshot);
                    setResult(3);
                    if (!userIsPremium && trialMode) {
                        // Gives an abbreviated relative span to the expiry time, such as "in 20
                        // days", at minute granularity.
                        final CharSequence relChar = DateUtils.getRelativeTimeSpanString(currentTime + expireTimeRemaining, currentTime, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
                        final String relStr = relChar.toString();
                        final int stringId = userCreated ? R.string.trial_after_login : R.string.trial_after_login_old;
                        final String msg = appContext.getString(stringId, relStr);
                        Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
                    }
                    finish();
                }
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            Log.e("GoogleSignInActivity", "error getting user", databaseError.toException());
            showSignInError();
        }
    };

    @LayoutRes
    @Override
    public int getLayoutResId() {
        return R.layout.simple_frame_layout;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (intent != null) {
            // Keeps false when the extra is absent.
            trialMode = intent.getBooleanExtra("Trial", trialMode);
        }
        progressView = findViewById(android.R.id.progress);
        // The ID token requested here is what GoogleAuthProvider.getCredential needs later; the
        // email is stored on success.
        final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").requestEmail().build();
        signInClient = GoogleSignIn.getClient(this, gso);
    }

    /**
     * Copies each child of "accounts" that maps to a CloudAccount into settings. Children that map
     * to null are skipped.
     */
    private static void saveAccounts(@NonNull final Context appContext, @NonNull final DataSnapshot dataSnapshot) {
        DataSnapshot accountsSnapshot = dataSnapshot.child("accounts");
        if (accountsSnapshot == null) return;
        for (DataSnapshot ds : accountsSnapshot.getChildren()) {
            final CloudAccount account = ds.getValue(CloudAccount.class);
            if (account == null) continue;
            SettingsUtils.storeAccount(appContext, account);
        }
    }

    private void createLooper() {
        // Not cancelable, so the user must choose Upgrade or Cancel, and each of those finishes
        // the activity.
        final AlertDialogFragment dlg = new TrialExpiredDialog();
        dlg.setCancelable(false);
        dlg.setTitleId(R.string.trial_expired).setMessageId(R.string.trial_expired_msg).setPositiveTextId(R.string.upgrade).setNegativeTextId(R.string.cancel);
        try {
            dlg.show(getSupportFragmentManager(), "TrialExpiredDialog");
        } catch (IllegalStateException e) {
            Log.e("GoogleSignInActivity", "error showing dialog", e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // retry is true only on this silent path. This lets SIGN_IN_REQUIRED open the interactive
        // sign-in once, while results coming back from it are not retried.
        handleSignInResult(signInClient.silentSignIn(), true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // A NullPointerException from the superclass's result handling is treated as a sign-in
            // error, and the result is not processed further.
            super.onActivityResult(requestCode, resultCode, data);
        } catch (NullPointerException e) {
            Log.e("GoogleSignInActivity", "onActivityResult error", e);
            showSignInError();
            return;
        }
        if (requestCode == 1024) {
            final Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task, false);
        }
    }

    private void handleSignInResult(@NonNull Task<GoogleSignInAccount> signInTask, final boolean retry) {
        signInTask.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    final Context appContext = getApplicationContext();
                    final GoogleSignInAccount result = task.getResult();
                    final String displayName = result.getDisplayName();
                    final String emailAddress = result.getEmail();
                    // Email and name are stored only when non-empty, so earlier stored values
                    // survive a missing field.
                    if (!TextUtils.isEmpty(emailAddress)) {
                        SettingsUtils.setUserEmail(appContext, emailAddress);
                    }
                    if (!TextUtils.isEmpty(displayName)) {
                        SettingsUtils.setUserName(appContext, displayName);
                    }
                    final AuthCredential credential = GoogleAuthProvider.getCredential(result.getIdToken(), null);
                    FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (!task.isSuccessful()) {
                                Log.e("GoogleSignInActivity", "signInWithCredential error", task.getException());
                                showSignInError();
                            } else {
                                final AuthResult result = task.getResult();
                                user = result.getUser();
                                if (user == null) {
                                    Log.e("GoogleSignInActivity", "signInWithCredential null user");
                                    showSignInError();
                                } else {
                                    // find user in database
                                    database = FirebaseDatabase.getInstance().getReference();
                                    final DatabaseReference userRef = database.child("users").child(user.getUid());
                                    // A single-value listener reads the record once; it does not
                                    // follow later changes.
                                    userRef.addListenerForSingleValueEvent(userListener);
                                    App.logEvent(appContext, "login");
                                }
                            }
                        }
                    });
                } else {
                    final Exception e = task.getException();
                    if (e instanceof ApiException) {
                        final ApiException apiException = (ApiException) e;
                        final int statusCode = apiException.getStatusCode();
                        // Only the silent attempt may escalate to the interactive sign-in.
                        // Cancellation finishes quietly with RESULT_CANCELED, and every other
                        // failure shows the error dialog.
                        if (retry && statusCode == CommonStatusCodes.SIGN_IN_REQUIRED) {
                            final Intent intent = signInClient.getSignInIntent();
                            startActivityForResult(intent, 1024);
                        } else if (statusCode == GoogleSignInStatusCodes.SIGN_IN_FAILED) {
                            showSignInError();
                        } else if (statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                            progressView.setVisibility(View.GONE);
                            setResult(RESULT_CANCELED);
                            finish();
                        } else {
                            Log.e("GoogleSignInActivity", "sign-in error", e);
                            showSignInError();
                        }
                    } else {
                        Log.e("GoogleSignInActivity", "sign-in error", e);
                        showSignInError();
                    }
                }
            }
        });
    }

    /**
     * Sets result 2. In trial mode a premium user just finishes. Everyone else sees a dialog whose
     * title and message depend on trialMode, with a single button that finishes the activity.
     */
    private void showSignInError() {
        progressView.setVisibility(View.GONE);
        setResult(2);
        final Context appContext = getApplicationContext();
        if (trialMode && PremiumUtils.hasPremiumAccess(appContext)) {
            finish();
        } else {
            final AlertDialogFragment dlg = new SignInErrorDialog();
            dlg.setTitleId(trialMode ? R.string.error_during_trial : R.string.error_during_login).setMessageId(trialMode ? R.string.trial_login_failed : R.string.login_failed_msg).setPositiveTextId(R.string.cancel);
            try {
                dlg.show(getSupportFragmentManager(), "SignInErrorDialog");
            } catch (IllegalStateException e) {
                Log.e("GoogleSignInActivity", "error showing dialog", e);
            }
        }
    }

    public static class SignInErrorDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            final GoogleSignInActivity activity = (GoogleSignInActivity) getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * Upgrade replaces the earlier result 4 with one carrying an "Upgrade" = true extra. Cancel
     * leaves the plain result 4 already set.
     */
    public static class TrialExpiredDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            final GoogleSignInActivity activity = (GoogleSignInActivity) getActivity();
            if (activity == null) return;
            final Intent upgradeIntent = new Intent();
            upgradeIntent.putExtra("Upgrade", true);
            activity.setResult(4, upgradeIntent);
            activity.finish();
        }

        @Override
        public void onNegativeClick() {
            final GoogleSignInActivity activity = (GoogleSignInActivity) getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }
}
