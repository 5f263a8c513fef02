/*
 * Serializable data holder for one store product: identity, display text, icon, pricing and sale
 * state, purchase and third-party flags, package details and lists of features, screenshots and
 * campaign URLs, all public and mutable, with no behaviour.
 */
package unnamed;

import java.io.Serializable;
import java.util.List;

public class StoreProduct implements Serializable {

    /**
     * Fixed so serialized instances stay readable; changing it breaks their deserialization.
     */
    private static final long serialVersionUID = -765267884643640399L;

    public String mProductId;
    public int mIconId;
    public String mName;
    public String mShortDescription;
    public String mLongDescription;
    public String mIcon;
    public int mType;
    public String mPriceReadable;
    public double mPrice;
    public String mDiscount;
    public boolean mPurchased;
    public boolean mThirdParty;
    public String mPackageName;
    public String mPackageVersion;
    public boolean mOnSale;
    public int mPercentOff;
    public String mPriceOnSaleReadable;
    public List<String> mTextFeatures;
    public List<String> mScreenshots;
    public List<String> mGaCampaignUrls;

}
