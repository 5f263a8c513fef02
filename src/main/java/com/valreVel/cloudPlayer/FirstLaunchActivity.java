/*
 * Runs the first-launch onboarding: a pager the user cannot swipe, two animated cloud backgrounds,
 * and buttons that start a trial sign-in, link OneDrive or link Google Drive. Each flow leaves
 * through startActivityForResult and returns to onActivityResult, keyed by request code: 1024
 * trial sign-in, 1025 OneDrive auth, 4000 account picker, 4001 Play Services error dialog, 4002
 * Drive recovery. Every exit from onboarding goes through openNextScreen, which records that the
 * screen was shown, so getPendingTheme returns false from then on.
 */
package com.valreVel.cloudPlayer;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valreVel.providers.NGMediaStore;
import com.valreVel.widget.DTHorizontalScrollView;
import com.valreVel.widget.DTScrollView;
import com.google.android.gms.common.GooglePlayServicesUtil;

import unnamed.BaseActivity;
import unnamed.CloudBackgroundDrawable;
import unnamed.AppUtils;
import unnamed.CloudManager;
import unnamed.GoogleDriveClient;
import unnamed.OneDriveClient;
import unnamed.ConsentPrefs;
import unnamed.bqy;
import unnamed.bti;

public class FirstLaunchActivity extends BaseActivity
{
  private DTHorizontalScrollView horizontalScroll = null;
  private CloudBackgroundDrawable primaryBackground = null;
  private CloudBackgroundDrawable secondaryBackground = null;
  /**
   * Set from the account picker result and reused by connectGoogleDrive, including the retry after
   * a 4002 result.
   */
  private String accountName = null;

  /**
   * Moves the pager to its next page and hands animation from the primary background to the
   * secondary one, so both backgrounds need to have been built in onCreate.
   */
  private void createLooper ()
  {
    secondaryBackground.start ();
    primaryBackground.stop ();
    horizontalScroll.scrollToNext ();
  }

  private void openNextScreen (boolean upgrade)
  {
    Context context = getApplicationContext ();
    // Written before leaving, which makes getPendingTheme return false afterwards; finish drops
    // this activity from the back stack.
    ConsentPrefs.putBoolean (context, "FirstLaunchDisplayed", true);
    Intent intent = new Intent (context, upgrade ? StoreActivity.class : HomeActivity.class);
    if (upgrade)
    {
      intent.putExtra ("Root", true);
    }
    startActivity (intent);
    finish ();
  }

  /**
   * True until openNextScreen has run once, since the flag defaults to false.
   */
  public static boolean getPendingTheme (Context context)
  {
    return !ConsentPrefs.getBoolean (context, "FirstLaunchDisplayed", false);
  }

  private void goHome ()
  {
    openNextScreen (false);
  }

  private void startTrialSignIn ()
  {
    Context context = getApplicationContext ();

    Intent intent = new Intent (context, GoogleSignInActivity.class);
    intent.putExtra ("Trial", true);
    // The answer comes back under request code 1024 with GoogleSignInActivity's result code: 2
    // error, 3 signed in, 4 trial expired.
    startActivityForResult (intent, 1024);
  }

  private void requestStorageAccess ()
  {
    OneDriveClient.startAuthActivity (this, 1, 1025);
  }

  private void startGoogleDriveSignIn ()
  {
    int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable (getApplicationContext ());
    // Zero means Play Services is available; any other code shows the platform error dialog, whose
    // dismissal returns as 4001 and retries the sign-in only if the services have become
    // available.
    if (available != 0)
    {
      //creates a default google play services dialog
      GooglePlayServicesUtil.showErrorDialogFragment (available, this, 4001);
      return;
    }

    String[] accountTypes = new String[] {"com.google"};
    // The picker is limited to Google accounts; the chosen name comes back under KEY_ACCOUNT_NAME
    // with request code 4000.
    Intent intent = bti.a (null, null, accountTypes, false, null, null, null, null);
    startActivityForResult (intent, 4000);
  }

  // connect the drive client.
  private void connectGoogleDrive ()
  {
    final Context applicationContext = getApplicationContext ();

    // connect to the google drive cloud.
    GoogleDriveClient client = new GoogleDriveClient (applicationContext, accountName);
    GoogleDriveClient.ConnectCallback listener = new GoogleDriveClient.ConnectCallback ()
    {
      @Override
      public void onError (Exception error)
      {
        // Only bqy errors are acted on: the intent they carry is started with code 4002, and a
        // RESULT_OK reply reconnects with the same accountName; other errors leave the screen as
        // it is.
        if (error instanceof bqy)
        {
          bqy exception = (bqy) error;
          Intent intent = exception.a ();
          startActivityForResult (intent, 4002);
        }
      }

      // if the google drive authentication was a success then save the google drive account and scan..
      @Override
      public void onConnected (String email)
      {
        // remember the chosen google drive account.
        CloudManager.setGoogleDriveUserId (applicationContext, accountName);
        // Stores the accountName picked earlier rather than the email argument, then starts a
        // Google Drive scan before leaving for home.
        MediaLibraryService.startCloudScan (applicationContext, NGMediaStore.SourceType.GoogleDrive, 1);
        goHome ();
      }
    };
    client.connect (listener);
  }

  @Override
  public void onActivityResult (int requestCode, int resultCode, Intent intent)
  {
    Context context = getApplicationContext ();

    if (requestCode == 1024)
    {
      // 3: signed in, 4: trial expired
      if ((resultCode != 3) && !AppUtils.isLicensed (context))
      {
        if (resultCode == 4)
        {
          // The Upgrade extra only comes from the expiry dialog's upgrade button; a bare result 4
          // from the sign-in screen has no intent, so that user goes home instead of to the store.
          boolean upgrade = (intent != null) && intent.getBooleanExtra ("Upgrade", false);
          openNextScreen (upgrade);
        }
      }
      else
      {
        // if a cloud is already linked, head directly to the home screen.
        if (CloudManager.isCloudLinked (context))
        {
          goHome ();
        }
        else
        {
          createLooper ();
        }
      }
    }
    else if (requestCode == 1025)
    {
      if (resultCode == RESULT_OK)
      {
        goHome ();
      }
    }
    // handle the choose account google drive activity, resultCode == RESULT_OK when an account was chosen
    else if (requestCode == 4000)
    {
      if (resultCode == RESULT_OK)
      {
        accountName = intent.getStringExtra (AccountManager.KEY_ACCOUNT_NAME);
        connectGoogleDrive ();
      }
    }
    // handle google drive availability
    else if (requestCode == 4001)
    {
      int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable (context);
      if (available == 0)
      {
        startGoogleDriveSignIn ();
      }
    }
    else if (requestCode == 4002)
    {
      if (resultCode == RESULT_OK)
      {
        connectGoogleDrive ();
      }
    }
    else
    {
      Log.d ("FirstLaunchActivity", "unhandled requestCode=" + requestCode);
    }
  }

  private View.OnClickListener buttonClickListener = new View.OnClickListener ()
  {
    @Override
    public void onClick (View v)
    {
      switch (v.getId ())
      {
        case R.id.button_trial:
          startTrialSignIn ();
          break;

        case R.id.button_welcome_next:
        case R.id.button_welcome_home:
          goHome ();
          break;

        case R.id.button_link_onedrive:
          requestStorageAccess ();
          break;

        case R.id.button_link_googledrive:
          startGoogleDriveSignIn ();
          break;
      }
    }
  };

  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    super.onCreate (savedInstanceState);

    setContentView (R.layout.activity_first_launch);

    final Context context = getApplicationContext ();

    horizontalScroll = (DTHorizontalScrollView) findViewById (R.id.scroller);

    // don't allow user interaction, scrolling is driven by the activity
    horizontalScroll.setOnTouchListener (new View.OnTouchListener ()
    {
      @Override
      public boolean onTouch (View v, MotionEvent event)
      {
        // Returning true consumes every touch, so the pager only moves when createLooper calls
        // scrollToNext.
        return true;
      }
    });

    try
    {
      primaryBackground = new CloudBackgroundDrawable (context, 0);
      DTScrollView primaryScrollView = (DTScrollView) findViewById (R.id.scroll_view_main);
      primaryScrollView.setBackground (primaryBackground);
      primaryScrollView.setOnScrollListener (new DTScrollView.OnScrollListener ()
      {
        @Override
        public void onScrolled (int l, int t, int oldl, int oldt)
        {
          primaryBackground.scrollBy (-t);
        }
      });

      primaryBackground.start ();

      secondaryBackground = new CloudBackgroundDrawable (context, 1);
      DTScrollView secondaryScrollView = (DTScrollView) findViewById (R.id.scroll_view_def);
      secondaryScrollView.setBackground (secondaryBackground);
      secondaryScrollView.setOnScrollListener (new DTScrollView.OnScrollListener ()
      {
        @Override
        public void onScrolled (int l, int t, int oldl, int oldt)
        {
          secondaryBackground.scrollBy (-t);
        }
      });
    }
    catch (OutOfMemoryError e)
    {
      // The error is only logged; a background not reached before memory ran out stays null.
      Log.e ("FirstLaunchActivity", "out of memory loading cloud background", e);
    }

    int buttons[] = new int[]
      {
        R.id.button_trial,
        R.id.button_link_onedrive,
        R.id.button_link_googledrive,
        R.id.button_welcome_next,
        R.id.button_welcome_home,
      };

    for (int button : buttons)
    {
      findViewById (button).setOnClickListener (buttonClickListener);
    }

    // Applies the licensed texts at once when App.b is set, instead of waiting for a purchase
    // change.
    if (App.b)
    {
      onPurchasesChanged ();
    }
  }

  @Override
  protected void onResume ()
  {
    super.onResume ();
  }

  @Override
  protected void onPurchasesChanged ()
  {
    super.onPurchasesChanged ();

    Context context = getApplicationContext ();
    // Unlicensed users keep the trial texts; for licensed users the trial title becomes the
    // exit-trial text and a second view is hidden, each only when found in the layout.
    if (!AppUtils.isLicensed (context))
    {
      return;
    }

    TextView textView = (TextView) findViewById (R.id.text_trial_title);
    if (textView != null)
    {
      textView.setText (R.string.large_text_exit_trial);
    }

    textView = (TextView) findViewById (2131296514);
    if (textView != null)
    {
      textView.setVisibility (View.INVISIBLE);
    }
  }
}
