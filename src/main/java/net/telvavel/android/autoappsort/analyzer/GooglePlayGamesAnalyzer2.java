/*
 * Collapses game sub-categories into the single "game" label read from the Google Play games
 * category page. On the first getCategory call it downloads that page for the given language into
 * Analyzer002.tmp and reads the label from the link marked by GAME_STRING_KEYWORD. It then
 * collects the link texts after "GAME_" and "APP_" markers, dropping game names that also appear
 * among the app names. Later calls compare the argument, a category name when used as a post
 * analyzer, against the game list and return the label on a match. The lists are filled once per
 * instance, so the language of the first call decides them.
 */
package net.telvavel.android.autoappsort.analyzer;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import net.telvavel.android.autoappsort.MyApplication;
import net.telvavel.android.autoappsort.ToastReceiver;
import net.telvavel.android.autoappsort.model.PackageAnalyzer;
import net.telvavel.android.autoappsort.utils.CacheManager;
import net.telvavel.android.utils.MyLog;

public class GooglePlayGamesAnalyzer2 implements PackageAnalyzer {

	private static final String TAG = "GooglePlayGamesAnalyer2";

	/**
	 * null means not loaded yet. The first call replaces them with lists that are not reloaded
	 * afterwards, even if loading failed.
	 */
	ArrayList<String> gameCategories = null;
	ArrayList<String> appCategories = null;

	private CacheManager cman;

	private String strGameName = null;

	static final String GAME_PREFIX = "GAME_";
	static final String GAME_SUFFIX = "</a>";

	static final String APP_PREFIX = "APP_";
	static final String APP_SUFFIX = "</a>";

	static final String GAME_STRING_KEYWORD = "\"/store/apps/category/GAME\" title";

	static final String filename = "Analyzer002.tmp";

	static String url = "https://play.google.com/store/apps/category/GAME?hl=";

	@Override
	public String getCategory(String pkg) {
		return getCategory(pkg, "en_US");
	}

	@Override
	public String getCategory(String pkg, String lang) {
		// Rebuilt on every call, but only read while the lists are first loaded.
		url = "https://play.google.com/store/apps/category/GAME?hl=" + lang;
		if (gameCategories == null) {
			gameCategories = new ArrayList<String>();
			appCategories = new ArrayList<String>();
			getGameCategories();
		}

		// Without a label, for example after a failed parse, nothing is mapped.
		if (pkg == null || strGameName == null || strGameName.equals(""))
			return null;

		for (String n : gameCategories) {
			if (n.equals(pkg)) {
				return strGameName;
			}
		}

		return null;
	}

	void getGameCategories() {
		try {
			cman = CacheManager.getInstance();
			cman.downloadFileToCache(url, filename);

			String filepath = cman.getCachePath() + filename;

			File file = new File(filepath);
			StringBuilder stringBuilder = new StringBuilder();

			try {
				InputStream inputStream = new FileInputStream(file);
				String receiveString = "";

				if (inputStream != null) {
					InputStreamReader inputStreamReader = new InputStreamReader(
							inputStream);
					BufferedReader bufferedReader = new BufferedReader(
							inputStreamReader);

					while ((receiveString = bufferedReader.readLine()) != null) {
						stringBuilder.append(receiveString + "\n");
					}

					bufferedReader.close();
				}

				inputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			String result = stringBuilder.toString();

			int pos = 0;
			// If the keyword is missing, indexOf returns -1 and substring throws. That skips all
			// further parsing and ends in the catch below.
			strGameName = extractText(getAString(result,
					GAME_STRING_KEYWORD, 0));

			MyLog.d(TAG, "String for GAME: " + strGameName);

			while ((pos = result.indexOf(GAME_PREFIX, pos)) != -1) {

				int cat_end_pos = result.indexOf(GAME_SUFFIX, pos);

				// The slice runs from the marker to the closing tag, and extractText keeps what
				// follows its last ">". For `GAME_ACTION" title="x">Action</a>` this gives
				// "Action".
				String cat = extractText(result.substring(pos, cat_end_pos));
				cat = cat.replaceAll("&amp;", "&");
				MyLog.d(TAG, "Game sub-category: |" + cat + "|");
				gameCategories.add(cat);
				// Continuing after the closing tag keeps the next search from finding the same
				// marker again.
				pos = cat_end_pos + GAME_SUFFIX.length();

			}

			pos = 0;

			while ((pos = result.indexOf(APP_PREFIX, pos)) != -1) {

				int cat_end_pos = result.indexOf(APP_SUFFIX, pos);

				String cat = extractText(result.substring(pos, cat_end_pos));
				cat = cat.replaceAll("&amp;", "&");
				MyLog.d(TAG, "App sub-category: |" + cat + "|");
				appCategories.add(cat);
				pos = cat_end_pos + APP_SUFFIX.length();

			}

			// Drop game categories that are also app categories
			for (int i = gameCategories.size() - 1; i >= 0; i--) {
				// Walking backwards means remove(i) only shifts entries that were already checked.
				String n = gameCategories.get(i);
				for (String m : appCategories) {
					if (n.equals(m)) {
						gameCategories.remove(i);
						break;
					}
				}
			}
		} catch (StringIndexOutOfBoundsException e) {
			// A parsing failure is reported to the user through ToastReceiver. The lists keep
			// whatever was added before the failure.
			Intent naToast = new Intent(ToastReceiver.ACTION_SHOW_NA_TOAST);
			MyApplication.appContext.sendBroadcast(naToast);
		}
	}

	/**
	 * Returns the text from the keyword up to the next "</a>".
	 */
	private String getAString(String str, String keyword, int fromIndex) {
		int pos = str.indexOf(keyword, fromIndex);
		return str.substring(pos, str.indexOf(GAME_SUFFIX, pos));
	}

	/**
	 * Returns everything after the last ">", or the whole string when it has none.
	 */
	private String extractText(String str) {
		return str.substring(str.lastIndexOf(">") + 1, str.length());
	}
}
