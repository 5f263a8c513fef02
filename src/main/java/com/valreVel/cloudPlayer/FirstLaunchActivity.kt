/*
 * Runs the first-run screen: each button starts one route (Google sign-in, Google account pick,
 * storage authorization, or skipping ahead), and the outcome comes back through onActivityResult,
 * which dispatches on the request code. Every route that succeeds ends in launchNextScreen, which
 * records that the screen was shown and replaces this activity. Two cloud backgrounds animate
 * behind a horizontal pager, and only one runs at a time: the first starts in onCreate, and
 * switchToSecondBackground swaps to the second while moving the pager one page on. Touches on the
 * pager are swallowed, so pages change only from code.
 */
package com.valreVel.cloudPlayer

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.valreVel.providers.NGMediaStore
import com.valreVel.widget.DTHorizontalScrollView
import com.valreVel.widget.DTScrollView
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.firebase.auth.FirebaseAuth
import unnamed.BaseActivity
import unnamed.CloudBackground
import unnamed.GoogleDriveClient
import unnamed.OneDriveClient
import unnamed.AppPrefs
import unnamed.PremiumUtils
import unnamed.SettingsUtils
import com.google.android.gms.common.AccountPicker

class FirstLaunchActivity : BaseActivity() {
    companion object {
        private val TAG = "FirstLaunchActivity"

        private val firstLaunchDisplayedKey = "FirstLaunchDisplayed"
        private val emailScope = "email"

        private val signInRequestCode = 1024
        private val storageRequestCode = 1025

        private val accountRequestCode = 4000
        private val playServicesRequestCode = 4001
        private val recoverAuthRequestCode = 4002

        /**
         * Stays true until launchNextScreen stores the key; a missing preference reads as false,
         * so a fresh install counts as a first launch.
         */
        fun isFirstLaunch(context: Context): Boolean {
            return !AppPrefs.getBoolean(context, firstLaunchDisplayedKey, false)
        }
    }

    private var scrollView: DTHorizontalScrollView? = null
    private var cloudBackground: CloudBackground? = null
    private var secondCloudBackground: CloudBackground? = null

    private val buttonClickListener = View.OnClickListener { view ->
        when (view.getId()) {
            // The trial and skip buttons both go straight on, never to the store.
            R.id.first_launch_signin_trial_button, R.id.first_launch_skip_button -> {
                launchNextScreen(false)
            }
            R.id.first_launch_signin_button -> {
                startSignIn2()
            }
            R.id.first_launch_signin_google_button -> {
                pickGoogleAccount()
            }
            R.id.first_launch_storage_button -> {
                requestStoragePermission()
            }
        }
    }

    // Consumes all touches so the pages can only be changed from code
    private object TouchBlocker : View.OnTouchListener {
        override fun onTouch(v: View?, ev: MotionEvent?): Boolean {
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_first_launch)

        scrollView = findViewById<View>(R.id.first_launch_scroll_view) as DTHorizontalScrollView
        scrollView!!.setOnTouchListener(TouchBlocker)

        // An OutOfMemoryError while building either background is only logged; whatever was
        // assigned before the error keeps its value and the rest stays null.
        try {
            cloudBackground = CloudBackground(getApplicationContext(), 0)
            val background = findViewById<View>(R.id.first_launch_background) as DTScrollView
            background.setBackground(cloudBackground)
            background.setOnScrollListener(object : DTScrollView.OnScrollListener {
                override fun onScroll(scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                    // The negated vertical scroll is passed on, so scrolling down by 40 gives an
                    // offset of -40.
                    cloudBackground!!.setScrollOffset(-scrollY)
                }
            })
            // Only the first background is started here; the second starts in
            // switchToSecondBackground.
            cloudBackground!!.start()

            secondCloudBackground = CloudBackground(getApplicationContext(), 1)
            val secondBackground = findViewById<View>(R.id.first_launch_second_background) as DTScrollView
            secondBackground.setBackground(secondCloudBackground)
            secondBackground.setOnScrollListener(object : DTScrollView.OnScrollListener {
                override fun onScroll(scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                    secondCloudBackground!!.setScrollOffset(-scrollY)
                }
            })
        } catch (oome: OutOfMemoryError) {
            Log.e(TAG, "out of memory loading cloud background", oome)
        }

        val ids = intArrayOf(R.id.first_launch_signin_button, R.id.first_launch_signin_trial_button, R.id.first_launch_signin_google_button, R.id.first_launch_storage_button,R.id.first_launch_skip_button)
        for (id in ids) {
            findViewById<View>(id)!!.setOnClickListener(buttonClickListener)
        }

        // In free builds the premium check runs at once from onCreate.
        if (App.isFreeBuild) {
            onPurchasesHandled()
        }
    }

    override fun onPurchasesHandled() {
        super.onPurchasesHandled()

        val context = getApplicationContext()

        // Without premium access the screen is left as laid out.
        if (!PremiumUtils.hasPremiumAccess(context)) {
            return
        }

        // A promo-region user with hasTwistPass and a signed-in Firebase user skips the sign-in
        // page: on to the next screen if any cloud is linked, otherwise to the second page.
        if (PremiumUtils.isInPromoRegion(context) && PremiumUtils.hasTwistPass(context)) {
            val user = FirebaseAuth.getInstance().currentUser
            if (user != null) {
                if (SettingsUtils.isAnyCloudLinked(context)) {
                    launchNextScreen(false)
                } else {
                    switchToSecondBackground()
                }
                return
            }
        }

        // Every other premium user sees the sign-in label as an upgrade prompt, and the trial
        // label is hidden.
        val button = findViewById<View>(R.id.first_launch_signin_label) as TextView
        button.setText(R.string.first_launch_upgrade)
        val trial = findViewById<View>(R.id.first_launch_trial_label) as TextView
        trial.visibility = View.INVISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val context = getApplicationContext()

        if (requestCode == signInRequestCode) {
            if (PremiumUtils.isInPromoRegion(context)) {
                // In the promo region only result codes 3 and 4 act: with premium access the flow
                // moves on, and without it billing starts for the second entry of TWISTPASS_SKUS
                // as a subscription.
                if (resultCode == 3 || resultCode == 4) {
                    if (PremiumUtils.hasPremiumAccess(context)) {
                        if (SettingsUtils.isAnyCloudLinked(context)) {
                            launchNextScreen(false)
                        } else {
                            switchToSecondBackground()
                        }
                    } else {
                        launchBillingFlow(PremiumUtils.TWISTPASS_SKUS[1], "subs")
                    }
                }
            } else {
                // Outside the promo region, code 3 or premium access moves on the same way, while
                // code 4 without premium opens the store only when the returned data carries
                // Upgrade set to true; null data counts as false.
                if (resultCode == 3 || PremiumUtils.hasPremiumAccess(context)) {
                    if (SettingsUtils.isAnyCloudLinked(context)) {
                        launchNextScreen(false)
                    } else {
                        switchToSecondBackground()
                    }
                } else if (resultCode == 4) {
                    launchNextScreen(data?.getBooleanExtra("Upgrade", false) == true)
                }
            }
        } else if (requestCode == storageRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                launchNextScreen(false)
            }
        } else if (requestCode == accountRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                val googleAccount = data!!.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
                uploadCloudLibrary(googleAccount)
            }
        } else if (requestCode == playServicesRequestCode) {
            // Availability is checked again after the Play Services error dialog returns, and the
            // picker reopens only if it now succeeds.
            val available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)
            if (available == ConnectionResult.SUCCESS) {
                pickGoogleAccount()
            }
        } else if (requestCode == recoverAuthRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // Retries with the account name saved by the earlier uploadCloudLibrary call.
                uploadCloudLibrary(googleAccount)
            }
        } else {
            Log.d(TAG, "unhandled requestCode=" + requestCode)
        }
    }

    private fun switchToSecondBackground() {
        // The second background starts before the first stops, so one is animating at every
        // moment.
        secondCloudBackground!!.start()
        cloudBackground!!.stop()

        scrollView!!.scrollToNext()
    }

    private fun startSignIn2() {
        val context = getApplicationContext()

        val intent = Intent(context, GoogleSignInActivity::class.java)
        // The Trial extra is sent only outside the promo region.
        if (!PremiumUtils.isInPromoRegion(context)) {
            intent.putExtra("Trial", true)
        }
        startActivityForResult(intent, signInRequestCode)
    }

    private fun requestStoragePermission() {
        OneDriveClient.startAuthActivity(this, MediaLibraryService.getDefaultFlags(), storageRequestCode)
    }

    private fun pickGoogleAccount() {
        val availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext())
        if (availability != ConnectionResult.SUCCESS) {
            // The error dialog reports back under playServicesRequestCode, which leads to a fresh
            // availability check.
            GooglePlayServicesUtil.showErrorDialogFragment(availability, this@FirstLaunchActivity, playServicesRequestCode)
        } else {
            // Offers only accounts of type com.google, with no account preselected, and false
            // means the picker is not forced to appear every time.
            val intent = AccountPicker.newChooseAccountIntent(
                    null,
                    null,
                    arrayOf("com.google"),
                    false,
                    null,
                    null,
                    null,
                    null)

            startActivityForResult(intent, accountRequestCode)
        }
    }

    /**
     * Holds the name passed to the last uploadCloudLibrary call, so a recovered authorization can
     * retry with it.
     */
    private var googleAccount: String? = null

    private fun uploadCloudLibrary(username: String?) {
        this.googleAccount = username

        val context = getApplicationContext()

        val client = GoogleDriveClient(context, username)
        // The token is fetched asynchronously; on success the Drive user id is stored, a Google
        // Drive sync is requested with the default flags, and the screen moves on.
        client.getTokenAsync(object : GoogleDriveClient.TokenListener {
            override fun onToken(token: String) {
                SettingsUtils.setGoogleDriveUserId(context, username)
                MediaLibraryService.requestSourceSync(context, NGMediaStore.SourceType.GoogleDrive, MediaLibraryService.getDefaultFlags())
                launchNextScreen(false)
            }

            override fun onError(ex: Exception) {
                // A recoverable auth error starts its resolution intent; any other error is
                // ignored and the user stays on this screen.
                if (ex is UserRecoverableAuthException) {
                    startActivityForResult(ex.intent, recoverAuthRequestCode)
                }
            }
        })
    }

    private fun launchNextScreen(upgrade: Boolean) {
        val context = getApplicationContext()

        // Written before the next activity starts, so isFirstLaunch returns false from then on.
        AppPrefs.putBoolean(context, firstLaunchDisplayedKey, true)

        // Upgrade opens StoreActivity with showAdsKey set; otherwise HomeActivity opens, and
        // finish takes this screen off the stack.
        val intent = Intent(context, if (upgrade) StoreActivity::class.java else HomeActivity::class.java)
        if (upgrade) {
            intent.putExtra(StoreActivity.showAdsKey, true)
        }
        startActivity(intent)

        finish()
    }
}
