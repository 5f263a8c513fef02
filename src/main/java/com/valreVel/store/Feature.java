/*
 * Plain serializable data holder for one store item: identifiers, icon, package details, display
 * texts, readable and numeric prices, screenshot and feature lists, and sale, third-party and
 * purchased flags. It has no methods, so its public fields are read and written directly.
 */
package com.valreVel.store;

import java.io.Serializable;
import java.util.List;

public class Feature implements Serializable {
	
	/**
	 * Fixed so serialized instances stay readable after recompiling; changing it makes previously
	 * serialized objects fail to deserialize.
	 */
	private static final long serialVersionUID = -765267884643640399L;

	public int mType;
    public String mProductId;
    public int mIconId;
    public String mIcon;
    public String mPackageName;
    public String mPackageVersion;
    public String mName;
    public String mPriceOnSaleReadable;
    public String mPriceReadable;
    public double mPrice;
    public String mShortDescription;
    public String mLongDescription;
    public List<String> mScreenshots;
    public List<String> mTextFeatures;
    public List<String> mGaCampaignUrls;
    public String mDiscount;
    public int mPercentOff;
    public boolean mOnSale;
    public boolean mThirdParty;
    public boolean mPurchased;
}
