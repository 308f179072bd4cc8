/*
 * Reads and writes booleans and strings in the app's default shared preferences, and lists all of
 * them. The one shared instance keeps whichever context was passed last to getInstance, and each
 * call looks the preferences up again through that context.
 */
package net.telvavel.android.autoappsort.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

public class PrefManager {
    private static final String TAG = "PrefManager";

    private static PrefManager INSTANCE = new PrefManager();
    private static final String PREF_NAME = "etc";
    private Context mContext = null;

    public static PrefManager getInstance(Context context) {
        INSTANCE.mContext = context;
        return INSTANCE;
    }

    private PrefManager() {

    }

    public boolean getBooleanPref(String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(key, defaultValue);
    }

    public void setBooleanPref(String key, boolean value) {
        SharedPreferences.Editor editor
                = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putBoolean(key, value);
        // commit writes synchronously, and its boolean result is not checked.
        editor.commit();
    }

    public String getStringPref(String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, defaultValue);
    }


    public void setStringPref(String key, String value) {
        SharedPreferences.Editor editor
                = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        // A null value removes the key, so a later getStringPref returns the caller's default;
        // AutoMergeManager.removeRule relies on this.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    public Map<String, ?> getAll() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getAll();
    }
}
