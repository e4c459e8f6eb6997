/*
 * Lets the user choose, for one contact, which phone number, email address and IM address is
 * marked as the default. onCreate starts an asynchronous query of the contact's data rows.
 * QueryHandler passes the cursor to setAdapter, which turns the rows into DataItem objects. The
 * adapter then wraps them in ListItem rows, sorted by kind, with a header row before each kind.
 * Tapping a row checks its radio button, unchecks the others in the same section and records the
 * chosen data ids in mSetPrimaryList. The OK button writes IS_SUPER_PRIMARY = 1 for those ids in a
 * background batch and closes the screen; Discard closes it without writing.
 */
package com.sonyericsson.android.socialphonebook;

import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrimarySettingActivity extends ListActivity implements View.OnClickListener {
    // Column indexes in DATA_PROJECTION
    private static final int INDEX_ID = 0;

    private static final int INDEX_MIMETYPE = 1;

    private static final int INDEX_IS_SUPER_PRIMARY = 2;

    private static final int INDEX_PRIMARYDATA = 3;

    private static final int INDEX_TYPE = 4;

    private static final int INDEX_LABEL = 5;

    private static final int INDEX_IM_PROTO = 6;

    private static final int INDEX_CUSTOM = 7;

    /**
     * Table Data columns.
     */
    private static final String[] DATA_PROJECTION = new String[] {
            ContactsContract.Data._ID, // 0
            ContactsContract.Data.MIMETYPE, // 1
            ContactsContract.Data.IS_SUPER_PRIMARY, // 2
            ContactsContract.Data.DATA1, // 3
            ContactsContract.Data.DATA2, // 4
            ContactsContract.Data.DATA3, // 5
            ContactsContract.CommonDataKinds.Im.PROTOCOL, // 6
            ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, // 7
    };

    private LayoutInflater mLayoutInflater;

    private List<DataItem> mDataItems;

    /**
     * Data row ids the user has picked as defaults in this session; filled and pruned by
     * changePrimarySettingOnUI and read by changePrimarySettingOnDB.
     */
    private ArrayList<Long> mSetPrimaryList;

    private PrimarySettingListAdapter mAdapter;

    private Uri mContactUri;

    /**
     * Snapshot of one contact data row, copied from the cursor so the cursor can be closed right
     * after reading.
     */
    private static final class DataItem {

        private String mMime;

        private String mPrimaryData;

        /**
         * Type and protocol stay -1 unless the row's MIME type supplies them; mIsSuperPrimary is
         * later checked against 0 to decide the initial radio state.
         */
        private long mId = -1;

        private long mIsSuperPrimary = 0;

        private int mType = -1;

        private String mLabel;

        private String mCustom;

        private int mProtocol = -1;

        public DataItem(Cursor cursor) {
            mMime = cursor.getString(INDEX_MIMETYPE);
            mPrimaryData = cursor.getString(INDEX_PRIMARYDATA);
            mId = cursor.getLong(INDEX_ID);
            mIsSuperPrimary = cursor.getLong(INDEX_IS_SUPER_PRIMARY);

            // Type and label are read only for phone and email rows; the type column is text, so
            // it is parsed, and an empty value leaves mType at -1.
            if (Phone.CONTENT_ITEM_TYPE.equals(mMime)
                    || Email.CONTENT_ITEM_TYPE.equals(mMime)) {
                String type = cursor.getString(INDEX_TYPE);
                if (!TextUtils.isEmpty(type)) {
                    mType = Integer.parseInt(type);
                }
                mLabel = cursor.getString(INDEX_LABEL);
            }

            // For IM rows only the protocol and custom protocol are kept; a non-numeric protocol
            // string would make parseInt throw.
            if (Im.CONTENT_ITEM_TYPE.equals(mMime)) {
                mCustom = cursor.getString(INDEX_CUSTOM);
                String protocol = cursor.getString(INDEX_IM_PROTO);
                if (!TextUtils.isEmpty(protocol)) {
                    mProtocol = Integer.parseInt(protocol);
                }
            }
        }

        public String getMimeType() {

            return mMime;
        }

        public String getPrimaryData() {
            return mPrimaryData;
        }

        public long getId() {
            return mId;
        }

        public long getIsSuperPrimary() {
            return mIsSuperPrimary;
        }

        public int getType() {
            return mType;
        }

        public String getLabel() {
            return mLabel;
        }

        public String getCustom() {
            return mCustom;
        }

        public int getProtocol() {
            return mProtocol;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The intent data is expected to be a single contact URI; its data sub-directory is
        // queried below.
        mContactUri = intent.getData();
        AsyncQueryHandler queryHandler;

        mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(R.layout.primary_setting);

        Button doneButton = (Button) findViewById(R.id.btn_ok);
        doneButton.setOnClickListener(this);
        Button discardButton = (Button) findViewById(R.id.btn_discard);
        discardButton.setOnClickListener(this);

        mSetPrimaryList = new ArrayList<Long>();

        /* Skip the query if mContactUri has not been correctly set */
        if (mContactUri == null || Contacts.CONTENT_URI.equals(mContactUri)) {
            return;
        }

        Uri metodsUri = Uri.withAppendedPath(mContactUri, Contacts.Data.CONTENT_DIRECTORY);
        queryHandler = new QueryHandler(getContentResolver());
        // Token and cookie are unused; the result arrives on the main thread in
        // QueryHandler.onQueryComplete.
        queryHandler.startQuery(0, null, metodsUri, DATA_PROJECTION, null, null, null);

    }

    private final class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {
            setAdapter(c);
        }
    }

    /**
     * Builds the list from the query cursor: rows become DataItem objects, and the adapter sorts
     * and groups them. The old adapter is detached before the new one is set.
     */
    public void setAdapter(Cursor data) {
        mDataItems = getDataItems(data);
        setListAdapter(null);
        mAdapter = new PrimarySettingListAdapter(this, mDataItems, mLayoutInflater);
        setListAdapter(mAdapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * True for null or a zero-length string.
     */
    private boolean isEmpty(String aString) {
        return ((aString == null) || (aString.contentEquals("")));
    }

    /**
     * Keeps a row only if it is not a structured name and has a non-empty DATA1 value; other
     * unsupported kinds are filtered out later by the adapter.
     */
    private void addDataItemToList(List<DataItem> dataItems, DataItem item) {
        if (item != null) {
            String mime = item.getMimeType();
            if (!StructuredName.CONTENT_ITEM_TYPE.equals(mime)
                    && !isEmpty(item.getPrimaryData())) {
                dataItems.add(item);
            }
        }
    }

    /**
     * Reads every row of the cursor in order and closes it in the finally block. A null or empty
     * cursor returns an empty list, which yields an empty adapter.
     */
    private List<DataItem> getDataItems(Cursor cursor) {
        List<DataItem> dataItems = new ArrayList<DataItem>();
        if (cursor == null || cursor.getCount() <= 0) {
            return dataItems;
        }

        try {
            cursor.moveToFirst();
            do {
                DataItem item = new DataItem(cursor);
                addDataItemToList(dataItems, item);
            } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }
        return dataItems;
    }

    /**
     * Handles a tap on the row at position, which is an index into the adapter's list including
     * header rows. Header or unknown rows do nothing. Otherwise the tapped row is checked and
     * added to mSetPrimaryList once. The scan then walks up and down from it until it meets a
     * header. Each same-type row on the way is unchecked and its id removed from the list, so at
     * most one id per section stays recorded.
     */
    public void changePrimarySettingOnUI(View view, int position) {
        ArrayList<ListItem> listItems = mAdapter.getListItems();
        DataItem dataItem = listItems.get(position).mItem;
        int itemType = listItems.get(position).mItemType;
        if (itemType == ListItem.TYPE_UNKNOWN || itemType == ListItem.TYPE_HEADER) {
            // Do nothing
          } else {
              // Setting selected item
              RadioButton primaryIndicator = (RadioButton)view.
                    findViewById(R.id.listitem_primary_indicator);
            // The id is added only when the row was not already shown as primary, so tapping the
            // current default again does not add it twice.
            if (listItems.get(position).mShowPrimary == false) {
                listItems.get(position).mShowPrimary = true;
                mSetPrimaryList.add(dataItem.getId());
                primaryIndicator.setChecked(true);
            }

            // Headers bound each section, so stopping at one keeps the scan inside the tapped
            // row's group.
            for (int i = position - 1; i >= 0; i--) {
                // Reset item's primary setting upside
                DataItem itemUpside = listItems.get(i).mItem;
                int itemtypeUpside = listItems.get(i).mItemType;

                if (itemtypeUpside == ListItem.TYPE_UNKNOWN
                        || itemtypeUpside == ListItem.TYPE_HEADER) {
                    break;
                }
                if (itemtypeUpside == itemType) {
                    if (listItems.get(i).mShowPrimary == true) {

                        listItems.get(i).mShowPrimary = false;
                        //Checks that the item is visible on the screen
                        if (getListView().getChildAt(i - getListView()
                        .getFirstVisiblePosition()) != null) {
                            RadioButton primaryIndicatorReset = (RadioButton) getListView()
                            .getChildAt(i - getListView().getFirstVisiblePosition())
                            .findViewById(R.id.listitem_primary_indicator);
                        if (primaryIndicatorReset != null) {
                            primaryIndicatorReset.setChecked(false);
                          }
                        }
                    }
                    // Removes by value, since the long id is boxed to a Long; if the id is not in
                    // the list nothing changes.
                    mSetPrimaryList.remove(itemUpside.getId());
                }
            }

            for (int i = position + 1; i < listItems.size(); i++) {
                // Reset item's primary setting downside
                DataItem itemDownside = listItems.get(i).mItem;
                int itemtypeDownside = listItems.get(i).mItemType;

                if (itemtypeDownside == ListItem.TYPE_UNKNOWN
                        || itemtypeDownside == ListItem.TYPE_HEADER) {
                    break;
                }
                if (itemtypeDownside == itemType) {
                    if (listItems.get(i).mShowPrimary == true) {

                        listItems.get(i).mShowPrimary = false;
                        //Checks that the item is visible on the screen
                        if (getListView().getChildAt(i - getListView()
                        .getFirstVisiblePosition()) != null) {
                            RadioButton primaryIndicatorReset = (RadioButton) getListView()
                            .getChildAt(i - getListView().getFirstVisiblePosition())
                            .findViewById(R.id.listitem_primary_indicator);
                        if (primaryIndicatorReset != null) {
                            primaryIndicatorReset.setChecked(false);
                          }
                        }
                     }
                    mSetPrimaryList.remove(itemDownside.getId());
                }
            }
        }
    }

    /**
     * Builds one update per recorded id that sets IS_SUPER_PRIMARY to 1 and applies them as a
     * single batch to the contacts provider off the main thread. An empty list gives an empty
     * batch. On failure the exception is printed and nothing else happens.
     */
    public void changePrimarySettingOnDB() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ArrayList <ContentProviderOperation> ops =
                    new ArrayList <ContentProviderOperation>();
                Uri updateUri;

                for (int i = 0; i < mSetPrimaryList.size(); i++) {
                    updateUri = Uri.withAppendedPath(Data.CONTENT_URI,
                            Long.toString(mSetPrimaryList.get(i)));
                  Builder builder = ContentProviderOperation.newUpdate(updateUri);
                  builder.withValue(Data.IS_SUPER_PRIMARY, 1);
                  ops.add(builder.build());
                }

                try {
                    getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
                // The write is started before finish(), and the background task keeps running
                // after the activity closes.
                changePrimarySettingOnDB();
                finish();
                break;
            case R.id.btn_discard:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected final void onListItemClick(ListView aList, View aView, int aPosition, long aId) {
        changePrimarySettingOnUI(aView, aPosition);
    }

    /**
     * One row of the list: either a data row whose kind comes from its MIME type, or a header row
     * with no data. Ordering and equality use only the kind, so sorting groups rows by kind:
     * phone, then email, then IM.
     */
    private final static class ListItem implements Comparable<ListItem> {
        public static final int TYPE_PHONENUMBER = 0;

        public static final int TYPE_EMAIL = 1;

        public static final int TYPE_IM = 2;

        public static final int TYPE_HEADER = 3;

        public static final int TYPE_UNKNOWN = 4;

        private final DataItem mItem;

        private int mItemType = TYPE_UNKNOWN;

        /**
         * Every data row starts checked. clearSingleLineFlag unchecks rows that share their
         * section with others, unless they are already super-primary in the database.
         */
        private boolean mShowPrimary;

        private boolean mIsSingleLine;

        public ListItem(DataItem item, int itemType) {
            mItem = item;
            mItemType = itemType;
        }

        public ListItem(DataItem item) {
            mItem = item;
            if (item != null) {
                String mime = item.getMimeType();
                if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                    mItemType = TYPE_PHONENUMBER;
                } else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
                    mItemType = TYPE_EMAIL;
                } else if (Im.CONTENT_ITEM_TYPE.equals(mime)) {
                    mItemType = TYPE_IM;
                } else {
                    mItemType = TYPE_UNKNOWN;
                }
            } else {
                mItemType = TYPE_UNKNOWN;
            }
            mIsSingleLine = true;
            mShowPrimary = true;
        }

        public int compareTo(ListItem another) {
            // Kinds are small constants from 0 to 4, so the difference cannot overflow.
            // Collections.sort is stable, so rows of one kind keep the cursor order.
            return mItemType - another.mItemType;
        }

        @Override
        public boolean equals(Object another) {
            return (another instanceof ListItem)
                    && (mItemType == ((ListItem)another).mItemType);
        }

        @Override
        public int hashCode() {
            throw new UnsupportedOperationException();
        }

        /**
         * Runs at most once per row, because the flag is cleared on the first call. A row in a
         * multi-row section stays checked only if its data is already super-primary.
         */
        public void clearSingleLineFlag() {
            if (mIsSingleLine == true) {
                mIsSingleLine = false;
                if (mItem == null || mItem.getIsSuperPrimary() == 0) {
                    mShowPrimary = false;
                }
            }
        }
    }

    private final class PrimarySettingListAdapter extends BaseAdapter {
        private ArrayList<ListItem> mListItems;

        private Context mContext;

        private LayoutInflater mLayoutInflater;

        /**
         * The order matters: storeDataItems drops unknown kinds, sorting groups the rest, and only
         * then can insertLabelToListItems put a header before each group.
         */
        public PrimarySettingListAdapter(Context context, List<DataItem> dataItems,
                LayoutInflater layoutInflater) {

            mContext = context;
            mLayoutInflater = layoutInflater;

            mListItems = storeDataItems(dataItems);

            Collections.sort(mListItems);
            insertLabelToListItems();
        }

        private ArrayList<ListItem> storeDataItems(List<DataItem> dataItems) {
            if (mListItems == null) {
                mListItems = new ArrayList<ListItem>();
            } else {
                mListItems.clear();
            }

            for (DataItem item : dataItems) {
                ListItem listItem = new ListItem(item);
                if (listItem.mItemType != ListItem.TYPE_UNKNOWN) {
                    mListItems.add(listItem);
                }
            }

            return mListItems;
        }

        /**
         * Inserts a header wherever the kind changes and clears the single-line flag on any row
         * that has a same-kind neighbour. Trace for sorted [P,P,E]: at i=0 a header is inserted,
         * giving [H,P,P,E], and i moves to 1; the next row is also P, so row 1 is cleared. At i=2
         * the kind repeats, so row 2 is cleared. At i=3, E differs, so a header is inserted and
         * the list becomes [H,P,P,H,E]. The lone E stays checked.
         */
        private void insertLabelToListItems() {
            int previousItemType = ListItem.TYPE_UNKNOWN;

            for (int i = 0; i < mListItems.size(); i++) {
                ListItem listItem = mListItems.get(i);
                if (listItem.mItemType != previousItemType) {
                    previousItemType = listItem.mItemType;
                    mListItems.add(i, new ListItem(null, ListItem.TYPE_HEADER));
                    // Skips past the inserted header so the same data row is examined again as
                    // index i and not treated as a new kind.
                    i++;
                }
                else {
                    mListItems.get(i).clearSingleLineFlag();
                }
                // For the first row of a group the else branch above is skipped, so this
                // look-ahead is what clears it when a same-kind row follows.
                if (i != mListItems.size() - 1) {
                    if (mListItems.get(i + 1).mItemType == mListItems.get(i).mItemType) {
                        mListItems.get(i).clearSingleLineFlag();
                    }
                }
            }
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows cannot be selected, so list clicks only reach data rows.
            if (mListItems.get(position).mItemType == ListItem.TYPE_HEADER) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        public int getCount() {
            return mListItems.size();
        }

        public Object getItem(int position) {
            return mListItems.get(position);
        }

        public long getItemId(int position) {
            // Positions are used as ids; they change whenever the list is rebuilt.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            DataItem dataItem = mListItems.get(position).mItem;
            int itemType = mListItems.get(position).mItemType;

            // A fresh view is inflated on every call; convertView is never reused, so each row's
            // state comes straight from its ListItem.
            if (itemType == ListItem.TYPE_UNKNOWN) {
                // do nothing
            } else if (itemType == ListItem.TYPE_HEADER) {
                convertView = mLayoutInflater.inflate(
                        R.layout.item_small_header, parent, false);
                TextView labelContent = (TextView) convertView
                        .findViewById(R.id.item_small_header_content);
                String labelString = null;
                // A header is always inserted directly before a data row, so position + 1 exists,
                // and that row's kind picks the section title.
                int nextItemType = mListItems.get(position + 1).mItemType;
                if (nextItemType == ListItem.TYPE_PHONENUMBER) {
                    labelString = getResources().getString(
                            R.string.spb_strings_primary_setting_default_number_title_txt);
                } else if (nextItemType == ListItem.TYPE_EMAIL) {
                    labelString = getResources().getString(
                            R.string.spb_strings_primary_setting_default_emailaddress_title_txt);
                } else if (nextItemType == ListItem.TYPE_IM) {
                    labelString = getResources().getString(
                            R.string.spb_strings_primary_setting_default_imaddress_title_txt);
                }
                labelContent.setText(labelString);
            } else {
                CharSequence titleString = null;
                CharSequence dataString = null;
                convertView = mLayoutInflater.inflate(R.layout.primary_setting_listitem, null);
                if (itemType == ListItem.TYPE_PHONENUMBER) {
                    titleString = Phone.getTypeLabel(mContext.getResources(),
                            dataItem.getType(), dataItem.getLabel());
                    dataString = dataItem.getPrimaryData();
                } else if (itemType == ListItem.TYPE_EMAIL) {
                    titleString = Email.getTypeLabel(mContext.getResources(),
                            dataItem.getType(), dataItem.getLabel());
                    dataString = dataItem.getPrimaryData();
                } else if (itemType == ListItem.TYPE_IM) {
                    titleString = Im.getProtocolLabel(mContext.getResources(),
                            dataItem.getProtocol(), dataItem.getCustom());
                    dataString = dataItem.getPrimaryData();
                }
                setText(convertView, R.id.listitem_title, titleString);
                setText(convertView, R.id.listitem_bodyfirst, dataString);
                RadioButton primaryIndicator = (RadioButton) convertView
                        .findViewById(R.id.listitem_primary_indicator);
                // The radio button shows the ListItem flag, which changePrimarySettingOnUI also
                // updates for rows that are off screen.
                if (mListItems.get(position).mShowPrimary == true) {
                    primaryIndicator.setChecked(true);
                } else {
                    primaryIndicator.setChecked(false);
                }
            }
            return convertView;

        }

        /**
         * Shows the text and makes the view visible, or hides the view with GONE when the text is
         * null. Returns the TextView, or null if the layout has no view with that id.
         */
        private TextView setText(View view, int resourseId, CharSequence string) {
            TextView result = (TextView)view.findViewById(resourseId);
            if (result != null) {
                if (string != null) {
                    result.setText(string);
                    result.setVisibility(View.VISIBLE);
                } else {
                    result.setVisibility(View.GONE);
                }
            }
            return result;
        }

        /**
         * Returns the adapter's own list, not a copy; changePrimarySettingOnUI changes the row
         * flags in place.
         */
        public ArrayList<ListItem> getListItems() {
            return mListItems;
        }

    }
}
