package com.sonyericsson.android.socialphonebook.widget;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.StatusUpdates;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.sonyericsson.android.socialphonebook.Configuration;
import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.cursor.IndexBuilder;
import com.sonyericsson.android.socialphonebook.cursor.IndexedCursor;
import com.sonyericsson.android.socialphonebook.cursor.Indexer;
import com.sonyericsson.android.socialphonebook.model.AdnContactsCollector;
import com.sonyericsson.android.socialphonebook.util.PhotoLoader;
import com.sonyericsson.android.socialphonebook.util.PhotoLoaderImpl;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

/**
 * Base class for adapters used in contacts lists backed by a cursor.
 */
public abstract class ContactsListAdapter extends CursorAdapter
        implements IndexedListAdapter, OnScrollListener, SectionIndexer {

    /**
     * Taken from the cursor's indexer on each data change; stays null while the cursor is not an
     * IndexedCursor.
     */
    private Indexer mIndexer;

    /**
     * Start position of each section, paired index for index with mAlphabet. Both are replaced
     * together under mAlphabetLock.
     */
    private int[] mSeparatorPos;

    private String[] mAlphabet;

    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

    private PhotoLoader mPhotoLoader = null;

    protected int mLayout;

    protected final LayoutInflater mInflater;

    protected final CharSequence mUnknownNameText;

    protected boolean mShowPresence;

    protected Context mContext = null;

    /**
     * Created on the thread that builds the adapter, so doOnContentChanged runs on that thread's
     * looper.
     */
    private Handler mHandler = new Handler();

    private DataSetObserver mIndexDataSetObserver;

    private Runnable mContentChangedCallback = new Runnable() {
        public void run() {
            SpbLog.d("ContactsListAdapter",
                    "mContentChangedCallback.run");
            doOnContentChanged();
        }
    };

    private final Object mAlphabetLock = new Object();

    /**
     * When false, content changes are only recorded in mIsUpdateMissed. Turning this back on does
     * not replay them.
     */
    private boolean mQueryCursorChanges = true;

    private boolean mIsUpdateMissed = false;

    /**
     * Init and populate contacts list
     *
     * @param aContext The current context.
     * @param aLayout Resource for creating contact views from.
     * @param aCursor The cursor.
     */
    public ContactsListAdapter(Context aContext,
            int aLayout, Cursor aCursor) {

        super(aContext, aCursor);

        mLayout = aLayout;
        mContext = aContext;
        mInflater = ((LayoutInflater)(aContext.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE)));
        mUnknownNameText = aContext.getText(
                R.string.spb_strings_contacts_list_no_name_txt);
        // Presence is shown unless the configuration disables it. The default passed here is
        // false, meaning not disabled.
        Configuration config = Configuration.getInstance(aContext);
        mShowPresence = !config.getDisableIntegratedAppPresence(false);

        final boolean enableAndroidScrollIndexBoxes = aContext.getResources().
                getBoolean(R.bool.enableFastScrollIndexBoxes);
        // The section data is only maintained when fast-scroll index boxes are enabled. Otherwise
        // getSections returns null and every section lookup returns 0.
        if (enableAndroidScrollIndexBoxes) {
            final IndexedListAdapter adapter = this;
            mIndexDataSetObserver = new DataSetObserver() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onChanged() {
                    if (adapter != null) {
                        // This is re-read on every change because a new cursor may carry a
                        // different indexer or none.
                        mIndexer = adapter.getIndexer();

                        //
                        // Get data to the android indexer if the cursor contains an index
                        //
                        if (mIndexer != null) {
                            // Both arrays are swapped under one lock so that readers never see
                            // positions from one index paired with texts from another. If there is
                            // no indexer, the previous arrays are kept.
                            synchronized (mAlphabetLock) {
                                mSeparatorPos = IndexBuilder.getInstance(aContext)
                                        .getAllSeparatorPositions();
                                mAlphabet = mIndexer.getAllSeparatorTexts();
                            }
                        }
                    }
                }

            };
            registerDataSetObserver(mIndexDataSetObserver);
        }
    }

    /**
     * Free up resources used by this class
     *
     * <p>Call this method to free resources used by this class when it will no longer be used
     */
    public void destroy() {
        // Pending content-change callbacks are dropped so doOnContentChanged cannot run after
        // destroy.
        mHandler.removeCallbacks(mContentChangedCallback);
        mHandler.removeCallbacksAndMessages(null);
        if (mIndexDataSetObserver != null) {
            unregisterDataSetObserver(mIndexDataSetObserver);
        }
        Cursor cusror = getCursor();
        if (cusror != null) {
            // CursorAdapter.changeCursor closes the old cursor, so the adapter releases the cursor
            // it holds.
            super.changeCursor(null);
        }
    }

    /**
     * Sets view resource for layout taht should be used when a new view is created
     * @param aLayout resource id to layout
     */
    public final void setViewResource(int aLayout) {
        mLayout = aLayout;
    }

    /**
     * Method for internal use f the adapter instance.
     *
     * @return false.
     */
    public final boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each row, which is how separator
        // rows stay unclickable.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEnabled(int aPosition) {
        // Separator rows carry negative ids and are therefore disabled.
        return getItemId(aPosition) >= 0;
    }

    /**
     * {@inheritDoc}
     */
    public final Indexer getIndexer() {
        Cursor cusror = getCursor();
        // Returns null unless the current cursor is an IndexedCursor. A null or plain cursor has
        // no index.
        return (cusror instanceof IndexedCursor
                ? ((IndexedCursor)cusror).getIndexer() : null);
    }

    public int getItemViewType(int aPosition) {
        // The id -10000 marks a separator row. Its view type keeps separator views from being
        // recycled as contact views.
        if (getItemId(aPosition) == IndexedCursor.SEPARATOR_ID) {
            return 1;
        } else {
            return 0;
        }
    }

    public int getViewTypeCount() {
        // Must match the two values returned by getItemViewType, 0 and 1.
        return 2;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final long cursorId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));

        // Any negative id gets the separator layout, and only non-negative ids reach
        // newContactView.
        if (cursorId >= 0) {
            return newContactView(context, cursor, parent);
        }
        else {
            final View view = mInflater.inflate(R.layout.contacts_list_alphabet_item,
                    parent, false);

            // The holder in the tag lets bindHeaderView skip findViewById on each bind.
            HeaderItemCache holder = new HeaderItemCache();
            holder.mNameView
                    = (TextView)view.findViewById(R.id.list_alphabet_item);
            view.setTag(holder);

            return view;
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final long cursorId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
        // Only the exact id -10000 is bound as a separator. Every other id goes to
        // bindContactView.
        if (cursorId == IndexedCursor.SEPARATOR_ID) {
            bindHeaderView(view, context, cursor);
        }
        else {
            bindContactView(view, context, cursor);
        }
    }

    /**
     * "Empty" implementation of {@link android.widget.AbsListView.OnScrollListener} interface.
     *
     */
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    /**
     * Re-implementation of the onScrollStateChanged method, in which image fetching is
     * stopped while the list is flinging.
     *
     * @param view - The view you are scrolling (parameter obsolete).
     * @param scrollState - FLING, TOUCH_SCROLL or IDLE into which the view is now
     * changed to.
     */
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        // Stored so that bindPhoto can skip fetching while the list is flinging.
        mScrollState = scrollState;

        if (mPhotoLoader != null) {
            if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
                // Pending fetches are dropped during a fling. The photos that were skipped are
                // requested again once the state leaves FLING.
                mPhotoLoader.clearImageFetching();
            } else {
                // This will process requests waiting in queue (might be a
                // different scroll change).
                mPhotoLoader.processMissingImageItems();
            }
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * Actual work is implemented in {@link #doOnContentChanged()}.
     */
    @Override
    public final void onContentChanged() {
        // Removing before posting collapses a burst of change notifications into a single
        // doOnContentChanged call.
        if (mQueryCursorChanges) {
            mHandler.removeCallbacks(mContentChangedCallback);
            mHandler.post(mContentChangedCallback);
            // A handled change clears any earlier missed flag.
            mIsUpdateMissed = false;
        } else {
            mIsUpdateMissed = true;
        }
    }

    /**
     * Returns true if an update would have been issued to the listview but querying cursor
     * changes was disabled.
     *
     * @return true if the last content change was skipped because mQueryCursorChanges was
     * false. Returns false if no content change has happened yet or if the last one was handled.
     */
    public boolean isUpdateMissed() {
        return mIsUpdateMissed;
    }

    /**
     * Does actual work needed to mimic the CursorAdapter behavior.
     */
    public abstract void doOnContentChanged();

    /**
     * Initializes the photo loader used for fetching contact images.
     *
     * @param aActivity the activity the photo loader is created for.
     */
    public final void initImageFetching(Activity aActivity) {
        // Only the first call creates a loader. Later calls, even with another activity, keep the
        // existing one.
        if (mPhotoLoader == null) {

            mPhotoLoader = new PhotoLoaderImpl(aActivity);
        }
    }

    public final void clearImageCache() {
        if (mPhotoLoader != null) {
            mPhotoLoader.clearImageCache();
        }
    }

    /**
     * Forces to refresh avatars instead of using the old cached.
     *
     */
    public final void setUpForceRefreshPhotos() {
        if (mPhotoLoader != null) {
            mPhotoLoader.setUpForceRefreshPhotos();
        }
    }
    public final void clearImageFetching() {
        if (mPhotoLoader != null) {
            mPhotoLoader.clearImageFetching();
        }
    }

    /**
     * Creates a new contact view, to be overridden by a subclass in order to specialize it.
     *
     * <p>The default implementation inflates the layout set for this adapter without
     * attaching it to the parent.
     *
     * @param context The current context.
     * @param cursor The cursor from which to get the data. The cursor is already moved to the
     * correct position.
     * @param parent The parent the new view will be attached to.
     * @return the newly created view.
     */
    protected View newContactView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(mLayout, parent, false);
    }

    /**
     * Binds the data from the cursor to the contact view.
     *
     * @param view The view to bind to
     * @param context The current context.
     * @param cursor The cursor from which to get the data. The cursor is already moved to the
     * correct position.
     */
    protected abstract void bindContactView(View view, Context context, Cursor cursor);

    /**
     * Binds the header view from the cursor and sets the header string.
     *
     * @param view The view to bind to.
     * @param context The current context.
     * @param cursor The cursor with the header string.
     */
    protected final void bindHeaderView(View view, Context context, Cursor cursor) {
        if (view.getTag() instanceof HeaderItemCache) {
            HeaderItemCache holder = (HeaderItemCache)view.getTag();
            // This does nothing if the recycled view's tag is not a separator holder.
            holder.mNameView.setText(cursor.getString(IndexedCursor.SEPARATOR_TEXT_COLUMN_INDEX));
        }
    }

    /**
     * Binds the phone type, such as building a string indicating the phone is a
     * "home" phone.
     *
     * @param aPhoneTypeView The view in which the phone type should appear.
     * @param aCursor The cursor from which to get the data. The cursor is already moved to the
     * correct position.
     * @param aTypeColumn Index of the phone type column.
     * @param aLabelColumn Index of the label column
     */
    protected final void bindPhoneTypeView(TextView aPhoneTypeView, Cursor aCursor,
            int aTypeColumn, int aLabelColumn) {
        // A null type hides the view. With a custom type, Phone.getTypeLabel shows the stored
        // label instead.
        if (aCursor.isNull(aTypeColumn)) {
            aPhoneTypeView.setVisibility(View.GONE);
        } else {
            final int phoneType = aCursor.getInt(aTypeColumn);
            final String phoneLabel = aCursor.getString(aLabelColumn);

            final CharSequence phoneTypeText =
                    Phone.getTypeLabel(mContext.getResources(), phoneType, phoneLabel);
            aPhoneTypeView.setText(phoneTypeText);
            aPhoneTypeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the postal type, such as building a string indicating the address is a
     * "home" address.
     *
     * @param aPostalTypeView The view in which the postal type should appear.
     * @param aCursor The cursor from which to get the data. The cursor is already moved to the
     * correct position.
     * @param aTypeColumn Index of the postal type column.
     * @param aLabelColumn Index of the label column
     */
    protected final void bindPostalTypeView(TextView aPostalTypeView, Cursor aCursor,
            int aTypeColumn, int aLabelColumn) {
        if (aCursor.isNull(aTypeColumn)) {
            aPostalTypeView.setVisibility(View.GONE);
        } else {
            final int postalType = aCursor.getInt(aTypeColumn);
            final String postalLabel = aCursor.getString(aLabelColumn);

            final CharSequence postalTypeText =
                    StructuredPostal.getTypeLabel(mContext.getResources(), postalType, postalLabel);
            aPostalTypeView.setText(postalTypeText);
            aPostalTypeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the email type, such as building a string indicating the email address is a
     * "home" email.
     *
     * @param aEmailTypeView The view in which the email type should appear.
     * @param aCursor The cursor from which to get the data. The cursor is already moved to the
     * correct position.
     * @param aTypeColumn Index of the email type column.
     * @param aLabelColumn Index of the label column
     */
    protected final void bindEmailTypeView(TextView aEmailTypeView, Cursor aCursor,
            int aTypeColumn, int aLabelColumn) {
        if (aCursor.isNull(aTypeColumn)) {
            aEmailTypeView.setVisibility(View.GONE);
        } else {
            final int emailType = aCursor.getInt(aTypeColumn);
            final String emailLabel = aCursor.getString(aLabelColumn);
            final CharSequence emailTypeText =
                    Email.getTypeLabel(mContext.getResources(), emailType, emailLabel);
            aEmailTypeView.setText(emailTypeText);
            aEmailTypeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the given presence row from the cursor and decides what to do with it.
     *
     * @param presenceView The ImageView that will show the presence icon.
     * @param cursor The cursor from which to get the data.  The cursor must already be moved to the
     * correct position.
     * @param presenceColumn - Index of the presence column.
     */
    protected final void bindPresence(ImageView presenceView, Cursor cursor, int presenceColumn) {
        // The icon is hidden when presence is disabled in configuration or the row has no presence
        // value.
        if (mShowPresence && !cursor.isNull(presenceColumn)) {
            int status = cursor.getInt(presenceColumn);
            presenceView.setImageResource(getPresenceIconResourceId(status));
            presenceView.setVisibility(View.VISIBLE);
        }
        else {
            presenceView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the resource Id of the status icon for the given presence value.
     *
     * @param status The given status
     */
    protected int getPresenceIconResourceId(int status) {
        switch (status) {
            case StatusUpdates.OFFLINE:
                return R.drawable.spb_gen_presence_offline_icn;

            case StatusUpdates.INVISIBLE:
                return R.drawable.spb_gen_presence_invisible_icn;

            case StatusUpdates.AWAY:
            case StatusUpdates.IDLE:
                return R.drawable.spb_gen_presence_away_icn;

            case StatusUpdates.DO_NOT_DISTURB:
                return R.drawable.spb_gen_presence_busy_icn;

            case StatusUpdates.AVAILABLE:
                return R.drawable.spb_gen_presence_online_icn;

            // Statuses not listed above fall back to the offline icon.
            default:
                return R.drawable.spb_gen_presence_offline_icn;
        }
    }

    /**
     * Fetches the given photo row from the cursor and decides what to do with it.
     *
     * @param photoView The ImageView that will contain the photo.
     * @param cursor The cursor from which to get the data.  The cursor must already be moved to the
     * correct position.
     * @param photoColumn - Index of the photo column.
     */
    protected final void bindPhoto(ImageView photoView, Cursor cursor, int photoColumn) {
        if (mPhotoLoader == null) {
            // Without a loader, no photo is shown and nothing is fetched. Call initImageFetching
            // or injectPhotoLoader first.
            photoView.setImageBitmap(null);

        } else {
            // -1 is the photo id passed to the loader when the photo column is null.
            long photoId = -1;

            if (!cursor.isNull(photoColumn)) {
                photoId = cursor.getLong(photoColumn);
            }

            boolean isPhotoCached = mPhotoLoader.getCachedPhoto(photoView, photoId);

            if (!isPhotoCached) {
                // Don't bother with fetching if the users want to scroll the list fast
                // then the final images will load automatically when user has stopped
                // the scrolling.
                if (mScrollState != OnScrollListener.SCROLL_STATE_FLING) {
                    mPhotoLoader.sendFetchImageMessage(photoView);
                }
            }
        }
    }

    /**
     * Fetches the given photo row from the cursor and decides what to do with it.
     *
     * <p>If requested contact is SIM contact, it sets the SIM contact photo instead.
     *
     * @param photoView The ImageView that will contain the photo.
     * @param cursor The cursor from which to get the data.  The cursor must already be moved to the
     * correct position.
     * @param photoColumn - Index of the photo column.
     * @param contactId The ID of the contact used to determine whether it is a SIM card contact
     * or not.
     */
    protected final void bindPhoto(ImageView photoView, Cursor cursor, int photoColumn,
            long contactId) {

        // SIM contacts always get the fixed SIM icon and never go through the photo loader.
        if (AdnContactsCollector.isSimAccountContact(contactId)) {
            photoView.setImageResource(R.drawable.spb_contact_photo_sim_icn);
        } else {
            bindPhoto(photoView, cursor, photoColumn);
        }
    }

    /**
     * Binds the photo with the given id to the view using the PhotoLoader.
     *
     * @param photoView The ImageView that will contain the photo.
     * @param photoId Photo Id We want to load here.
     */
    public final void bindPhoto(ImageView photoView, long photoId) {
        if (mPhotoLoader == null) {
            photoView.setImageBitmap(null);
        } else {
            boolean isPhotoCached = mPhotoLoader.getCachedPhoto(photoView, photoId);

            if (!isPhotoCached) {
                // During a fling an uncached photo is not requested. processMissingImageItems
                // picks it up when scrolling slows or stops.
                if (mScrollState != OnScrollListener.SCROLL_STATE_FLING) {

                    mPhotoLoader.sendFetchImageMessage(photoView);
                }
            }
        }
    }

    /**
    * Sets the photo loader instance.
    * @see #initImageFetching(Activity)
    * @see PhotoLoader
    */
    void injectPhotoLoader(PhotoLoader aLoader) {
        // Unlike initImageFetching, this replaces any existing loader.
        mPhotoLoader = aLoader;
    }

    /**
     * @see android.widget.SectionIndexer#getSections()
     *
     * @return sections.
     */
    public Object[] getSections() {
        synchronized (mAlphabetLock) {
            // May be null until the first data change with an indexed cursor.
            return mAlphabet;
        }
    }

    /**
     * @see android.widget.SectionIndexer#getPositionForSection(int)
     *
     * @return position for section.
     */
    public int getPositionForSection(int aSection) {
        int retPos = 0;
        synchronized (mAlphabetLock) {
            if (mSeparatorPos != null) {
                // A section outside the array, or a missing array, maps to position 0.
                if (aSection >= 0 && aSection < mSeparatorPos.length) {
                    retPos = mSeparatorPos[aSection];
                }
            }
        }
        return retPos;
    }

    /**
     * @see android.widget.SectionIndexer#getSectionForPosition(int)
     *
     * @return section for position.
     */
    public int getSectionForPosition(int aPosition) {
        int section = 0;
        synchronized (mAlphabetLock) {
            // Position 0 and below always map to section 0 without scanning.
            if (mSeparatorPos != null && aPosition > 0) {
                // Find the last section that starts at or before the position.
                int sectionSize = mSeparatorPos.length;
                // Example: with separators at [0, 5, 12] and position 7, the loop advances past 0
                // and 5, stops at 12, and the decrement gives section 1. The nested
                // getPositionForSection re-enters mAlphabetLock, which Java monitors allow.
                while (section < sectionSize
                        && aPosition >= getPositionForSection(section)) {
                    section++;
                }
                section--;
            }
        }
        return section;
    }

    public void setShouldQueryCursorChanges(boolean aQuery) {
        mQueryCursorChanges = aQuery;
    }

    public boolean getShouldQueryCursorChanges() {
        return mQueryCursorChanges;
    }

    /**
     * Optimization of list item layout.
     */
    static final class HeaderItemCache {
        TextView mNameView;

        private HeaderItemCache() {
        }
    }
}
