/*
 * Stores persistent merge rules that send one category name to another. Each rule is a string
 * preference whose key is a fixed prefix plus the source name. Rules are written, removed and read
 * through the PrefManager singleton, and getAllRules rebuilds the whole map by scanning every
 * preference key for that prefix.
 */
package net.telvavel.android.autoappsort.utils;

import java.util.HashMap;
import java.util.Map;

import net.telvavel.android.autoappsort.MyApplication;

public class AutoMergeManager {
    private static final String TAG = "AutoMergeManager";
    private static final String PREF_PREFIX = "PERSISTENT_MERGE_";
    /**
     * Built when the class loads, so MyApplication.appContext must already be set by then.
     */
    private static AutoMergeManager INSTANCE = new AutoMergeManager();
    private final PrefManager mPrefManager;

    private AutoMergeManager() {
        mPrefManager = PrefManager.getInstance(MyApplication.appContext);
    }

    public static AutoMergeManager getInstance() {
        return INSTANCE;
    }

    public void addRule(String originalCategoryName, String newCategoryName) {
        mPrefManager.setStringPref(PREF_PREFIX + originalCategoryName, newCategoryName);
    }

    public void removeRule(String originalCategoryName) {
        mPrefManager.setStringPref(PREF_PREFIX + originalCategoryName, null);
    }


    /**
     * Example: after addRule("Games", "Fun") the key PERSISTENT_MERGE_Games holds "Fun" and this
     * returns "Fun". With no key, the "_invalid_" default comes back and is turned into null.
     */
    public String getTargetCategory(String sourceCategory) {
        String targetCategory = mPrefManager.getStringPref(
                PREF_PREFIX + sourceCategory, "_invalid_");
        if (targetCategory != null && !targetCategory.equals("_invalid_")) {
            return targetCategory;
        } else {
            return null;
        }
    }

    public HashMap<String, String> getAllRules() {
        HashMap<String, String> result = new HashMap<String,String>();
        Map<String,?> keys = mPrefManager.getAll();

        for(Map.Entry<String,?> entry : keys.entrySet()){
            if(entry.getKey().startsWith(PREF_PREFIX)) {
                String rawName = entry.getKey();
                // The prefix is cut off to give back the source name, so PERSISTENT_MERGE_Games
                // becomes the map key "Games".
                String categoryName = rawName.substring(PREF_PREFIX.length(), rawName.length());
                result.put(categoryName, (String)entry.getValue());
            }
        }
        return result;
    }

}
