/*
 * Backs a list of speed dial slots, where slot key k (2 to 9) sits at list index k minus OFFSET.
 * Binding a row shows the stored name, type label and formatted number, and queues a contact
 * lookup for any number that is not cached or whose cached data differs from the row. A
 * low-priority update thread, started 500 ms after the first pre-draw, drains that queue through
 * PhoneLookup and posts UPDATE_CONTACT when the result differs. A looper-driven action thread
 * handles add, delete and update: it writes SharedPreferences, replaces the list entry and posts
 * REDRAW to the UI handler. setPreference must be called before any slot write runs, and
 * setBackActivityFlag(false) before the update thread starts, or that thread's loop ends at once.
 */
package com.sonyericsson.android.socialphonebook.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.util.SpbLog;
import com.sonyericsson.android.socialphonebook.util.StringUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base adapter for implementing SpeedDial.
 */
public final class SpeedDialAdapter extends SimpleAdapter
        implements ViewTreeObserver.OnPreDrawListener {

    private static final String TAG = "SpeedDialAdapter";

    /**
     * Sentinel meaning the locale's number format type has not been looked up yet;
     * formatPhoneNumber fills it in on first use.
     */
    private static final int FORMATTING_TYPE_INVALID = -1;

    /**
     * REDRAW and START_THREAD go to mHandler; the codes from QUERY_CONTACT to ACTION_FINISH go to
     * mActionHandler on the action thread.
     */
    private static final int REDRAW = 1;

    private static final int START_THREAD = 2;

    private static final int QUERY_CONTACT = 3;

    private static final int DELETE_CONTACT = 4;

    private static final int UPDATE_CONTACT = 5;

    private static final int ACTION_FINISH = 6;
    /**
     * These keys name the values in each row map and also prefix the preference keys, so slot 3's
     * number is stored under "number3".
     */
    public static final String ICON_KEY = "icon";

    public static final String LABEL_KEY = "label";

    public static final String NUMBER_KEY = "number";

    public static final String TYPE_KEY = "type";

    public static final String NAME_KEY = "name";

    public static final String COUNT_KEY = "count";

    /**
     * Row type meaning no phone type is known; a row with this type shows no type label.
     */
    public static final int DEFAULT_NUMBER_TYPE = -1;

    /**
     * Difference between slot key and list index: list position 0 is slot 2, and position 7 is
     * slot 9.
     */
    public static final int OFFSET = 2;

    public static final int INDEX_START = 2; // the start of the Speed Dial item

    public static final int INDEX_END = 9; // the end of the Speed Dial item

    private static final String POSITION_KEY = "position";

    private static final String DATA_ID_KEY = "dataId";

    /**
     * The column index constants below must follow this order: name, type, label, matched number.
     */
    private static final String[] PHONES_PROJECTION = new String[] {
            PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE, PhoneLookup.LABEL,
            PhoneLookup.NUMBER
    };

    private static final int NAME_COLUMN_INDEX = 0;

    private static final int PHONE_TYPE_COLUMN_INDEX = 1;

    private static final int LABEL_COLUMN_INDEX = 2;

    private static final int MATCHED_NUMBER_COLUMN_INDEX = 3;

    private Drawable mDrawableAdd;

    private Drawable mDrawableDelete;

    private SpeedDialUpdateThread mSpeedDialQueryThread;

    private Context mContext;

    /**
     * The same list object is handed to SimpleAdapter, so the set() calls in addSpeedDialItem and
     * deleteSpeedDialItem change the rows it serves.
     */
    private List<Map<String, Object>> mListData;

    private LayoutInflater mInflater;

    private int mFormattingType = FORMATTING_TYPE_INVALID;

    private int mResourcesId;

    /**
     * Starts as true; the update thread keeps looping only while this is false.
     */
    private boolean mActivityIsBackground = true;

    private SharedPreferences.Editor mSpdEditor;

    private SharedPreferences mSpdPrefs;

    /**
     * Lookup cache keyed by the raw stored number; ContactInfo.EMPTY marks a lookup that is queued
     * but not yet done.
     */
    private final ConcurrentHashMap<String, ContactInfo> mContactInfo = new ConcurrentHashMap<String, ContactInfo>();

    /**
     * Guarded by its own monitor: enqueueRequest adds to it and notifies, and the update thread
     * removes entries or waits on it.
     */
    private final LinkedList<SpeedDialInfoQuery> mRequests = new LinkedList<SpeedDialInfoQuery>();

    /**
     * Started in the constructor; mActionHandler stays null until this thread has prepared its
     * looper, and messages sent before then are dropped.
     */
    private final SpeedDialActionThread mActionThread = new SpeedDialActionThread();

    private android.os.Handler mActionHandler;

    /**
     * Created without a looper argument, so it runs on the looper of the thread that constructs
     * the adapter; REDRAW's notifyDataSetChanged therefore runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REDRAW:
                    notifyDataSetChanged();
                    break;

                case START_THREAD:
                    startRequestProcessing();
                    break;
            }
        }
    };

    /**
     * Non-null once this adapter is registered as a pre-draw listener; bindView registers only
     * while it is null.
     */
    private ViewTreeObserver.OnPreDrawListener mPreDrawListener;

    /**
     * True from registration until the first onPreDraw, which uses it to schedule the update
     * thread once.
     */
    private boolean mFirst;

    /**
     * Loads the add and delete icons once and starts the action thread at once, so its handler is
     * usually ready before the first slot change.
     */
    public SpeedDialAdapter(Context context,
            List<Map<String, Object>> speedDialListItem, int resource,
            String[] from, int[] to) {
        super(context, speedDialListItem, resource, from, to);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDrawableAdd = context.getResources().getDrawable(
                R.drawable.spd_add_icn);
        mDrawableDelete = context.getResources().getDrawable(
                R.drawable.spd_delete_icn);
        mListData = speedDialListItem;
        mResourcesId = resource;
        mContext = context;

        mPreDrawListener = null;
        mActionThread.start();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View v;
        if (convertView == null) {
            SpbLog.i(TAG, "geView");
            v = mInflater.inflate(mResourcesId, parent, false);
        } else {
            v = convertView;
        }
        bindView(position, v);
        return v;
    }

    /**
     *
     * @param position : pos of adapter
     * @param view : speeddial view
     */
    private void bindView(int position, View view) {
        // A fresh holder is built on every bind and is not kept on the view, so each bind repeats
        // the findViewById lookups.
        final SpeedDialListItemViews itemsView = new SpeedDialListItemViews();
        itemsView.nameView = (TextView) view.findViewById(R.id.spd_line1);
        itemsView.labelView = (TextView) view.findViewById(R.id.spd_label);
        itemsView.iconView = (ImageButton) view.findViewById(R.id.spd_icon);
        itemsView.countView = (TextView) view.findViewById(R.id.spd_count);

        // The tag holds the slot key, not the list position; the click listener (the Context)
        // reads it to know which slot was tapped.
        itemsView.iconView.setTag(R.id.spd_icon, position + OFFSET);
        itemsView.iconView.setFocusable(false);
        itemsView.iconView.setFocusableInTouchMode(false);

        Map<String, Object> map = mListData.get(position);

        // Missing map values become empty strings, so an unassigned slot binds as empty name,
        // number and label.
        String label = (map.get(LABEL_KEY) == null) ? "" : map.get(
                LABEL_KEY).toString();
        String number = (map.get(NUMBER_KEY) == null) ? "" : map.get(
                NUMBER_KEY).toString();
        String name = (map.get(NAME_KEY) == null) ? "" : map.get(NAME_KEY)
                .toString();

        // A type that is missing or not an integer leaves DEFAULT_NUMBER_TYPE, which hides the
        // type label below.
        int type = DEFAULT_NUMBER_TYPE;
        Object typeObject = map.get(TYPE_KEY);
        if (null != typeObject) {
            try {
                type = Integer.valueOf(typeObject.toString());
            } catch (NumberFormatException e) {
                SpbLog.i(TAG, " The type values is not Integer: "
                        + e.toString());
            }
        }
        int pos = position;
        // Cache states: no entry means mark EMPTY and enqueue; EMPTY means a lookup is pending, so
        // nothing is done; a filled entry is compared and re-queued if name, type or label differ.
        // Example: the slot stores "Ann" but the contact is now "Anna", so a request is queued and
        // the update thread rewrites the slot.
        if (!TextUtils.isEmpty(number)) {
            ContactInfo info = mContactInfo.get(number);
            if (info == null) {
                SpbLog.i(TAG, "Will add the enqueue. Position is " + pos);
                info = ContactInfo.EMPTY;
                mContactInfo.put(number, info);
                enqueueRequest(number, pos, name, type, label);
            } else if (info != ContactInfo.EMPTY) {
                // A row with no stored type takes the cached type, both for this comparison and
                // for the label shown below.
                if (DEFAULT_NUMBER_TYPE == type) {
                    type = info.type;
                }
                // A lookup that matched no contact leaves name null; it becomes "" here so the
                // comparison treats it as empty.
                if (info.name == null) {
                    info.name = "";
                }
                if (!TextUtils.equals(info.name, name)
                        || info.type != type
                        || !TextUtils.equals(info.label, label)) {
                    SpbLog.i(TAG, "Will add the enqueue. Position is "
                            + pos
                            + " info.label = " + info.label + " label is " + label);
                    enqueueRequest(number, position, name, type, label);
                }
                if (info.formattedNumber == null) {
                    info.formattedNumber = formatPhoneNumber(info.number);
                }
            }
        }

        // display stays null for numbers StringUtil.isUriNumber accepts, and a null display makes
        // the label invisible below.
        CharSequence display = null;
        if (!StringUtil.isUriNumber(number)) {
            if (DEFAULT_NUMBER_TYPE == type) {
                display = "";
            } else {
                display = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        mContext.getResources(), type, label);
                }
        }

        // An empty slot shows the add icon and a filled one the delete icon; only filled numbers
        // are reformatted for display.
        if (TextUtils.isEmpty(number)) {
            itemsView.iconView.setImageDrawable(mDrawableAdd);
        } else {
            itemsView.iconView.setImageDrawable(mDrawableDelete);
            number = formatPhoneNumber(number);
        }

        // The Context must implement View.OnClickListener, or this cast fails.
        itemsView.iconView.setOnClickListener((View.OnClickListener) mContext);
        // Without a name the number goes on the first line and the label row is removed; with a
        // name the label row shows, for example, "Mobile" plus the formatted number.
        if (TextUtils.isEmpty(name)) {
            itemsView.nameView.setText(number);
            itemsView.labelView.setVisibility(View.GONE);
        } else {
            if (TextUtils.isEmpty(number)) {
                SpbLog.e(TAG, "Error,it should not exist");
            }

            if (!TextUtils.isEmpty(display)) {
                itemsView.labelView.setVisibility(View.VISIBLE);
                itemsView.labelView.setText(display + " " + number);
            } else {
                itemsView.labelView.setVisibility(View.INVISIBLE);
                itemsView.labelView.setText(null);
            }
            itemsView.nameView.setText(name);
        }
        // The slot number shown to the user is the key, so list position 0 shows "2".
        itemsView.countView.setText(String.valueOf(position + OFFSET));

        // Registers for pre-draw only on the first bind after construction or after
        // setEnablePreDrawListener(false), so the update thread is scheduled once per
        // registration.
        if (mPreDrawListener == null) {
            mFirst = true;
            mPreDrawListener = this;
            view.getViewTreeObserver().addOnPreDrawListener(this);
        }
    }

    @Override
    public int getCount() {

        return mListData.size();
    }

    @Override
    public Object getItem(int position) {
        return mListData.get(position);
    }

    /**
     * Runs on the action thread. apply() writes the preferences in the background; the row becomes
     * an empty map with type -1, and REDRAW is posted because notifyDataSetChanged must run on
     * mHandler's thread.
     */
    private void deleteSpeedDialItem(int key) {
        SpbLog.i(TAG, "Delete SpeedDial");
        mSpdEditor.putString(NUMBER_KEY + key, "");
        mSpdEditor.putString(NAME_KEY + key, "");
        mSpdEditor.putString(LABEL_KEY + key, "");
        mSpdEditor.apply();

        Map<String, Object> map = new HashMap<String, Object>();
        map.put(LABEL_KEY, "");
        map.put(NUMBER_KEY, "");
        map.put(NAME_KEY, "");
        map.put(TYPE_KEY, String.valueOf(DEFAULT_NUMBER_TYPE));

        // Converts the key back to a list index, for example key 5 to index 3.
        mListData.set(key - OFFSET, map);

        mHandler.sendEmptyMessage(REDRAW);
    }

    /**
     * Runs on the action thread. Missing values become "" and a missing type becomes "-1" in the
     * preferences, while the map passed in is stored as the row unchanged.
     */
    private void addSpeedDialItem(int key, Map<String, Object> map) {
        SpbLog.i(TAG, "addSpeedDialItem");
        String label = (map.get(LABEL_KEY) == null) ? "" : map.get(
                LABEL_KEY).toString();
        String number = (map.get(NUMBER_KEY) == null) ? "" : map.get(
                NUMBER_KEY).toString();
        String name = (map.get(NAME_KEY) == null) ? "" : map.get(NAME_KEY)
                .toString();
        String type = (map.get(TYPE_KEY) == null) ? String
                .valueOf(DEFAULT_NUMBER_TYPE) : map.get(TYPE_KEY)
                .toString();

        mSpdEditor.putString(NUMBER_KEY + key, number);
        mSpdEditor.putString(NAME_KEY + key, name);
        mSpdEditor.putString(LABEL_KEY + key, label);
        mSpdEditor.putString(TYPE_KEY + key, type);
        SpbLog.i(TAG, "The position is " + key + " name is "
                + name + " number is " + number);
        mSpdEditor.apply();

        mListData.set(key - OFFSET, map);

        mHandler.sendEmptyMessage(REDRAW);

    }

    /**
     * The first pre-draw after registration schedules START_THREAD 500 ms later, after the visible
     * rows have bound and queued their lookups. Returning true lets drawing go ahead.
     */
    @Override
    public boolean onPreDraw() {
        if (mFirst) {
            SpbLog.i(TAG, "onPreDraw");
            synchronized (mRequests) {
                mHandler.sendEmptyMessageDelayed(START_THREAD, 500);
            }
            mFirst = false;
        }
        return true;
    }

    /**
     * Runs on the update thread. A lookup happens only when there is no entry or the entry is
     * EMPTY. A failed or empty query still caches a new entry with null name and type 0, so a slot
     * that had a name gets an update that clears it.
     */
    private void queryContactInfo(SpeedDialInfoQuery ciq) {
        // First check if there was a prior request for the same number
        // that was already satisfied
        ContactInfo info = mContactInfo.get(ciq.number);
        if (info == null || info == ContactInfo.EMPTY) {
            info = new ContactInfo();
            Cursor phonesCursor = null;
            try {
                phonesCursor = mContext.getContentResolver().query(
                        Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                                Uri.encode(ciq.number)),
                        PHONES_PROJECTION, null, null, null);
            } catch (Exception e) {
                SpbLog.e(TAG, "failed to get phone number " + e);
            }

            if (phonesCursor != null) {
                if (phonesCursor.moveToFirst()) {
                    info.name = phonesCursor.getString(NAME_COLUMN_INDEX);
                    info.type = phonesCursor
                            .getInt(PHONE_TYPE_COLUMN_INDEX);
                    info.label = phonesCursor.getString(LABEL_COLUMN_INDEX);
                    info.number = phonesCursor
                            .getString(MATCHED_NUMBER_COLUMN_INDEX);
                    info.formattedNumber = null;
                }
                phonesCursor.close();
            }
            // Replaces EMPTY with a real entry, so later binds compare against it instead of
            // treating the lookup as pending.
            mContactInfo.put(ciq.number, info);
        }
        if (info != null) {
            if (info.label == null) {
                info.label = "";
            }
            updateSpeedDial(ciq, info);
        }
    }

    /**
     * Posts UPDATE_CONTACT only when the looked-up name, label or type differs from the row. The
     * matched number from the lookup is preferred, and the stored number is used when the lookup
     * found none.
     */
    private void updateSpeedDial(SpeedDialInfoQuery ciq, ContactInfo ci) {

        if (!TextUtils.equals(ciq.name, ci.name)
                || !TextUtils.equals(ciq.numberLabel, ci.label)
                || ciq.numberType != ci.type) {
            Bundle bundle = new Bundle();
            if (TextUtils.isEmpty(ci.number)) {
                bundle.putString(NUMBER_KEY, ciq.number);
            } else {
                bundle.putString(NUMBER_KEY, ci.number);
            }
            SpbLog.i(TAG, "updateSpeedDial the Position is  " + ciq.position
                    + " and the type is " + ci.type);
            Message msg = new Message();
            bundle.putString(LABEL_KEY, ci.label);
            bundle.putString(NAME_KEY, ci.name);
            // The queued list position is turned back into a slot key, because the action thread
            // checks the key range 2 to 9.
            bundle.putInt(POSITION_KEY, ciq.position + OFFSET);
            bundle.putInt(TYPE_KEY, ci.type);
            msg.setData(bundle);
            msg.what = UPDATE_CONTACT;
            if (mActionHandler != null) {
                mActionHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Stops any earlier update thread before starting a new one, so a rescheduled start does not
     * leave the old thread running with its reference lost.
     */
    public void startRequestProcessing() {
        stopRequestProcessing();
        mSpeedDialQueryThread = new SpeedDialUpdateThread();
        /** Start the background thread */
        mSpeedDialQueryThread.setPriority(Thread.MIN_PRIORITY);
        mSpeedDialQueryThread.start();
    }

    /**
     * Stops the background thread that processes updates of SpeedDial numbers.
     */
    public void stopRequestProcessing() {
        // tryStop ends the loop at its next check, and interrupt cuts short its wait(1000).
        if (mSpeedDialQueryThread != null) {
            mSpeedDialQueryThread.tryStop();
            mSpeedDialQueryThread.interrupt();
            try {
                /**
                 * Waiting a little bit for the query thread to terminate.
                 */
                mSpeedDialQueryThread.join(500);
            } catch (InterruptedException e) {
                // The finally block still runs after this return, so the reference is cleared even
                // when the join is interrupted.
                return;
            } finally {
                if (mSpeedDialQueryThread.isAlive()) {
                    // It's still alive, try interrupt again.
                    SpbLog.w(TAG, "Try interrupt again");
                    mSpeedDialQueryThread.interrupt();
                }
                mSpeedDialQueryThread = null;
            }
        }
    }

    /** Public helper functions */
    public void clearCache() {
        // After clearing, the next bind of each filled slot queues a new lookup.
        mContactInfo.clear();
    }

    /**
     * Enqueues a speed dial info query and wakes up the update thread.
     *
     * @param number
     *            the number
     * @param position
     *            the position
     * @param name
     *            the name
     * @param numberType
     *            the number type
     * @param numberLabel
     *            the number label
     */
    private void enqueueRequest(String number, int position, String name, int numberType, String numberLabel) {
        SpeedDialInfoQuery ciq = new SpeedDialInfoQuery();
        ciq.number = number;
        ciq.name = name;
        ciq.numberType = numberType;
        ciq.numberLabel = numberLabel;
        ciq.position = position;
        // notifyAll wakes an update thread that is waiting on the empty queue.
        synchronized (mRequests) {
            mRequests.add(ciq);
            mRequests.notifyAll();
        }
    }

    /**
     * Only slots with a stored number are enabled; empty slots cannot be selected.
     */
    @Override
    public boolean isEnabled(int position) {
        boolean ret = false;
        Map map = (Map) getItem(position);

        if (map != null) {
            String number = map.get(NUMBER_KEY).toString();
            if (!TextUtils.isEmpty(number)) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * position is passed on as the slot key, since addSpeedDialItem subtracts OFFSET from it, so
     * callers pass 2 to 9, not a list index.
     */
    public void addSpeedDialFromContactPicker(String dataId, int position) {
        Message msg = new Message();
        msg.what = QUERY_CONTACT;
        Bundle bundle = new Bundle();
        bundle.putInt(POSITION_KEY, position);
        bundle.putString(DATA_ID_KEY, dataId);
        msg.setData(bundle);
        if (mActionHandler != null) {
            mActionHandler.sendMessage(msg);
        }
    }

    /**
     * Runs on the action thread in two steps: the Data row with this id gives name and number,
     * then a PhoneLookup on that number gives the contact name, type, label and matched number. If
     * that lookup finds nothing, the picked name and number are kept with type -1 and an empty
     * label. A missing Data row changes nothing.
     */
    private void addContact(String dataId, int key) {
        // add selected one to SpeedDial
        int type = DEFAULT_NUMBER_TYPE;
        String label = "";
        String name;
        String number;
        if (dataId != null) {

            Cursor phonesCursor = query(dataId);
            if (phonesCursor != null && phonesCursor.moveToFirst()) {
                name = phonesCursor.getString(phonesCursor.getColumnIndex(Phone.DISPLAY_NAME));
                number = phonesCursor.getString(phonesCursor.getColumnIndex(Phone.NUMBER));
                phonesCursor.close();

                phonesCursor = null;
                try {
                    phonesCursor = mContext.getContentResolver().query(
                            Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri
                                    .encode(number)), PHONES_PROJECTION, null, null, null);
                } catch (Exception e) {
                    SpbLog.e(TAG, "failed to get phone number " + e);
                }

                if (phonesCursor != null) {
                    if (phonesCursor.moveToFirst()) {
                        type = phonesCursor.getInt(PHONE_TYPE_COLUMN_INDEX);
                        label = phonesCursor.getString(LABEL_COLUMN_INDEX);
                        name = phonesCursor.getString(NAME_COLUMN_INDEX);
                        number = phonesCursor
                                .getString(MATCHED_NUMBER_COLUMN_INDEX);
                    }
                    phonesCursor.close();
                }

                Map<String, Object> dataMap = new HashMap<String, Object>();
                dataMap.put(NAME_KEY, name);
                dataMap.put(NUMBER_KEY, number);
                dataMap.put(LABEL_KEY, label);
                dataMap.put(TYPE_KEY, String.valueOf(type));

                addSpeedDialItem(key, dataMap);
            } else if (phonesCursor != null) {
                phonesCursor.close();
            }

        }

    }

    /**
     * Selects the single Data row whose _ID equals dataId; the caller must close the returned
     * cursor.
     */
    private Cursor query(String dataId) {
        String mName = Data._ID + "=?";
        String[] DATA_PROJECTION = new String[] {
            Data._ID,
            Phone.DISPLAY_NAME,
            Phone.NUMBER
        };
        Cursor cursor = mContext.getContentResolver().query(
                Data.CONTENT_URI, DATA_PROJECTION,
                mName, new String[] { dataId }, null);

        return cursor;
    }

    /**
     * The format type is read from the default locale on the first call only, so later locale
     * changes do not affect it. Empty or null input returns "".
     */
    private String formatPhoneNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return "";
        }
        SpannableStringBuilder sBuilder = new SpannableStringBuilder();

        // getFormatTypeForLocale: returns the format type corresponding to the specified locale.
        if (mFormattingType == FORMATTING_TYPE_INVALID) {
            mFormattingType = PhoneNumberUtils.getFormatTypeForLocale(Locale.getDefault());
        }
        sBuilder.clear();
        sBuilder.append(phoneNumber);
        // formatNumber: Formats a phone number in-place.
        PhoneNumberUtils.formatNumber(sBuilder, mFormattingType);
        return sBuilder.toString();
    }

    /**
     * Written from the activity; the update thread reads it in its loop condition.
     */
    public synchronized void setBackActivityFlag(boolean isBackground) {
        mActivityIsBackground = isBackground;
        SpbLog.i(TAG, "setBackActivityFlag is " + isBackground);
    }

    /**
     * A null argument is ignored and keeps any earlier editor; one editor is reused for all slot
     * writes.
     */
    public void setPreference(SharedPreferences pres) {
        if (pres != null) {
            mSpdPrefs = pres;
            mSpdEditor = mSpdPrefs.edit();
        }

    }

    /**
     * Only false does anything: it clears the marker so the next bind registers again and
     * schedules another update thread start.
     */
    public void setEnablePreDrawListener(boolean flag) {
        if (!flag) {
            mPreDrawListener = null;
        }
    }

    /**
     * Accepts slot keys, not list positions; key 9 returns index 7, and any key outside 2 to 9
     * returns null.
     */
    public Map<String, Object> getItemAt(int key) {
        Map<String, Object> map = null;
        if (key >= INDEX_START && key <= INDEX_END) {
            map = mListData.get(key - OFFSET);
        }
        return map;
    }

    /**
     * Values of a row at bind time, kept so the update thread can compare them with the lookup
     * result.
     */
    private static final class SpeedDialInfoQuery {
        private String number;

        private String name;

        private String numberLabel;

        private int numberType;

        private int position;
    }

    private static final class SpeedDialListItemViews {
        private TextView nameView;

        private TextView labelView;

        private TextView countView;

        private ImageButton iconView;
    }

    /**
     * EMPTY is compared by reference as the pending marker; the code replaces it with a new entry
     * rather than filling it.
     */
    private static final class ContactInfo {
        private String name;

        private String label;

        private int type;

        private String number;

        private String formattedNumber;

        public static ContactInfo EMPTY = new ContactInfo();
    }

    private class SpeedDialUpdateThread extends Thread {
        private volatile boolean mDone = false;

        /**
         * Instantiates a new speed dial update thread.
         */
        public SpeedDialUpdateThread() {
        }

        public void tryStop() {
            this.mDone = true;
        }

        /**
         * Each pass takes at most one request under the lock and runs the provider query outside
         * it, so enqueueRequest is not blocked during a lookup. The one-second wait lets the loop
         * recheck mDone and the background flag.
         */
        @Override
        public void run() {
            SpbLog.d(TAG, "SpeedDialUpdateThread(" + this + ") begin");

            while (!mDone && !mActivityIsBackground) {
                SpeedDialInfoQuery ciq = null;
                synchronized (mRequests) {
                    if (!mRequests.isEmpty()) {
                        SpbLog
                                .i(TAG, "mActivityIsBackground: "
                                        + mActivityIsBackground);
                        SpbLog
                                .i(TAG,
                                        "(" + this + ") mRequests count: "
                                                + mRequests.size()
                                                + " mContactInfo count: "
                                                + mContactInfo.size());
                        ciq = mRequests.removeFirst();
                    } else {
                        try {
                            mRequests.wait(1000);
                        } catch (InterruptedException ie) {
                            // Ignore and continue processing requests.
                            SpbLog.i(TAG, " The thread has been interrupted "
                                    + ie);
                        }
                    }
                }
                if (ciq != null) {
                    queryContactInfo(ciq);
                }
            }

            SpbLog.d(TAG, "SpeedDialUpdateThread(" + this + ") end");
        }
    }

    /**
     * A single looper runs every slot change in order, so adds, deletes and updates never overlap.
     * mActionHandler is assigned on this thread after Looper.prepare, so it is bound to this
     * looper.
     */
    private class SpeedDialActionThread extends Thread {
        @Override
        public void run() {
            SpbLog.i(TAG, "thread run");
            Looper.prepare();
            mActionHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case QUERY_CONTACT: {
                            Bundle bundle = msg.getData();
                            int pos = bundle.getInt(POSITION_KEY);
                            String dataId = bundle.getString(DATA_ID_KEY);
                            addContact(dataId, pos);
                        }
                        break;
                        case DELETE_CONTACT: {
                            int key = msg.getData().getInt(
                                    POSITION_KEY);
                            // Keys outside 2 to 9 are ignored, so no list index out of range is
                            // reached.
                            if (key >= INDEX_START && key <= INDEX_END) {
                                deleteSpeedDialItem(key);
                            }
                            break;
                        }

                        case UPDATE_CONTACT: {
                            Bundle updateBundle = msg.getData();
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put(LABEL_KEY,
                                    updateBundle.get(LABEL_KEY));
                            map.put(NUMBER_KEY,
                                    updateBundle.get(NUMBER_KEY));
                            map.put(NAME_KEY,
                                    updateBundle.get(NAME_KEY));
                            map.put(TYPE_KEY,
                                    updateBundle.get(TYPE_KEY));

                            int updateKey = updateBundle.getInt(POSITION_KEY);
                            if (updateKey >= INDEX_START && updateKey <= INDEX_END) {
                                addSpeedDialItem(updateKey, map);
                            }
                            break;
                        }

                        // Quitting ends Looper.loop in run, and clearing the handler makes later
                        // send calls skip their messages.
                        case ACTION_FINISH: {
                            Looper.myLooper().quit();
                            mActionHandler = null;
                            break;
                        }

                        default:
                            break;

                    }
                }
            };
            Looper.loop();
            SpbLog.i(TAG, "loop exit");
        }
    }

    /**
     * Passes the slot key to the action thread, which drops keys outside 2 to 9.
     */
    public void deleteSpeedDialItemFromActivity(int key) {
        Message msg = new Message();

        Bundle bundle = new Bundle();
        bundle.putInt(POSITION_KEY, key);
        msg.what = DELETE_CONTACT;
        msg.setData(bundle);

        if (mActionHandler != null) {
            mActionHandler.sendMessage(msg);
        }
    }

    /**
     * Asks the action looper to quit and waits up to 500 ms for the thread to end; nothing happens
     * if the handler was never set or is already cleared.
     */
    public void stopActionThread() {
        if (mActionHandler != null) {
            mActionHandler.sendEmptyMessage(ACTION_FINISH);
            try {
                mActionThread.join(500);
            } catch (InterruptedException e) {
                SpbLog.i(TAG, "the thread has been interrupted");
            }
        }
    }
}
