/*
 * Shows the store (or activation) screen and drives purchases from it. A fragment lists features
 * from a bundled JSON asset, and this activity fills in purchase state and billing prices and
 * starts purchase flows. In classic builds without premium access it can also offer purchase by
 * SMS, using a bundled XML pricing asset matched against the SIM operator. The order of steps is:
 * onCreate builds the SKU list, attaches the fragment and resolves the SMS offer; onBillingReady
 * fetches SKU details and reloads the fragment. The SMS path runs menu, dialog, account, SMS app,
 * then onResume checks purchases.
 */
package com.valreVel.cloudPlayer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.android.gms.common.AccountPicker
import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root
import org.simpleframework.xml.core.Persister
import java.io.InputStream
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import unnamed.AlertDialogFragment
import unnamed.BaseActivity
import unnamed.FeaturesFragment
import unnamed.AppPrefs
import unnamed.PremiumUtils
import unnamed.ProductRestorer
import unnamed.SettingsUtils
import unnamed.StoreProduct

class StoreActivity : BaseActivity(), FeaturesFragment.FeatureHost {
    private var featuresFragment: FeaturesFragment? = null
    /**
     * SKUs queried in onBillingReady: four in-app products in classic builds, a single one
     * otherwise.
     */
    private var inAppSkus: ArrayList<String>? = null
    /**
     * SKU details keyed by sku, filled in onBillingReady and read in processFeatures. The lookup
     * uses getProductId, so a feature on sale only gets a price if its suffixed id was also
     * returned by billing.
     */
    private var skuDetails: HashMap<String, SkuDetails>? = null
    /**
     * Set once the SMS app has been launched and cleared by the next onResume, so purchases are
     * checked exactly once after the user comes back.
     */
    private var awaitingSmsReturn: Boolean = false
    /**
     * Stays null unless resolveThemeOverride found a matching operator. It decides whether the buy
     * menu item shows, and showBuyDialog and sendBuySms both require it to be non-null.
     */
    private var purchaseInfo: PurchaseInfo? = null

    override fun getTitleResId(): Int = if (App.isClassicBuild) R.string.store else R.string.activation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = applicationContext

        // Created before the fragment is attached, because processFeatures and the billing
        // callback dereference them with !!.
        skuDetails = HashMap()
        inAppSkus = ArrayList()
        if (App.isClassicBuild) {
            inAppSkus!!.add("pro")
            inAppSkus!!.add("pro_upgrade")
            inAppSkus!!.add("chromecast")
            inAppSkus!!.add("loudness_normalization")
        } else {
            inAppSkus!!.add("cloudplayer_platinum")
        }

        val fm = supportFragmentManager
        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up by tag instead of being added a second time.
        if (savedInstanceState != null) {
            featuresFragment = fm.findFragmentByTag(FEATURES_FRAGMENT_TAG) as FeaturesFragment?
        }
        if (featuresFragment == null) {
            featuresFragment = FeaturesFragment()
            val ft = fm.beginTransaction()
            ft.add(R.id.container, featuresFragment!!, FEATURES_FRAGMENT_TAG)
            ft.commit()
        }

        // Clearing the flag makes the next shouldShowBadge call re-evaluate its conditions instead
        // of returning the stored true.
        AppPrefs.putBoolean(context, STORE_NEWS_KEY, false)
        // Runs synchronously, so purchaseInfo is already decided when the options menu is first
        // built.
        resolveThemeOverride(context)
    }

    override fun onResume() {
        super.onResume()
        val context = applicationContext

        if (awaitingSmsReturn) {
            // Reset before verifying so that later resumes do not query again; results are not
            // toasted on this path.
            awaitingSmsReturn = false
            val email = SettingsUtils.getUserEmail(context)
            if (!TextUtils.isEmpty(email)) {
                verifyPurchases(context, email, false)
            } else {
                Log.e(LOG_TAG, "user email is missing")
            }
        }
    }

    override fun finish() {
        // When the intent carries a true "Root" extra, HomeActivity is started before finishing,
        // so closing the store leads to the home screen.
        if (intent.getBooleanExtra(StoreActivity.ROOT_EXTRA_NAME, false)) {
            val context = applicationContext
            val intent = Intent(context, HomeActivity::class.java)
            startActivity(intent)
        }
        super.finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // The store menu appears only in classic builds without premium access, and the buy item
        // shows only when an SMS offer was resolved.
        if (App.isClassicBuild && !PremiumUtils.hasPremiumAccess(applicationContext)) {
            menuInflater.inflate(R.menu.store, menu)
            val buyItem = menu.findItem(R.id.action_buy)
            if (buyItem != null) {
                buyItem.isVisible = purchaseInfo != null
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_buy -> showBuyDialog()
            R.id.action_sign_in -> {
                // Lets the user pick an account; onActivityResult stores it and restores purchases
                // with visible results.
                val intent = AccountPicker.newChooseAccountIntent(null, null, arrayOf("com.google"), false, null, null, null, null)
                startActivityForResult(intent, SIGN_IN_REQUEST_CODE)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onBillingReady() {
        // Each returned entry overwrites any earlier one for the same sku. The fragment is then
        // reloaded so processFeatures can copy the prices in.
        querySkuDetails("inapp", inAppSkus, object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>) {
                for (skuDetails in skuDetailsList) {
                    this@StoreActivity.skuDetails!![skuDetails.sku] = skuDetails
                }

                if (featuresFragment != null) {
                    featuresFragment!!.scheduleReload()
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Both request codes save the picked account name first, so a later requestAccount
            // finds it without showing the picker again. "authAccount" is the account-name extra
            // of the picker result.
            SIGN_IN_REQUEST_CODE, ACCOUNT_REQUEST_CODE -> if (resultCode == Activity.RESULT_OK) {
                val context = applicationContext
                val email = data!!.getStringExtra("authAccount")
                SettingsUtils.setUserEmail(context, email)

                if (requestCode == SIGN_IN_REQUEST_CODE) {
                    verifyPurchases(context, email!!, true)
                } else if (requestCode == ACCOUNT_REQUEST_CODE) {
                    sendBuySms(email!!)
                }
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Asks ProductRestorer to restore purchases for the email. The list reloads only when at least
     * one product came back, and toasts appear only when showResults is true. For example, an
     * empty result with showResults true shows the "nothing" message.
     */
    private fun verifyPurchases(context: Context, email: String, showResults: Boolean) {
        ProductRestorer.restoreProducts(context, email, object : ProductRestorer.RestoreListener {
            override fun onError(e: Exception) {
                if (showResults) {
                    val toast = Toast.makeText(context, R.string.verify_purchase_error, Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            }

            override fun onProductsRestored(restoredProducts: List<String>) {
                val restoredCount = restoredProducts.size

                if (restoredCount > 0) {
                    featuresFragment!!.scheduleReload()
                }
                if (showResults) {
                    val resId = if (restoredCount == 0) R.string.verify_purchase_nothing else R.string.verify_purchase_success
                    val toast = Toast.makeText(context, resId, Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            }
        })
    }

    /**
     * In non-classic builds the store closes once premium access exists and no trial offer
     * applies; otherwise the list is refreshed with the new purchase state.
     */
    override fun onPurchasesHandled() {
        super.onPurchasesHandled()
        val context = applicationContext

        if (!App.isClassicBuild && PremiumUtils.hasPremiumAccess(context) && !PremiumUtils.shouldShowTrialOffer(context)) {
            finish()
            return
        }
        if (featuresFragment != null) {
            featuresFragment!!.scheduleReload()
        }
    }

    /**
     * Opens the features JSON asset named after the package, with a "-tp" suffix in promo regions.
     * For example, a package "a.b" gives "store/a.b.json" or "store/a.b-tp.json". Returns null if
     * the asset cannot be opened.
     */
    override fun createLooper(): InputStream? {
        try {
            val format = if (PremiumUtils.isInPromoRegion(applicationContext)) "store/%s-tp.json" else "store/%s.json"
            val path = java.lang.String.format(format, applicationContext.packageName)
            return assets.open(path)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "error opening features file", e)
        }

        return null
    }

    override fun onFeatureClick(feature: StoreProduct): Boolean {
        // Includes the sale suffix, so a discounted feature buys the discounted SKU.
        val productId = getProductId(feature)

        when (feature.mType) {
            // in-app product
            0 -> {
                purchaseProduct(productId)
                return true
            }

            // subscription
            2 -> {
                // Type 2 goes through the billing flow as a subscription; type 0 uses
                // purchaseProduct. Other types return false and are not consumed here.
                launchBillingFlow(productId, "subs")
                return true
            }

            else ->
                return false
        }
    }

    override fun processFeatures(featuresList: ArrayList<StoreProduct>, restricted: Boolean): ArrayList<StoreProduct> {
        val context = applicationContext
        // Filters and marks purchase state first. Prices are then written to the same feature
        // objects, so the displayed subset sees them too.
        val featuresToDisplay = StoreActivity.applyPurchaseState(context, featuresList, restricted)

        // update prices
        for (feature in featuresList) {
            if (feature.mType != 0) {
                continue
            }

            val productId = getProductId(feature)
            val skuDetail = skuDetails!![productId]
            var priceReadable: String? = null
            if (skuDetail != null) {
                priceReadable = skuDetail.price
                // An empty billing price counts as missing, and the feature keeps whatever price
                // text it already had.
                if (TextUtils.isEmpty(priceReadable)) {
                    priceReadable = null
                }
            }

            if (priceReadable == null) {
                continue
            }

            // The price goes into the sale field for discounted features because their SKU id
            // already names the discounted product.
            if (feature.mOnSale) {
                feature.mPriceOnSaleReadable = priceReadable
            } else {
                feature.mPriceReadable = priceReadable
            }
        }

        return featuresToDisplay
    }

    /**
     * Example: mProductId "pro", on sale, mPercentOff 30 gives "pro.30". Locale.US keeps the
     * digits ASCII whatever the device locale.
     */
    private fun getProductId(feature: StoreProduct): String {
        var productId = feature.mProductId
        if (feature.mOnSale) {
            val discount = String.format(Locale.US, ".%d", feature.mPercentOff)
            productId += discount
        }
        return productId
    }

    /**
     * Decides the SMS offer. It parses the XML asset, reads the SIM operator code (MCC+MNC) and
     * country ISO, and walks country, price, profile and operator. The first matching operator
     * sets purchaseInfo. Any parse or SIM error, or an empty operator or country, returns early
     * and leaves purchaseInfo null.
     */
    private fun resolveThemeOverride(context: Context) {
        if (App.isClassicBuild && !PremiumUtils.hasPremiumAccess(context)) {
            var response: StoreActivity.ServicesApiResponse? = null

            try {
                val serializer = Persister()
                val input = context.assets.open(FORTUMO_FILE_NAME)
                response = serializer.read(StoreActivity.ServicesApiResponse::class.java, input)
                if (response == null) {
                    Log.e(LOG_TAG, "ServicesApiResponse is null")
                    return
                }
            } catch (e: Exception) {
                Log.e(LOG_TAG, "error reading fortumo file", e)
                return
            }

            var operatorName: String? = null
            var countryCode: String? = null
            try {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                operatorName = tm.simOperator
                countryCode = tm.simCountryIso
                if (TextUtils.isEmpty(operatorName)) {
                    return
                }
                if (TextUtils.isEmpty(countryCode)) {
                    return
                }
            } catch (e: Exception) {
                Log.e(LOG_TAG, "sim error", e)
                return
            }

            // Countries are matched to the SIM country case-insensitively; a matching but
            // unapproved country is skipped and the search continues.
            for (country in response!!.service!!.countries!!) {
                val countryName = country.code
                if (countryName!!.equals(countryCode!!, ignoreCase = true)) {
                    if (!country.isApproved) {
                        Log.d(LOG_TAG, "skipping un-approved fortumo country")
                        continue
                    }

                    for (price in country.prices!!) {
                        for (profile in price.messageProfiles!!) {
                            for (oper in profile.operators!!) {
                                val codes = oper.codes
                                // An operator without code entries matches only when its profile
                                // is flagged allOperators.
                                var match = codes == null && profile.allOperators
                                if (codes != null) {
                                    for (code in codes) {
                                        val opMnc = code.mnc
                                        var opMcc = code.mcc
                                        // pad the MCC so that MCC + MNC is as long as the SIM operator code
                                        val delta = operatorName!!.length - 3 - opMnc!!.length
                                        if (delta > 0) {
                                            for (i in 0 until delta) {
                                                opMcc += "0"
                                            }
                                        }
                                        if (operatorName == opMcc + opMnc) {
                                            match = true
                                            break
                                        }
                                    }
                                }

                                if (!match) {
                                    continue
                                }

                                val priceCode = price.currency
                                // Known currencies are shown as symbol plus amount; unknown ones
                                // as amount plus code. For example, amount "2.99" with currency
                                // "XYZ" gives "2.99 XYZ".
                                val foundSymbol = currencySymbol(priceCode)

                                val info = PurchaseInfo()
                                info.shortCode = profile.shortCode
                                info.keyword = profile.keyword
                                if (foundSymbol != null) {
                                    info.priceText = foundSymbol + price.amount!!
                                } else {
                                    info.priceText = price.amount + " " + priceCode
                                }
                                val promotionalText = country.promotionalText
                                // Local promotional text, when present, replaces the default
                                // message in showBuyDialog.
                                if (promotionalText != null) {
                                    info.promoText = promotionalText.local
                                }

                                // The first match wins and the remaining prices, profiles and
                                // countries are not examined.
                                purchaseInfo = info
                                return
                            }
                        }
                    }
                }
            }
        }
    }

    private fun showBuyDialog() {
        // An empty promo text falls back to a fixed message built around the price text.
        var message = purchaseInfo!!.promoText
        if (TextUtils.isEmpty(message)) {
            val price = purchaseInfo!!.priceText
            message = java.lang.String.format("Price: %s\nsupport@player.example\nMobile Payment by fortumo.com", price)
        }

        // Confirming the dialog calls requestAccount through SmsBuyDialogFragment.onPositiveClick.
        SmsBuyDialogFragment()
                .setTitleId(R.string.buy_sms_title)
                .setMessage(message)
                .setNegativeTextId(R.string.buy_sms_cancel)
                .setPositiveTextId(R.string.buy_sms_confirm)
                .show(supportFragmentManager, "BuySmsDialog")
    }

    private fun requestAccount() {
        // Uses the saved email if there is one. Otherwise the picker opens with
        // ACCOUNT_REQUEST_CODE, and onActivityResult then continues into sendBuySms.
        val email = SettingsUtils.getUserEmail(applicationContext)
        if (TextUtils.isEmpty(email)) {
            val intent = AccountPicker.newChooseAccountIntent(null, null, arrayOf("com.google"), false, null, null, null, null)
            startActivityForResult(intent, ACCOUNT_REQUEST_CODE)
        } else {
            sendBuySms(email!!)
        }
    }

    private fun sendBuySms(email: String) {
        var encodedEmail = ""
        try {
            encodedEmail = Base64.encodeToString(email.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "email encoding error", e)
            return
        }

        val shortCode = purchaseInfo!!.shortCode!!
        val uri = Uri.parse("sms:" + shortCode)
        val it = Intent(Intent.ACTION_SENDTO, uri)
        // The body is keyword, encoded email and " BUY PRO", for example "<keyword> YUBiLmM= BUY
        // PRO". The SMS app is only opened with this text prefilled; the user sends it there.
        it.putExtra("sms_body", purchaseInfo!!.keyword + " " + encodedEmail + " BUY PRO")
        startActivity(it)
        // Set after launching so that onResume, on return from the SMS app, checks whether the
        // purchase went through.
        awaitingSmsReturn = true
    }

    /**
     * Simple XML mapping of the pricing asset read by resolveThemeOverride. Annotated members
     * without required = false must be present, and a missing one makes Persister.read throw,
     * which ends resolveThemeOverride early.
     */
    @Root
    class ServicesApiResponse {
        @Attribute
        val version: String? = null

        @Element
        val status: Status? = null

        @Element
        val service: Service? = null

        /**
         * Required element: the document must contain a status with message and code to parse.
         */
        class Status {
            @Element
            private val message: String? = null

            @Element
            private val code: Int = 0
        }

        class Service {
            @Attribute
            val id: String? = null

            @ElementList
            val countries: List<Country>? = null

            /**
             * Its code attribute is compared with the SIM country ISO, and isApproved gates
             * whether its prices are searched.
             */
            class Country {
                @Attribute
                val name: String? = null

                @Attribute
                val code: String? = null

                @Attribute
                val vat: String? = null

                /**
                 * Optional; when present, its local text becomes the dialog message.
                 */
                @Element(required = false)
                val promotionalText: PromotionalText? = null

                @Attribute
                val isApproved: Boolean = false

                @ElementList
                val prices: List<Price>? = null

                class PromotionalText {
                    @Element
                    val local: String? = null

                    @Element(required = false)
                    val english: String? = null
                }

                class Price {
                    @Attribute
                    val amount: String? = null

                    @Attribute
                    val currency: String? = null

                    @Attribute
                    val vatIncluded: Boolean = false

                    @Attribute
                    val allOperators: Boolean = false

                    /**
                     * Inline list: message_profile elements sit directly inside the price element,
                     * with no wrapper element.
                     */
                    @ElementList(inline = true)
                    val messageProfiles: List<MessageProfile>? = null

                    @Root(name = "message_profile")
                    class MessageProfile {
                        @Attribute
                        val shortCode: String? = null

                        @Attribute
                        val keyword: String? = null

                        @Attribute(required = false)
                        private val double_confirmation_shortcode: String? = null

                        @Attribute(required = false)
                        val doubleConfirmationText: String? = null

                        @Attribute
                        val allOperators: Boolean = false

                        @ElementList(inline = true)
                        val operators: List<Operator>? = null

                        @Root(name = "operator")
                        class Operator {
                            @Attribute
                            val name: String? = null

                            @Attribute
                            val revenue: String? = null

                            @Attribute
                            val billingType: String? = null

                            @Attribute
                            val defaultBillingStatus: String? = null

                            @Attribute
                            val code: String? = null

                            /**
                             * Optional. When absent, codes is null and the operator matches only
                             * through the profile's allOperators flag.
                             */
                            @ElementList(required = false)
                            val codes: List<Code>? = null

                            class Code {
                                @Attribute
                                val mcc: String? = null

                                @Attribute
                                val mnc: String? = null
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Display and SMS data for the one matched offer, filled by resolveThemeOverride.
     */
    private class PurchaseInfo {
        var shortCode: String? = null
        var keyword: String? = null
        var priceText: String? = null
        var promoText: String? = null
    }

    class SmsBuyDialogFragment : AlertDialogFragment() {
        public override fun onPositiveClick() {
            // If the fragment is no longer attached, the cast gives null and nothing happens.
            val activity = activity as StoreActivity?
            activity?.requestAccount()
        }
    }

    companion object {
        private val LOG_TAG = "StoreActivity"
        private val ROOT_EXTRA_NAME = "Root"
        private val FEATURES_FRAGMENT_TAG = "FeaturesFragment"
        private val STORE_NEWS_KEY = "StoreNews"
        private val SIGN_IN_REQUEST_CODE = 1025
        private val ACCOUNT_REQUEST_CODE = 1026
        private val FORTUMO_FILE_NAME = "fortumo-pro.xml"

        /**
         * Returns the same "Root" key that finish() checks, so callers can set it as a true
         * boolean extra to make closing the store open HomeActivity.
         */
        val showAdsKey: String
            get() = ROOT_EXTRA_NAME

        /**
         * If the stored flag is false and no ad fill is running and a trial offer applies, the
         * flag is set and true is returned. If the flag is already true, it stays true until
         * onCreate clears it. Otherwise it returns false.
         */
        fun shouldShowBadge(context: Context): Boolean {
            if (!AppPrefs.getBoolean(context, STORE_NEWS_KEY, false)) {
                if (!PremiumUtils.isAdFillRunning(context) && PremiumUtils.shouldShowTrialOffer(context)) {
                    AppPrefs.putBoolean(context, STORE_NEWS_KEY, true)
                    return true
                }
            } else {
                return AppPrefs.getBoolean(context, STORE_NEWS_KEY, false)
            }
            return false
        }

        /**
         * Starts the store without the "Root" extra, so finishing it simply returns to the caller.
         */
        fun startStore(activity: Activity) {
            val context = activity.applicationContext
            val intent = Intent(context, StoreActivity::class.java)
            activity.startActivity(intent)
        }

        /**
         * Returns the features to show, in their original order, setting mPurchased on each one
         * kept. Classic builds hide products that do not apply to what the user already owns;
         * other builds only filter the trial subscription.
         */
        private fun applyPurchaseState(context: Context, featuresList: ArrayList<StoreProduct>, restricted: Boolean): ArrayList<StoreProduct> {
            val featuresToDisplay = ArrayList<StoreProduct>()

            if (App.isClassicBuild) {
                val hasAirSync = PremiumUtils.hasPurchasedAnySku(context, PremiumUtils.AIRSYNC_SKUS) || PremiumUtils.hasProPlayerKey(context)
                val proTime = PremiumUtils.getPurchaseTimeForSkus(context, PremiumUtils.PRO_SKUS)
                val upgradeTime = PremiumUtils.getPurchaseTimeForSku(context, "pro_upgrade")
                val hasBundle = PremiumUtils.hasPurchasedAnySku(context, PremiumUtils.PODCAST_BUNDLE_SKUS)

                val hasUpgradePurchase = upgradeTime != null
                // Example: AirSync owned but no pro and no upgrade gives showUpgrade true and
                // showPro false, so the upgrade is listed instead of pro. Owning pro keeps pro and
                // hides the upgrade unless the upgrade was also bought.
                val showUpgrade = hasUpgradePurchase || proTime == null && (hasAirSync || hasBundle)

                val showPro = proTime != null || !showUpgrade
                val hasPurchasedChromecast = PremiumUtils.hasPurchasedSku(context, "chromecast")
                // shown when purchased or when pro or the upgrade was bought before the cutoff time
                val boughtBeforeChromecast = (proTime != null && proTime < 1470009600000L) || (upgradeTime != null && upgradeTime < 1470009600000L)
                val showChromecast = hasPurchasedChromecast || boughtBeforeChromecast

                val hasPurchasedLoudness = PremiumUtils.hasPurchasedSku(context, "loudness_normalization")
                val boughtBeforeLoudness = (proTime != null && proTime < 1505347200000L) || (upgradeTime != null && upgradeTime < 1505347200000L)
                val showLoudness = hasPurchasedLoudness || boughtBeforeLoudness

                for (feature in featuresList) {
                    if (feature.mType == 0) {
                        if ("pro" == feature.mProductId && !showPro) {
                            continue
                        }
                        if ("pro_upgrade" == feature.mProductId && !showUpgrade) {
                            continue
                        }
                        if ("chromecast" == feature.mProductId && !showChromecast) {
                            continue
                        }
                        if ("loudness_normalization" == feature.mProductId && !showLoudness) {
                            continue
                        }

                        // Pro and upgrade count as purchased from their purchase times; every
                        // other in-app product is checked per SKU.
                        if ("pro" == feature.mProductId && proTime != null) {
                            feature.mPurchased = true
                        } else if ("pro_upgrade" == feature.mProductId && upgradeTime != null) {
                            feature.mPurchased = true
                        } else {
                            feature.mPurchased = PremiumUtils.hasPurchasedSku(context, feature.mProductId)
                        }
                    } else if (feature.mType == 1) {
                        // The key package entry is dropped once pro or the upgrade was bought;
                        // otherwise it is marked purchased when AirSync is owned.
                        if ("com.valreVel.androidPlayerProKey" == feature.mPackageName) {
                            if (proTime != null) continue

                            if (upgradeTime != null) continue

                            feature.mPurchased = hasAirSync
                        }
                    } else if (feature.mType == 2) {
                        feature.mPurchased = PremiumUtils.hasPurchasedSku(context, feature.mProductId)
                        // The first TWISTPASS subscription is hidden unless it was bought or a
                        // trial offer applies.
                        if (PremiumUtils.TWISTPASS_SKUS[0] == feature.mProductId && !feature.mPurchased && !PremiumUtils.shouldShowTrialOffer(context)) {
                            continue
                        }
                    }

                    featuresToDisplay.add(feature)
                }
            } else {
                for (feature in featuresList) {
                    if (feature.mType == 0 || feature.mType == 2) {

                        // The platinum product also counts as purchased whenever premium access
                        // exists, even without its own SKU purchase.
                        feature.mPurchased = "cloudplayer_platinum" == feature.mProductId && PremiumUtils.hasPremiumAccess(context) || PremiumUtils.hasPurchasedSku(context, feature.mProductId)
                        if (PremiumUtils.TWISTPASS_SKUS[0] == feature.mProductId && !feature.mPurchased && !PremiumUtils.shouldShowTrialOffer(context)) {
                            continue
                        }
                    }

                    featuresToDisplay.add(feature)
                }
            }
            return featuresToDisplay
        }

        private fun currencySymbol(currency: String?): String? {
            // The map is rebuilt on every call. A null or unlisted code returns null, which makes
            // the caller fall back to amount plus code.
            val currencyMapper = HashMap<String, String>()
            currencyMapper["ALL"] = "Lek"
            currencyMapper["AZN"] = "\u043C\u0430\u043D"
            currencyMapper["BYR"] = "p."
            currencyMapper["BAM"] = "KM"
            currencyMapper["BRL"] = "R$"
            currencyMapper["BGN"] = "\u043B\u0432"
            currencyMapper["CLP"] = "$"
            currencyMapper["COP"] = "$"
            currencyMapper["CRC"] = "\u20A1"
            currencyMapper["HRK"] = "kn"
            currencyMapper["EUR"] = "\u20AC"
            currencyMapper["CZK"] = "K\u010D"
            currencyMapper["USD"] = "$"
            currencyMapper["EGP"] = "\u00A3"
            currencyMapper["HKD"] = "$"
            currencyMapper["HUF"] = "Ft"
            currencyMapper["INR"] = "\u20B9"
            currencyMapper["IDR"] = "Rp"
            currencyMapper["JOD"] = "\u062F.\u0627"
            currencyMapper["KZT"] = "\u043B\u0432"
            currencyMapper["KWD"] = "\u062F.\u0643"
            currencyMapper["LTL"] = "Lt"
            currencyMapper["MKD"] = "\u0434\u0435\u043D"
            currencyMapper["MYR"] = "RM"
            currencyMapper["MXN"] = "$"
            currencyMapper["MAD"] = "\u062F.\u0645."
            currencyMapper["NGN"] = "\u20A6"
            currencyMapper["PLN"] = "z\u0142"
            currencyMapper["QAR"] = "\uFDFC"
            currencyMapper["RUB"] = "\u0440\u0443\u0431"
            currencyMapper["SAR"] = "\uFDFC"
            currencyMapper["RSD"] = "\u0414\u0438\u043D."
            currencyMapper["ZAR"] = "R"
            currencyMapper["TWD"] = "NT$"
            currencyMapper["THB"] = "\u0E3F"
            currencyMapper["TRY"] = "\u20A4"
            currencyMapper["UAH"] = "\u20B4"
            currencyMapper["AED"] = "\u062F.\u0625"
            currencyMapper["UYU"] = "\$U"
            currencyMapper["VEF"] = "Bs"
            currencyMapper["VND"] = "\u20AB"
            return currencyMapper[currency]
        }
    }
}
