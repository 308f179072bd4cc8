package net.telvavel.android.autoappsort.analyzer;

import net.telvavel.android.autoappsort.model.PackageAnalyzer;
import net.telvavel.android.utils.MyLog;

/**
 * This analyzer uses the Google Play analyzer to determine the application category
 * if the package name is [original-package-name].humble
 */
public class HumbleBundleAnalyzer implements PackageAnalyzer {

	private static final String TAG = "HumbleBundleAnalyzer";
	private static final String humbleSuffix = ".humble";
	
	@Override
	public String getCategory(String pkg) {
		return getCategory(pkg, "en_US");
	}

	@Override
	public String getCategory(String pkg, String lang) {
		if (pkg.endsWith(humbleSuffix)){
			// Example: "com.example.game.humble" becomes "com.example.game". Other packages return
			// null, so later analyzers get a turn.
			String oriPkgName = pkg.substring(0, pkg.length() - humbleSuffix.length());
			MyLog.s(TAG, "pkgName: " + pkg + " / oriPkgName: " + oriPkgName);
			return new GooglePlayAnalyzer().getCategory(oriPkgName, lang);
		}
		
		return null;
	}

}
