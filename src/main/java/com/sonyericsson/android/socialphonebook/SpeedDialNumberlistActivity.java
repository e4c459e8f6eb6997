/*
 * Shows the speed dial slots 2 through 9, which are stored in the "speeddial" shared preferences,
 * as a list. onCreate reads the slots on a worker thread into a synchronized list, then posts
 * LOAD_COMPLETED to a handler that builds and attaches the SpeedDialAdapter on the main thread.
 * Until that message arrives mAdapter is null, so every lifecycle, result and click path that uses
 * it checks for null first. Tapping a slot icon either opens a phone picker (empty slot) or
 * deletes the entry (filled slot); tapping the row places a call.
 */
package com.sonyericsson.android.socialphonebook;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.sonyericsson.android.socialphonebook.util.SpbLog;
import com.sonyericsson.android.socialphonebook.widget.SpeedDialAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SpeedDialNumberlistActivity handles method for speedDial management.
 */
public class SpeedDialNumberlistActivity extends ListActivity implements View.OnClickListener {

    private static final String TAG = "SpeedDialingNumberlist";

    /**
     * Crate map key array for adapter
     */
    private static final String[] KEYS = new String[] {
            "name", "label", "number", "icon", "count", };

    /**
     * Speeddial preference name.
     */
    public static final String SPEEDDIAL_PREFS = "speeddial";

    private final int[] RESOURCE_KEYS = new int[] {
            R.id.spd_line1, R.id.spd_label, R.id.spd_icon, R.id.spd_count
    };

    private SharedPreferences mSpdPrefs = null;

    private List<Map<String, Object>> mListItems = null;

    private SpeedDialAdapter mAdapter = null;

    private Thread mThread;

    protected void onCreate(Bundle state) {
        super.onCreate(state);
        SpbLog.begin(TAG);

        mSpdPrefs = getSharedPreferences(SPEEDDIAL_PREFS, 0);
        // Synchronized because the worker thread fills this list while the adapter later reads it
        // on the main thread.
        mListItems = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
        setContentView(R.layout.speeddial_list);

        // The handler is created here on the main thread, so handleMessage runs there, where
        // setListAdapter and the adapter setup must happen.
        mListHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case LOAD_COMPLETED:
                        mAdapter = new SpeedDialAdapter(SpeedDialNumberlistActivity.this,
                                mListItems,
                                R.layout.speeddial_list_item, KEYS, RESOURCE_KEYS);
                        setListAdapter(mAdapter);
                        mAdapter.setPreference(mSpdPrefs);
                        mAdapter.setBackActivityFlag(false);
                        mAdapter.setEnablePreDrawListener(false);
                        break;
                    default:
                }
            }

        };

        // Load the speed dial entries off the UI thread
        mThread = new Thread(new Runnable() {
            public void run() {
                getSpeedDialData();

                mListHandler.sendEmptyMessage(LOAD_COMPLETED);
            }
        });
        mThread.start();
    }

    /**
     * A final int with a constant initializer is a compile-time constant, which is why it can
     * serve as a case label above even though it is declared later.
     */
    private final int LOAD_COMPLETED = 0;

    private Handler mListHandler;

    protected void onResume() {
        // Clears the adapter cache and notifies a data change so the rows are rebuilt when the
        // activity returns; the call is skipped if loading has not finished yet.
        if (mAdapter != null) {
            mAdapter.clearCache();
            mAdapter.notifyDataSetChanged();
        }
        super.onResume();
        if (mAdapter != null) {
            mAdapter.setBackActivityFlag(false);
            mAdapter.setEnablePreDrawListener(false);
        }
    }

    protected void onPause() {
        if (mAdapter != null) {
            mAdapter.setBackActivityFlag(true);
        }
        super.onPause();
        if (mAdapter != null) {
            mAdapter.stopRequestProcessing();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            mAdapter.stopActionThread();
            mAdapter.stopRequestProcessing();
        }
    }

    /**
     * Appends one map per slot in order, giving eight maps, so slot i sits at list index i - 2.
     * For example, slot 3 reads "number3", "name3", "label3" and "type3". Missing values default
     * to "" for the strings and "-1" for the type.
     */
    private void getSpeedDialData() {
        // speed dial from 2 to 9.
        for (int i = 2; i <= 9; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            String number = mSpdPrefs.getString("number" + i, "");
            String name = mSpdPrefs.getString("name" + i, "");
            String label = mSpdPrefs.getString("label" + i, "");
            String type = mSpdPrefs.getString("type" + i, String.valueOf(-1));

            map.put("label", label);
            map.put("number", number);
            map.put("name", name);
            map.put("type", type);

            mListItems.add(map);
        }
    }

    @Override
    protected void onActivityResult(final int aRequestCode, final int aResultCode,
            final Intent aData) {
        if (aResultCode == Activity.RESULT_OK) {
            // Only request codes 2 to 9 are handled. The picked contact URI's last path segment is
            // passed to the adapter together with that code.
            if (aRequestCode <= 9 && aRequestCode >= 2) {
                Uri uri = aData.getData();
                if (mAdapter != null) {
                    mAdapter.addSpeedDialFromContactPicker(uri.getLastPathSegment(), aRequestCode);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The tag stored under R.id.spd_icon gives the slot and is also used as the picker request
        // code. A view without this tag is ignored.
        Integer pos = (Integer) v.getTag(R.id.spd_icon);
        if (pos != null) {
            SpbLog.i(TAG, "(OnClick) The Position is " + pos);
            Map<String, Object> map = mAdapter.getItemAt(pos);
            if (map != null) {
                String number = map.get("number").toString();
                // An empty number means the slot is unassigned, so a phone picker is opened.
                // Otherwise the entry is deleted.
                if (TextUtils.isEmpty(number)) {
                    Intent speeddialIntent = new Intent(Intent.ACTION_PICK);
                    speeddialIntent.setType(Phone.CONTENT_TYPE);
                    startActivityForResult(speeddialIntent, pos);
                } else {
                    mAdapter.deleteSpeedDialItemFromActivity(pos);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Map map = (Map) mAdapter.getItem(position);
        if (map != null) {
            String number = map.get("number").toString();
            // Empty slots do nothing. For example, the number "555" becomes the URI tel:555, which
            // is sent with ACTION_CALL.
            if (!TextUtils.isEmpty(number)) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_CALL);
                intent.setData(Uri.fromParts("tel", number, null));
                startActivity(intent);
            }
        }
    }
}
