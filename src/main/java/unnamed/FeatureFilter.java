/*
 * Builds a new list of the fetched products that fit what is installed on the device, keeping
 * their order. Type 1 products are dropped if their package is installed, except one package,
 * which is kept and marked purchased. Type 0 products need an installed version at least as new as
 * the required one, and all other types pass unchanged.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

public class FeatureFilter {
	public static ArrayList<StoreProduct> filterFeatures(Context context, ArrayList<StoreProduct> features) {
		ArrayList<StoreProduct> newList = new ArrayList<StoreProduct>();
		for (StoreProduct feature : features) {
			if (feature.mType == 1) {
				boolean isInstalled = PackageUtils.isPackageInstalled(context, feature.mPackageName);

				if (isInstalled) {
					// installed apps are hidden, except the legacy pro key which counts as purchased
					if (!"com.valreVel.androidPlayerProKey".equals(feature.mPackageName)) {
						continue;
					}
					feature.mPurchased = true;
				}
			} else if (feature.mType == 0) {
				String installedVersion = PackageUtils.getVersionName(context, feature.mPackageName);
				// A missing install, or for example installed "1.2" against required "1.10" under
				// natural comparison, skips the product.
				if (TextUtils.isEmpty(installedVersion)
						|| VersionUtils.VersionComparator.compareNatural(installedVersion, feature.mPackageVersion) < 0) {
					continue;
				}
			}
			newList.add(feature);
		}
		return newList;
	}
}
