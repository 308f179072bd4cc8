/*
 * Maps a store category to one game label by scraping the Play Store games page. The first
 * getCategory call has CacheManager download the page, reads it into one string and uses fixed
 * HTML markers to cut out the game sub-category names and the app sub-category names. Game names
 * that also appear among the app names are then dropped. Each later call only looks the given
 * category up in that list and, on a match, returns the Games link title kept in strGameName.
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

public class GooglePlayGamesAnalyzer implements PackageAnalyzer {
	private static final String TAG = "GooglePlayGamesAnalyer";
	static final String url = "https://play.google.com/store/apps/category/GAME";
	static final String filename = "Analyzer001.tmp";
	/**
	 * Marks the parent Games link; the text from here to str_game_categories_end is the game
	 * sub-category block, and this link's title becomes strGameName.
	 */
	static final String str_game_categories_start = "<a href=\"/store/apps/category/GAME\" title=\"Games\" class=\"parent-submenu-link\"";
	static final String str_game_categories_name_end = "</a>";
	static final String str_game_categories_end = "</div> </div> </div>";
	static final String str_game_category_start = "<a href=\"/store/apps/category/";
	static final String str_game_category_end = "</a>";
	/**
	 * The app block runs from this marker to the Games link, so the page must list app categories
	 * before that link.
	 */
	static final String str_app_categories_start = "<li class=\"child-submenu-link-wrapper\" jsinstance=\"0\" jsl=\"for child:_f(parent,[],3);\">";
	static final String str_app_category_start = "<a href=\"/store/apps/category/";
	/**
	 * Null means the page has not been parsed yet; both lists are created before parsing, so a
	 * failed or empty parse is not retried by this instance.
	 */
	ArrayList<String> gameCategories = null;
	ArrayList<String> appCategories = null;
	private String strGameName = null;
	private CacheManager cman;

	@Override
	public String getCategory(String originalCategory) {
		String result = null;
		if (gameCategories == null) {
			gameCategories = new ArrayList<String>();
			appCategories = new ArrayList<String>();
			getGameCategories();
		}
		// Without a parsed game title there is nothing to return, so a known category still yields
		// null.
		if (originalCategory == null || strGameName == null
				|| strGameName.equals("")) {
			return result;
		} else {
			// Exact, case-sensitive match against names whose &amp; is already decoded, e.g.
			// "Arcade & Action".
			for (String name : gameCategories) {
				if (name.equals(originalCategory)) {
					result = strGameName;
					break;
				}
			}
		}
		return result;
	}

	@Override
	public String getCategory(String originalCategory, String lang) {
		return getCategory(originalCategory);
	}

	void getGameCategories() {
		try {
			cman = CacheManager.getInstance();
			cman.downloadFileToCache(url, filename);
			String filepath = cman.getCachePath()+filename;
			File file = new File(filepath);
			// Stays empty if the file cannot be opened or read; indexOf then returns -1 and
			// nothing is parsed.
			String str = "";
			try {
				InputStream instream = new FileInputStream(file);
				if (instream != null) {
					InputStreamReader inputreader = new InputStreamReader(instream);
					BufferedReader buffreader = new BufferedReader(inputreader);            
					String line;

					while (( line = buffreader.readLine()) != null) {
						str += line + "\n";
					}

					buffreader.close();  
				}

				instream.close();
			} 
			catch (FileNotFoundException e) {
				e.printStackTrace();
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			int idxStart = str.indexOf(str_game_categories_start);
			if(idxStart > 0) {
				int idxEnd = str.indexOf(str_game_categories_end,idxStart);
				// The title is the text between the first '>' after the marker and the next
				// "</a>", e.g. ...parent-submenu-link">Games</a> yields "Games".
				int idxNameStart = str.indexOf(">",idxStart) + 1;
				int idxNameEnd = str.indexOf(str_game_categories_name_end,idxStart);
				strGameName = str.substring(idxNameStart, idxNameEnd);
				MyLog.d(TAG,"String for GAME: "+strGameName);
				String gameStr = str.substring(idxStart, idxEnd);
				int idxCat = 0;
				int idxTmp = 0;
				int idxTmp_end = 0;
				String catStrTmp;
				String catStr;
				// The Games link itself starts with this prefix, so the first name added equals
				// strGameName.
				while((idxTmp = gameStr.indexOf(str_game_category_start, idxCat))!= -1) {
					idxTmp_end = gameStr.indexOf(str_game_category_end,idxTmp);
					catStrTmp = gameStr.substring(idxTmp, idxTmp_end);
					// Keeps the text after the last '>', e.g. "<a
					// href=\"/store/apps/category/X\">Arcade &amp; Action" gives "Arcade &
					// Action".
					catStr = catStrTmp.substring(catStrTmp.lastIndexOf(">") + 1,catStrTmp.length());
					catStr = catStr.replaceAll("&amp;", "&");
					MyLog.d(TAG,"Game sub-category: |"+catStr+"|");
					gameCategories.add(catStr);
					// Skips past "</a>" so the next search finds the following link, not this one
					// again.
					idxCat = idxTmp_end + str_game_category_end.length();
				}

				idxStart = str.indexOf(str_app_categories_start);
				// If the app marker is missing, idxStart is -1 and substring throws, which ends in
				// the catch below.
				idxEnd = str.indexOf(str_game_categories_start, idxStart);
				String appStr = str.substring(idxStart, idxEnd);
				idxCat = 0;
				while((idxTmp = appStr.indexOf(str_app_category_start, idxCat))!= -1) {
					idxTmp_end = appStr.indexOf(str_game_category_end,idxTmp);
					catStrTmp = appStr.substring(idxTmp, idxTmp_end);
					catStr = catStrTmp.substring(catStrTmp.lastIndexOf(">") + 1,catStrTmp.length());
					catStr = catStr.replaceAll("&amp;", "&");
					MyLog.d(TAG,"App sub-category: |"+catStr+"|");
					appCategories.add(catStr);
					idxCat = idxTmp_end + str_game_category_end.length();
				}

				// Drop game sub-categories whose names are also app sub-categories
				for(int i = gameCategories.size()-1; i >= 0; i--) {
					String strGame = gameCategories.get(i);
					for(String strApp:appCategories) {
						if(strGame.equals(strApp)) {
							gameCategories.remove(i);
							break;
						}
					}
				}
			}
		} catch(StringIndexOutOfBoundsException e) {
			// Any out-of-range substring stops parsing here; names added before the throw stay in
			// the lists.
			Intent i = new Intent(ToastReceiver.ACTION_SHOW_NA_TOAST);
			MyApplication.appContext.sendBroadcast(i);
		}
	}
}
