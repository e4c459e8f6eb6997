/*
 * Shows three check boxes for the contact list filter and keeps them in step with two boolean
 * shared preferences. A click writes the clicked box's preference, commits it and marks the result
 * OK. updateChecks then reads both values back and sets all three boxes from them. The
 * all-contacts box has no preference of its own: it is checked exactly when neither filter is on,
 * so both filters can be on together.
 */
package com.sonyericsson.android.socialphonebook.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.util.SharedPrefsUtil;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

/**
 * The display filter of the contact list: all contacts, only those with phone numbers, only
 * those online. It writes the preferences "only_phones" and "online_contacts" that
 * ContactsListActivity and ContactSearch read, and answers RESULT_OK once one has changed.
 */
public final class DisplayGroupsActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "DisplayGroupsActivity";

    static final String PREF_ONLY_PHONES = "only_phones";
    static final String PREF_ONLINE_CONTACTS = "online_contacts";

    private CheckBox mAllContacts;
    private CheckBox mOnlyPhones;
    private CheckBox mOnlineContacts;

    @Override
    protected void onCreate(Bundle aIcicle) {
        super.onCreate(aIcicle);
        setTitle(R.string.displayGroups);
        setContentView(R.layout.display_groups);
        mAllContacts = (CheckBox) findViewById(R.id.header_all_contacts);
        mOnlyPhones = (CheckBox) findViewById(R.id.header_phones);
        mOnlineContacts = (CheckBox) findViewById(R.id.header_online_contacts);
        mAllContacts.setOnClickListener(this);
        mOnlyPhones.setOnClickListener(this);
        mOnlineContacts.setOnClickListener(this);
        // Sets the boxes from the stored values before any click, so the screen opens in its saved
        // state.
        updateChecks();
    }

    public void onClick(View aView) {
        final SharedPreferences prefs = SharedPrefsUtil.getSPBSharedPreferences(this);
        final SharedPreferences.Editor editor = prefs.edit();
        // Only the clicked box's preference changes. An unknown id returns without committing or
        // setting a result.
        switch (aView.getId()) {
            case R.id.header_all_contacts:
                // All contacts means neither filter.
                editor.putBoolean(PREF_ONLY_PHONES, false);
                editor.putBoolean(PREF_ONLINE_CONTACTS, false);
                break;
            case R.id.header_phones:
                // The check box has already toggled by the time onClick runs, so isChecked holds
                // the new state that is stored.
                editor.putBoolean(PREF_ONLY_PHONES, mOnlyPhones.isChecked());
                break;
            case R.id.header_online_contacts:
                editor.putBoolean(PREF_ONLINE_CONTACTS, mOnlineContacts.isChecked());
                break;
            default:
                return;
        }
        // The values are stored before updateChecks reads them back. Any handled click marks
        // RESULT_OK, even one that leaves both values as they were.
        editor.commit();
        SpbLog.d(TAG, "display filter changed");
        setResult(RESULT_OK);
        // Re-derives every box. Example: clicking all contacts while it is checked unchecks it,
        // and this checks it again, since both filters are off.
        updateChecks();
    }

    private void updateChecks() {
        final SharedPreferences prefs = SharedPrefsUtil.getSPBSharedPreferences(this);
        final boolean onlyPhones = prefs.getBoolean(PREF_ONLY_PHONES, false);
        final boolean online = prefs.getBoolean(PREF_ONLINE_CONTACTS, false);
        mOnlyPhones.setChecked(onlyPhones);
        mOnlineContacts.setChecked(online);
        mAllContacts.setChecked(!onlyPhones && !online);
    }
}
