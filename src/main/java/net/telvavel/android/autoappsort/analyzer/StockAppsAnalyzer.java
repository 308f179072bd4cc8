/*
 * Gives preinstalled packages a category by asking GooglePlayAnalyzer about a different package
 * mapped to each of them. The static map is filled once when the class loads. On a hit,
 * getCategory fetches the mapped package's category with a new GooglePlayAnalyzer in the same
 * language. Unmapped or null packages return null, which lets AnalyzerManager move on to its next
 * analyzer.
 */
package net.telvavel.android.autoappsort.analyzer;

import java.util.HashMap;

import net.telvavel.android.autoappsort.model.PackageAnalyzer;

public class StockAppsAnalyzer implements PackageAnalyzer {
	// Maps stock packages to Play Store packages whose category is used instead
	private static HashMap<String, String> appMap = new HashMap<String, String>();

	static {
		appMap.put("com.google.android.talk", "jp.naver.line.android"); // google talk
		appMap.put("com.android.email", "com.fsck.k9"); // stock email application
		appMap.put("com.google.android.gallery3d", "com.alensw.PicFolder"); // google gallery
		appMap.put("com.android.gallery3d", "com.alensw.PicFolder"); // gallery
		appMap.put("com.android.gallery", "com.alensw.PicFolder"); // gallery
		appMap.put("com.android.calculator2", "uk.co.example.RealCalc"); // calculator
		appMap.put("com.android.music", "com.google.android.music"); // google music
		appMap.put("com.android.vending", "com.appspot.swisscodemonkeys.apps"); // google play store
		appMap.put("com.android.mms", "com.handcent.nextsms"); // text messenger
		appMap.put("com.android.contacts", "com.contapps.android"); // contacts
		appMap.put("com.android.deskclock", "com.vp.alarmClockPlusDock"); // desk clock
		appMap.put("com.android.browser", "com.android.chrome"); // browser -> chrome
		appMap.put("com.android.providers.downloads.ui", "com.hwkrbbt.downloadall"); // downloader
		appMap.put("com.android.soundrecorder", "com.andrwq.recorder"); // sound recorder
		appMap.put("com.google.android.apps.genie.geniewidget", "com.usatoday.android.news");
		appMap.put("com.android.calendar", "com.google.android.calendar");
		appMap.put("com.android.videoeditor", "com.goseet.VidTrim");
	}

	@Override
	public String getCategory(String pkg) {
		return getCategory(pkg, "en_US");
	}

	@Override
	public String getCategory(String pkg, String languageCode) {
		if (pkg == null)
			return null;

		// For example, the stock calendar package is answered with whatever category
		// GooglePlayAnalyzer finds for its mapped package. Each hit creates a new
		// GooglePlayAnalyzer for that lookup.
		String pkgstr = appMap.get(pkg);
		if (pkgstr != null)
			return new GooglePlayAnalyzer().getCategory(pkgstr, languageCode);
		else
			return null;
	}

}
