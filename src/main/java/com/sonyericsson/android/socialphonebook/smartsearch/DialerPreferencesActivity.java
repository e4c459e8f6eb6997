/*
 * Shows a settings screen with two check boxes, one for showing the call log and one for enabling
 * smart search, built in code rather than from a layout. onCreate reads both flags from the app's
 * shared preferences, defaulting to true, before building the screen, so each box starts in its
 * stored state. Every click goes through one shared listener. It writes the box's key and new
 * checked value back to the same preferences and sets the activity result to report whether the
 * write succeeded.
 */
package com.sonyericsson.android.socialphonebook.smartsearch;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.util.SharedPrefsUtil;

/**
 * Menu activity for dialpad search setting.
 */
public class DialerPreferencesActivity extends PreferenceActivity {

    private SharedPreferences mSpbPrefs;

    private boolean isShowCalllog;
    private boolean isSmartSearchEnabled;

    private static final int SETTING_CHANGED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSpbPrefs = SharedPrefsUtil.getSPBSharedPreferences(this);
        // These keys must match the keys given to the check boxes below, because the click handler
        // saves under pref.getKey().
        isShowCalllog = mSpbPrefs.getBoolean("show_call_log", true);
        isSmartSearchEnabled = mSpbPrefs.getBoolean(
                "smart_search_enabled", true);

        setPreferenceScreen(createPreferenceHierarchy());
    }

    private PreferenceScreen createPreferenceHierarchy() {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        // build preferences
        // call log
        CheckBoxPreference showCallLogPref = new CheckBoxPreference(this);
        showCallLogPref.setTitle(R.string.spb_strings_show_call_log_txt);
        showCallLogPref.setKey("show_call_log");
        showCallLogPref.setChecked(isShowCalllog);
        // Both boxes share one listener; the key on each box is what tells the saved values apart.
        showCallLogPref.setOnPreferenceClickListener(mPrefClickHandler);
        root.addPreference(showCallLogPref);

        // smart search
        CheckBoxPreference smartSearchPref = new CheckBoxPreference(this);
        smartSearchPref.setTitle(R.string.spb_strings_smart_search_txt);
        smartSearchPref.setKey("smart_search_enabled");
        smartSearchPref.setChecked(isSmartSearchEnabled);
        smartSearchPref.setOnPreferenceClickListener(mPrefClickHandler);
        root.addPreference(smartSearchPref);

        return root;
    }

    private Preference.OnPreferenceClickListener mPrefClickHandler = new PreferenceClickHandler();

    private class PreferenceClickHandler implements
            Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference != null && preference instanceof CheckBoxPreference) {
                CheckBoxPreference pref = (CheckBoxPreference) preference;

                // By the time the click listener runs, the box has already toggled, so isChecked
                // is the new value to store.
                saveBoolSetting(pref.getKey(), pref.isChecked());
            }
            // Returning true marks the click as handled.
            return true;
        }

    }

    private void saveBoolSetting(String key, boolean val) {
        boolean ok = false;

        if (mSpbPrefs != null) {
            SharedPreferences.Editor editor = mSpbPrefs.edit();
            editor.putBoolean(key, val);
            // commit writes synchronously and reports success, which decides the result code
            // below.
            ok = editor.commit();
        }

        // The result is SETTING_CHANGED (1) after a successful write, and 0 if the write failed or
        // mSpbPrefs is null. Each click overwrites the result, so the caller only sees the outcome
        // of the last click.
        if (ok) {
            setResult(SETTING_CHANGED);
        } else {
            setResult(0);
        }
    }

}
