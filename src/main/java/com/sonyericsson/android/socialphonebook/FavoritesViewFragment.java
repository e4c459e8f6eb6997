/*
 * Shows the user's starred contacts as a grid of photo-and-name cells that can be reordered by
 * drag and drop, with an add-new cell at the end that opens a contact picker. Each resume starts
 * an asynchronous query for starred contacts. QueryHandler reorders the result to follow the order
 * saved in shared preferences, appending newly starred contacts. It then rebuilds mModel, which
 * FavoritesPaneAdapter lays out row by row. A long press removes a cell from mModel and hands it
 * to the TransferView. MyTransferTarget shows a placeholder where it would land, and on drop puts
 * it there and updates both order records. onPause writes the order back as comma-separated
 * contact ids. A picked contact is starred in a background task, which then runs the query again.
 */
package com.sonyericsson.android.socialphonebook;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.QuickContact;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.sonyericsson.android.socialphonebook.cursor.SortedCursor;
import com.sonyericsson.android.socialphonebook.util.PaneData;
import com.sonyericsson.android.socialphonebook.util.PhotoLoader;
import com.sonyericsson.android.socialphonebook.util.PhotoLoaderImpl;
import com.sonyericsson.android.socialphonebook.util.SharedPrefsUtil;
import com.sonyericsson.android.socialphonebook.util.SpbLog;
import com.sonyericsson.android.socialphonebook.util.WeakAsyncQueryHandler;
import com.sonyericsson.movablepanes.animation.Renderer;
import com.sonyericsson.movablepanes.paneview.PaneAdapter;
import com.sonyericsson.movablepanes.paneview.PaneLocation;
import com.sonyericsson.movablepanes.paneview.PaneView;
import com.sonyericsson.movablepanes.transfer.TransferSource;
import com.sonyericsson.movablepanes.transfer.TransferTarget;
import com.sonyericsson.movablepanes.transfer.TransferView;
import com.sonyericsson.movablepanes.util.BasicRendererFactory;
import com.sonyericsson.movablepanes.util.RectPool;
import com.sonyericsson.movablepanes.util.SpringDynamics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;

public final class FavoritesViewFragment extends Fragment {
    /** Tag for logging */
    private static final String TAG = "FavoritesViewFragment";

    /**
     * Scroll speed handed to PaneView.scroll to stop scrolling, used before leaving the screen or
     * opening quick contact.
     */
    private static final float NO_SPEED = 0.0f;

    /**
     * Scroll speed used while a dragged item is held near the top or bottom edge.
     */
    private static final float SCROLL_SPEED = 0.005f;

    /**
     * Token of the starred-contacts query; startQuery cancels a pending query with this token
     * before starting a new one, so only the latest result is applied.
     */
    private static final int FAVORITES_ACTIVITY_QUERY_TOKEN = 42;
    /**
     * Bundle key under which mPickedContact survives recreation, so a pick that has not yet been
     * saved is not lost.
     */
    private static final String PICKED_CONTACT_KEY = "contact";
    // put and get from sharedPrefs, Use SharedPrefsUtil
    private SharedPreferences mPrefs = null;

    /**
     * Preference key holding the display order as contact ids joined by commas, for example
     * "7,3,5", written in onPause and read in onCreateView.
     */
    private static final String FAVORITES_ORDER_KEY = "favorites_order";

    /**
     * Used to preserve sort order (first time a query is done rather than listen for cursor sort
     * order)
     */
    private LinkedHashMap<Long, Integer> mFavoritesOrderList = null;
    /**
     * Contact ids in the order shown on screen, rebuilt by each non-empty sort and edited by
     * changeOrder; it stays null until a query has returned rows, which is what onPause checks
     * before saving.
     */
    private ArrayList<Long> mContactIdOrder = null;

    private Context mContext = null;
    /**
     * Used to enable updating of Favorites Contacts from a click on the UI.
     * mPickedContact can be null when no pick interaction is active.
     */
    private Uri mPickedContact = null;

    /**
     * Used in our implementation of PaneAdapter as the model.
     */
    private final ArrayList<PaneData> mModel = new ArrayList<PaneData>();

    /**
     * Column order here must match the SUMMARY_* indexes below, which read the cursor by position.
     */
    static final String[] PHOTO_PROJECTION = new String[] {
            Contacts._ID, // 0
            Contacts.DISPLAY_NAME_PRIMARY, // 1
            Contacts.PHOTO_ID, // 2
            Contacts.LOOKUP_KEY, // 3
    };

    private PaneView mPaneView;

    private MyTransferTarget mTransferTarget;
    private MyTransferSource mTransferSource;

    private int mDisplayHeight;
    private int mDisplayWidth;
    private TransferView mTransferView;
    private LayoutInflater mInflater;
    private QueryHandler mQueryHandler;
    private View mEmptyView;
    private FavoritesPaneAdapter mFavoritesAdapter;
    private BasicRendererFactory mRenderFactory;

    /**
     * Positions into PHOTO_PROJECTION; changing the projection order means changing these too.
     */
    private static final int SUMMARY_ID_COLUMN_INDEX = 0;
    private static final int SUMMARY_NAME_COLUMN_INDEX = 1;
    private static final int SUMMARY_PHOTO_ID_COLUMN_INDEX = 2;
    private static final int SUMMARY_LOOKUP_KEY = 3;

    // data id of hint item
    private static final long HINT_DATA_ID = -1L;

    // data id of invalid item
    private static final long INVALID_DATA_ID = -2L;
    // for drag n drop
    private int mLongClickIndex;
    /**
     * Root view returned from onCreateView.
     */
    private View mFavoritesView;

    /**
     * Marks a contact id in mFavoritesOrderList that has no row in the current query; sort
     * compares against the literal -1, so the two must stay equal.
     */
    private static final int INVALID_INDEX = -1;

    /** index of drop location */
    private int mDropIndex;

    /**
     * Request code for the contact picker, matched in onActivityResult.
     */
    protected static final int FAVORITES_ACTIVITY_PICK_CONTACT_TOKEN = 43;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Display size is read once here; the adapter's cell width and the drag scroll limits are
        // derived from it.
        super.onCreate(savedInstanceState);

        mInflater = inflater;
        // Save measures for calculations
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDisplayWidth = dm.widthPixels;
        mDisplayHeight = dm.heightPixels;

        // The adapter is built from mContext, which onAttach has set to the Activity; the adapter
        // constructor casts it to Activity for the photo loader.
        mFavoritesAdapter = new FavoritesPaneAdapter(
                    mContext, mModel, inflater, mDisplayWidth);

        if (savedInstanceState == null) {
            mPickedContact = null;
        } else {
            mPickedContact = (Uri)savedInstanceState.getParcelable(PICKED_CONTACT_KEY);
        }
        mPrefs = SharedPrefsUtil.getSPBSharedPreferences(mContext);

        // An empty preference still splits into one empty string, so the isEmpty check guards
        // Long.parseLong from an empty token. Every saved id starts as INVALID_INDEX and keeps its
        // place in the map's insertion order until a query result fills in a position.
        String fav_order = mPrefs.getString(FAVORITES_ORDER_KEY, "");
        String fav_order_array[] = fav_order.split(",");
        mFavoritesOrderList = new LinkedHashMap<Long, Integer>();
        if (!fav_order.isEmpty()) {
            for (int i = 0; i < fav_order_array.length; i++) {
                mFavoritesOrderList.put(Long.parseLong(fav_order_array[i]), INVALID_INDEX);
            }
        }
        mFavoritesView = createFavoritesView();
        return mFavoritesView;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on onAttach having run first so mContext is the host Activity.
        mQueryHandler = new QueryHandler((Activity)mContext);
     }

    @Override
    public void onStop() {
        super.onStop();
        // Stops pending photo loads while the fragment is not visible.
        mFavoritesAdapter.clearImageFetching();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the model and calls PaneData.recycleId together, the same pairing loadPaneData
        // uses before it rebuilds the model.
        if (mModel.size() > 0) {
            mModel.clear();
            PaneData.recycleId();
        }
        // Detaches the listeners, which are inner classes that refer back to this fragment.
        if (mPaneView != null) {
            mPaneView.setOnItemLongClickListener(null);
            mPaneView.setOnItemClickListener(null);
        }

        if (mTransferView != null) {
            mTransferView.setTransferListener(null);
        }
        mQueryHandler = null;
        mTransferTarget = null;
        mTransferSource = null;
    }

    /**
     * Rebuilds the model from a non-empty cursor and then sets the adapter again so the grid lays
     * out the new cells.
     */
    private void updatePaneView(Cursor cursor) {
        loadPaneData(cursor);
        mPaneView.setAdapter(mFavoritesAdapter);
    }

    private View createFavoritesView() {
        // Inflates the layout that holds both the TransferView (wrapping the grid) and the
        // empty-list view; onQueryComplete toggles between these two.
        View v = mInflater.inflate(R.layout.favorites_pane, null);

        mTransferView = (TransferView)v.findViewById(R.id.favorites_transfer_view);
        mPaneView = (PaneView)v.findViewById(R.id.favorites_pane_view);

        mRenderFactory = new BasicRendererFactory();
        mPaneView.setRendererFactory(mRenderFactory);

        mEmptyView = createEmptyView(v);
        // The drag target needs the display height for its auto-scroll limits, so it is built
        // after onCreateView has stored the metrics.
        mTransferTarget = new MyTransferTarget(mDisplayHeight);
        mTransferSource = new MyTransferSource();

        // Spring settings for the grid's scroll motion; higher stiffness settles faster and
        // damping limits overshoot.
        float stiffness = 500.0f;
        float damping = 2.0f;
        SpringDynamics scrollDynamics = new SpringDynamics();
        scrollDynamics.setFriction(1.0f);
        scrollDynamics.setSpring(stiffness, damping);
        mPaneView.setScrollDynamics(scrollDynamics);
        mPaneView.setSelectedItemDrawable(getResources()
                .getDrawable(R.drawable.favorites_grid_background_highlight));

        mPaneView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(
                    final AdapterView<?> parent, final View view, final int position, final long id) {

                // The last adapter position is always the add-new cell appended by loadPaneData,
                // so it opens the picker; every earlier position is a contact.
                if (position == mFavoritesAdapter.getCount() - 1) {
                    // addnew item
                    launchContactPickActivity(new Intent());
                } else if (position > -1
                        && position < mFavoritesAdapter.getCount() - 1) {
                    QuickContactBadge photoView
                            = (QuickContactBadge)view.findViewById(R.id.imageview_favoritePhoto);
                    if (photoView != null) {
                        // Stops any drag auto-scroll before leaving the screen.
                        mPaneView.scroll(NO_SPEED);
                        // The activity starts the quick contact: the badge's own start may not be
                        // made from an activity embedded in the tab host.
                        PaneData data = mFavoritesAdapter.getItem(position);
                        getActivity().startActivity(QuickContact.composeQuickContactsIntent(
                                getActivity(), photoView, Contacts.getLookupUri(data.getContactId(),
                                data.getLookupKey()),
                                QuickContact.MODE_LARGE, null));
                    }
                }
            }
        });

        mPaneView.setOnItemLongClickListener(new FavoriteItemLongClickListener());
        // Registers the grid as a drop target with the TransferView through a tag holding a
        // WeakReference to MyTransferTarget.
        mPaneView.setTag(TransferView.TRANSFER_TARGET_TAG, new WeakReference<Object>(
                mTransferTarget));
        return v;
    }

    private View createEmptyView(View view) {
        // The empty-list view offers its own add button, because the grid and its add-new cell are
        // hidden when no contacts are starred.
        View v = view.findViewById(R.id.emptyFavoriteList);
        View emptyListButton = v.findViewById(R.id.addFavorite);
        emptyListButton.setFocusable(true);
        emptyListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchContactPickActivity(new Intent());
            }
        });
        return v;
    }

    private void startQuery() {
        // Cancels an earlier query still in flight so an older result cannot overwrite a newer
        // one. The selection keeps only rows whose STARRED column is 1, and no sort order is
        // requested because sort applies the user's order.
        mQueryHandler.cancelOperation(FAVORITES_ACTIVITY_QUERY_TOKEN);
        mQueryHandler.startQuery(FAVORITES_ACTIVITY_QUERY_TOKEN, null,
                ContactsContract.Contacts.CONTENT_URI, PHOTO_PROJECTION,
                Contacts.STARRED + "=1", null, null);
    }

    private void launchContactPickActivity(Intent intent) {
        // Sets up the picker as a pick over contact items; a missing picker is only logged,
        // leaving the grid unchanged.
        intent.setAction(Intent.ACTION_PICK);
        intent.putExtra("simAccountDisabled", true);
        intent.setType(Contacts.CONTENT_TYPE);
        try {
            getActivity().startActivityForResult(intent,
                    FAVORITES_ACTIVITY_PICK_CONTACT_TOKEN);
        } catch (ActivityNotFoundException e) {
            SpbLog.v(TAG, "Can't find contact picker.");
        }
    }

    /**
     * Marks mPickedContact as starred through the content resolver and clears it so the same pick
     * is not applied twice. It does nothing when no pick is pending. AddFavoritesTask calls it
     * from doInBackground, off the main thread.
     */
    public void saveContactAsFavorite() {
        if (mPickedContact != null) {
            ContentValues contactData
                    = new ContentValues();
            contactData.clear();
            contactData.put(Contacts.STARRED, 1);
            mContext.getContentResolver()
                    .update(mPickedContact, contactData, null, null);
            mPickedContact = null;
        }
    }

    /**
     * Only a successful pick that returns a URI is acted on; cancelled picks and other request
     * codes are ignored.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case FAVORITES_ACTIVITY_PICK_CONTACT_TOKEN:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    mPickedContact = data.getData();
                    if (mPickedContact != null) {
                        // Starring the contact and querying again both happen in the background
                        // task, and that query's result refreshes the grid.
                        new AddFavoritesTask().execute();
                    }
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps a pick that has not yet been saved, so it is restored in onCreateView after
        // recreation.
        outState.putParcelable(PICKED_CONTACT_KEY, mPickedContact);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPaneView != null) {
            mPaneView.scroll(NO_SPEED);
        }
        // Ends any drag in progress so no hint item or removed cell is left in the model while
        // paused.
        mTransferView.cancelTransfer();

        // Joins mContactIdOrder with commas, for example [7, 3, 5] becomes "7,3,5". It is skipped
        // when no query has returned rows yet, so an earlier saved order is not overwritten by
        // nothing. apply() stores the value without waiting for the write.
        if (mContactIdOrder != null) {
            Editor editor = mPrefs.edit();

            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < mContactIdOrder.size(); i++) {
                builder.append(Long.toString(mContactIdOrder.get(i)));

                if (i != mContactIdOrder.size() - 1) {
                    builder.append(",");
                }
            }
            editor.putString(FAVORITES_ORDER_KEY, builder.toString());
            editor.apply();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts a fresh query and asks for photos to be loaded again, since contacts may have
        // changed while the fragment was in the background.
        startQuery();
        mFavoritesAdapter.setUpForceRefreshPhotos();

        // Reset mFavoritesOrderList to all invalid values, valid elements are set again
        // when the query result is sorted
        Iterator<Entry<Long, Integer>> iter = mFavoritesOrderList.entrySet().iterator();
        // The keys are copied out first and the values reset in a second pass, so the map is never
        // changed while it is being iterated. Contact ids that the next query does not return stay
        // at INVALID_INDEX and sort drops them.
        ArrayList<Long> putList = new ArrayList<Long>();
        while (iter.hasNext()) {
            Entry<Long, Integer> entry = iter.next();
            putList.add(entry.getKey());
        }
        for (int i = 0; i < putList.size(); i++) {
            mFavoritesOrderList.put(putList.get(i), INVALID_INDEX);
        }

    }

    /**
     * Update order of data in mFavoritesOrderList after drag n drop
     * This method is necessary since order can be changed multiple times before changing
     * to another task and mFavoritesOrderList has to show the fully updated mContactIdOrder
     * in onPause
     *
     * @param src source position
     * @param dst destination position
     */
    public void changeOrder(final int src, final int dst) {

        // The destination id is read before the list is changed, because the index dst points to a
        // different contact once src is removed.
        Long src_contactId = mContactIdOrder.get(src);
        Long dst_contactId = mContactIdOrder.get(dst);
        mContactIdOrder.remove(src);
        mContactIdOrder.add(dst, src_contactId);

        // Moves the source id in the map to the same place it now has in mContactIdOrder. After
        // the source is removed, every entry after the destination goes into backup_Map. The
        // destination entry goes too when moving up (src > dst). Then the source is put back,
        // followed by the backed-up entries. Example: order A,B,C,D with src 0 and dst 2 gives
        // B,C,A,D, while src 3 and dst 1 gives A,D,B,C, the same as the list. Each entry keeps its
        // value, its cursor position.
        LinkedHashMap<Long, Integer> backup_Map = new LinkedHashMap<Long, Integer>();

        Integer src_value = mFavoritesOrderList.get(src_contactId);
        ArrayList<Long> removeList = new ArrayList<Long>();

        boolean backup = false;
        mFavoritesOrderList.remove(src_contactId);
        Iterator<Entry<Long, Integer>> iter = mFavoritesOrderList.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<Long, Integer> entry = iter.next();
            if (!backup) {
                if (entry.getKey().equals(dst_contactId)) {
                    backup = true;
                    if (src > dst) {
                        backup_Map.put(entry.getKey(), entry.getValue());
                        removeList.add(entry.getKey());
                    }
                }
            } else {
                backup_Map.put(entry.getKey(), entry.getValue());
                removeList.add(entry.getKey());
            }
        }
        // Removed after the loop so the iterator is never invalidated.
        for (int i = 0; i < removeList.size(); i++) {
            mFavoritesOrderList.remove(removeList.get(i));
        }
        // Putting a key that was just removed appends it at the end of the LinkedHashMap's order,
        // and the backed-up keys then follow it.
        mFavoritesOrderList.put(src_contactId, src_value);

        iter = backup_Map.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<Long, Integer> entry = iter.next();
            mFavoritesOrderList.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * The do/while reads the first row without checking it, so callers must pass a non-empty
     * cursor; onQueryComplete only does so when the count is above zero. Values are copied into
     * PaneData, so the cursor can be closed afterwards.
     */
    private void loadPaneData(final Cursor cursor) {
        if (mModel.size() > 0) {
            mModel.clear();
            PaneData.recycleId();
        }
        cursor.moveToFirst();
        do {
            long contactId = cursor.getLong(SUMMARY_ID_COLUMN_INDEX);
            String contactName = cursor.getString(SUMMARY_NAME_COLUMN_INDEX);
            long photoId = cursor.getLong(SUMMARY_PHOTO_ID_COLUMN_INDEX);
            String lookupkey = cursor.getString(SUMMARY_LOOKUP_KEY);
            mModel.add(new PaneData(contactId, contactName, photoId, lookupkey));
        } while (cursor.moveToNext());
        // add the add-new cell
        mModel.add(new PaneData(INVALID_DATA_ID, null, INVALID_DATA_ID, null));
    }

    /**
     * An Adapter mapping PaneData into cells on screen.
     */
    public final class FavoritesPaneAdapter extends BaseAdapter implements PaneAdapter {
        /** Used by PaneLocation to set z order */
        static final int Z_ORDER_DEFAULT = 1;
        /**
         * This is the same list as the fragment's mModel, so changes made by the drag code show up
         * here after notifyDataSetChanged.
         */
        private final ArrayList<PaneData> mPaneModel;
        private final int mNbrOfColumns;
        private final int mCellX;
        private final int mCellY;
        private Context mContext = null;
        private LayoutInflater mInflater;
        private PhotoLoader mPhotoLoader = null;

        /**
         * Creates a FavoritesPaneAdapter with data objects.
         *
         * @param context The activity context used for resources and photo loading
         * @param model The data model represented by this Adapter
         * @param inflater The inflater used to create cell views
         * @param screenWidth The width of the display in pixels
         */
        public FavoritesPaneAdapter(final Context context, final ArrayList<PaneData> model,
                LayoutInflater inflater, final int screenWidth) {

            mContext = context;
            mPaneModel = model;
            mInflater = inflater;

            // The check always passes here because the field starts as null. The context must be
            // an Activity for the cast.
            if (mPhotoLoader == null) {
                Activity activity = (Activity)context;
                mPhotoLoader = new PhotoLoaderImpl(activity);
            }

            Resources res = context.getResources();
            mNbrOfColumns = res.getInteger(R.integer.favorites_grid_column_num);

            // In any orientation other than portrait, the width of the tab view is taken off the
            // width the columns share. The cell width is that width divided by the column count,
            // truncated: 800 pixels minus an 80 pixel tab with 3 columns gives 240 per cell.
            int showWidth = screenWidth;
            if (Configuration.ORIENTATION_PORTRAIT != res.getConfiguration().orientation) {
                int tabWidth = res.getDimensionPixelSize(R.dimen.favorites_tab_view_height);
                showWidth = screenWidth - tabWidth;
            }
            mCellX = (int)((double)showWidth / mNbrOfColumns);
            mCellY = res.getDimensionPixelSize(R.dimen.favorites_grid_column_height);
        }

        @Override
        public void getLocation(final int position, final PaneLocation location) {
            // Lays the cells out row by row, all on pane 0 at one z order. With 3 columns, 240x300
            // pixel cells and position 4, the cell is at row 1, column 1, so its rectangle is
            // (240, 300) to (480, 600).
            int row = position / mNbrOfColumns;
            int col = position % mNbrOfColumns;
            location.drawRect.left = mCellX * col;
            location.drawRect.top = mCellY * row;
            location.drawRect.right = location.drawRect.left + mCellX;
            location.drawRect.bottom = location.drawRect.top + mCellY;
            location.zOrder = Z_ORDER_DEFAULT;
            location.pane = 0;
        }

        /**
         * Inverse of getLocation: with 3 columns and 240x300 cells, the point (250, 310) maps to 1
         * + 3 * 1 = 4. The result can be beyond the list or, for negative coordinates, wrong, so
         * hint clamps it before use.
         */
        public int getLocationIndex(final int x, final int y) {
            return x / mCellX + mNbrOfColumns * (y / mCellY);
        }

        @Override
        public int getNumberOfPanes() {
            return 1;
        }

        @Override
        public boolean isInteractive(final int position) {
            return false;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getCount() {
            return mPaneModel != null ? mPaneModel.size() : 0;
        }

        @Override
        public PaneData getItem(final int index) {
            return index > -1 && index < getCount() ? mPaneModel.get(index) : null;
        }

        @Override
        public long getItemId(int index) {
            // Returns the PaneData's own id rather than the position, which is what hasStableIds
            // promises.
            return index > -1 && index < getCount() ? mPaneModel.get(index).getId() : -1;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView; // for reuse
            // Contact cells reuse a convertView only if its id is favorites_item. The last
            // position, the add-new cell, reuses any other non-null view and inflates its own
            // layout otherwise.
            if (position > -1 && position < getCount() - 1) {
                if (view == null || view.getId() != R.id.favorites_item) {
                    view = mInflater.inflate(R.layout.favorites_photo_and_name, parent, false);
                }
                bindPaneView(position, view);
            } else if (view == null || view.getId() == R.id.favorites_item) {
                // create AddNewCell view
                view = mInflater.inflate(R.layout.favorites_addnew, parent, false);
            }
            return view;
        }

        /**
         * Update the contact photo
         *
         * @param aView the QuickContactBadge view to manipulate
         * @param aPhotoId the photo id used in loading the photo
         */
        protected final void bindPhoto(final ImageView aView, final long aPhotoId) {
            // A photo id of -1 selects the hint drawable, which bindPaneView forces for the hint
            // cell. Otherwise a cached photo is set at once; on a cache miss the loader is asked
            // to fetch it for this view.
            if (aPhotoId == -1) {
                aView.setImageDrawable(
                        mContext.getResources().getDrawable(R.drawable.favorites_hint_item));
            } else if (mPhotoLoader == null) {
                aView.setImageBitmap(null);
            } else if (!mPhotoLoader.getCachedPhoto(aView, aPhotoId)) {
                mPhotoLoader.sendFetchImageMessage(aView);
            }
        }

        /**
         * Stops any pending photo fetching.
         */
        public final void clearImageFetching() {
            if (mPhotoLoader != null) {
                mPhotoLoader.clearImageFetching();
            }
        }

        /**
         * Used to indicate that a refresh of the photos is needed.
         */
        public final void setUpForceRefreshPhotos() {
            if (mPhotoLoader != null) {
                mPhotoLoader.setUpForceRefreshPhotos();
            }
        }

        /**
         * Update a View when binding it to data (the View can be a re-used one)
         * 
         * @param position to fetch data from
         * @param view that should contain the data
         */
        protected void bindPaneView(final int position, final View view) {

            // Guards against the add-new position; the hint cell does reach this method and gets
            // the empty branch below.
            if (position < getCount() - 1) {
                View rootView = view;
                final QuickContactBadge photoView = (QuickContactBadge)rootView
                        .findViewById(R.id.imageview_favoritePhoto);
                final TextView nameView = (TextView)rootView
                        .findViewById(R.id.list_item_name);
                final View photoBox = rootView.findViewById(R.id.favorites_contact_photo_box);
                // Drops any click listener on the badge, so a tap is handled by the grid's item
                // click listener.
                photoView.setOnClickListener(null);

                // Long press on the cell view starts a drag in the same way as
                // FavoriteItemLongClickListener. It records the index for cancel and drop, removes
                // the item from the model, and gives it to the TransferView together with the
                // pressed view.
                rootView.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View view) {
                        mLongClickIndex = position;
                        mRenderFactory.ignoreNextGetDeleteRenderer(FavoritesPaneAdapter.Z_ORDER_DEFAULT);

                        PaneData item = mModel.remove(position);
                        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                        mFavoritesAdapter.notifyDataSetChanged();
                        mTransferView.transferView(
                                mTransferSource, item, view, mPaneView);
                        return true;
                    }
                });

                PaneData data = mPaneModel.get(position);
                long id = data.getContactId();
                String name = data.getContactName();
                long photoId = data.getPhotoId();
                String lookupKey = data.getLookupKey();
                // The hint cell shows no name and no background, only the hint drawable.
                if (id == HINT_DATA_ID) {
                    nameView.setText(null);
                    photoBox.setBackgroundDrawable(null);
                    photoId = -1L;
                    bindPhoto(photoView, photoId);
                } else {
                    // Contacts with a null or empty display name show a placeholder string
                    // instead.
                    if (name != null && name.length() != 0) {
                        nameView.setText(name);
                    } else {
                        final CharSequence unknownNameText = mContext.getText(
                                R.string.spb_strings_contacts_list_no_name_txt);
                        nameView.setText(unknownNameText);
                    }
                    photoView.assignContactUri(
                            ContactsContract.Contacts.getLookupUri(id, lookupKey));
                    bindPhoto(photoView, photoId);
                }
            }
        }
    }

    /**
     * Returns the dragged cell to the model when a drag ends without a drop.
     */
    private class MyTransferSource implements TransferSource {
        @Override
        public Renderer onTransferCanceled(Object data, View originalView,
                Renderer renderer) {
            // Puts the item back at the index it was taken from, after removing any hint cell, and
            // hands the drag Renderer to the factory for the add at that index. Returning null
            // hands the Renderer back to the TransferView.
            int dropLocation = mLongClickIndex;
            mModel.remove(mHintItem);
            mHintItem = null;
            mModel.add(dropLocation, (PaneData)data);
            mRenderFactory.setNextAddRenderer(renderer, dropLocation);
            mFavoritesAdapter.notifyDataSetChanged();
            return null;
        }

        @Override
        public void onTransferCompleted() {
            // We assume that the view was only removed from the PaneView when
            // we removed it from the mModel. When the transfer is done all we
            // have left to do is free the data.
        }
    }

    /**
     * Receives dragged cells over the grid: hint moves a placeholder cell under the pointer and
     * auto-scrolls near the edges, drop puts the cell in the placeholder's place, and cancelHint
     * removes the placeholder.
     */
    private class MyTransferTarget implements TransferTarget {
        /**
         * Signed step passed to PaneView.scroll by mScrollRunnable; zero stops the runnable from
         * posting itself again.
         */
        float mScrollSpeed;

        /** Scrolling limits top */
        final int mScrollTopLimit;

        /** Scrolling limits bottom */
        final int mScrollBottomLimit;

        /**
         * Dragging above mScrollTopLimit scrolls up and below mScrollBottomLimit scrolls down. In
         * portrait, with a 1280 pixel display, a 50 pixel status bar and a 100 pixel tab view, the
         * limits are 100 and 1280 - 100 - 50 = 1130. In any other orientation the bottom limit is
         * the height minus twice the status bar height.
         */
        public MyTransferTarget(final int screenHeight) {
            final Resources res = getResources();
            final int statusBarHeight = res.getDimensionPixelSize(
                    R.dimen.favorites_status_bar_height);
            final int tabViewHeight = res.getDimensionPixelSize(R.dimen.favorites_tab_view_height);
            if (Configuration.ORIENTATION_PORTRAIT == res.getConfiguration().orientation) {
                mScrollTopLimit = statusBarHeight * 2;
                mScrollBottomLimit = screenHeight - tabViewHeight - statusBarHeight;
            } else {
                mScrollTopLimit = statusBarHeight * 2;
                mScrollBottomLimit = screenHeight - statusBarHeight * 2;
            }
        }

        /**
         * When a dragged view is dropped it replaces the hint item, and the Renderer from the
         * drag is handed to the BasicRendererFactory for the add animation.
         */
        @Override
        public void drop(final Object data,
                final View originalView,
                final Renderer renderer,
                final DropListener dropListener) {

            // The drop goes where the hint cell currently is. mDropIndex keeps that index for the
            // changeOrder call below.
            int dropLocation = mModel.indexOf(mHintItem);
            PaneData dropItem = (PaneData)data;

            mDropIndex = dropLocation;

            mModel.remove(mHintItem);
            mHintItem = null;
            mModel.add(dropLocation, dropItem);
            // In order to reuse the Renderer from the drag operation we need to adjust for
            // the position of the paneView and the hint item
            renderer.offset(-mPaneView.getLeft(), mPaneView.getScrollOffset() - mPaneView.getTop(),
                    AnimationUtils.currentAnimationTimeMillis());
            mRenderFactory.setNextAddRenderer(renderer, dropLocation);
            mFavoritesAdapter.notifyDataSetChanged();

            // Update mFavoritesOrderList after drag n drop to preserve order
            if (mLongClickIndex != dropLocation) {
                // Only a drop at a new index changes the saved order. Both indexes count cells
                // with the dragged item already removed, which is what changeOrder's
                // remove-then-insert expects.
                changeOrder(mLongClickIndex, mDropIndex);
            }

            if (dropListener != null) {
                dropListener.dropFinished(true);
            }
            // Stops any auto-scroll started during hinting.
            mPaneView.removeCallbacks(mScrollRunnable);
        }

        /**
         * Hinting the drop location during a drag.
         */
        @Override
        public boolean hint(final Object data,
                final View offsetView,
                final int x,
                final int y,
                final Renderer renderer) {
            // offsetView position is set to adjust for scrollOffset
            offsetView.offsetTopAndBottom(mPaneView.getScrollOffset());
            // The dragged view's rectangle, shifted by the scroll offset, is in grid content
            // coordinates, so its center maps straight to a grid index.
            final Rect rect = RectPool.obtainRect();
            offsetView.getHitRect(rect);

            // Grid index under the center of the dragged view
            int hintLocation = mFavoritesAdapter.getLocationIndex(
                    rect.centerX(), rect.centerY());
            RectPool.recycleRect(rect);

            // The first hint call inserts a placeholder, and later calls move it only when the
            // index under the pointer changes. The index is clamped to 0..size-1, so the
            // placeholder always lands before the add-new cell, which stays last.
            if (mHintItem == null) {
                mHintItem = new PaneData(HINT_DATA_ID, null, HINT_DATA_ID, null);
                int location = Math.max(Math.min(mModel.size() - 1, hintLocation), 0);
                mModel.add(location, mHintItem);
                mRenderFactory.setNextAddRenderer(null, hintLocation);
                mFavoritesAdapter.notifyDataSetChanged();
            } else if (hintLocation != mModel.indexOf(mHintItem)) {
                // Move the hint item to the new location
                mModel.remove(mHintItem);
                int location = Math.max(Math.min(mModel.size() - 1, hintLocation), 0);
                mModel.add(location, mHintItem);
                mFavoritesAdapter.notifyDataSetChanged();
            }
            // Auto-scroll is set anew on every hint call: above the top limit it scrolls up, below
            // the bottom limit it scrolls down, and in between it stops.
            mPaneView.removeCallbacks(mScrollRunnable);
            if (y < mScrollTopLimit) {
                mScrollSpeed = -SCROLL_SPEED;
                mPaneView.post(mScrollRunnable);
            } else if (y > mScrollBottomLimit) {
                mScrollSpeed = SCROLL_SPEED;
                mPaneView.post(mScrollRunnable);
            } else {
                mScrollSpeed = 0;
                mPaneView.removeCallbacks(mScrollRunnable);
            }
            return true;
        }

        @Override
        public void cancelHint(final Renderer renderer) {
            // Removes the placeholder when the drag leaves the grid; the dragged item stays out of
            // the model until a drop or cancel.
            mModel.remove(mHintItem);
            mHintItem = null;
            mFavoritesAdapter.notifyDataSetChanged();
            mPaneView.removeCallbacks(mScrollRunnable);
        }

        /**
         * Scrolls one step and posts itself again, repeating while mScrollSpeed is non-zero. hint,
         * drop and cancelHint stop it by removing the callback.
         */
        private final Runnable mScrollRunnable = new Runnable() {
            @Override
            public void run() {
                if (mScrollSpeed != 0) {
                    mPaneView.scroll(mScrollSpeed);
                    mPaneView.post(this);
                }
            }
        };
    }

    /**
     * Placeholder cell shown at the current drop position, shared by the transfer target and
     * source; null whenever no placeholder is in mModel.
     */
    private PaneData mHintItem = null;

    private final class QueryHandler extends WeakAsyncQueryHandler<Activity> {
        public QueryHandler(final Activity aActivity) {
            super(aActivity);
        }

        @Override
        protected QueryResult onPostQuery(final Activity aActivity, final int aToken,
                final Object aCookie, final Cursor aCursor) {
            // onPostQuery hands the result on as a SortedCursor ordered for display; a null cursor
            // is passed on unchanged.
            Cursor cursor = null;
            if (aCursor != null) {
                cursor = getSortedCursor(aActivity, aCursor);
            }
            return new QueryResult(aCookie, cursor);
        }

        protected Cursor getSortedCursor(final Activity aActivity, final Cursor aCursor) {
            return sort(aCursor);
        }

        /**
         * Sort cursor.
         * 
         * @param aCursor Cursor to be sorted
         * @return the sorted cursor, or aCursor itself if it is null or empty
         */
        protected final Cursor sort(final Cursor aCursor) {

            // An empty result leaves mFavoritesOrderList and mContactIdOrder as they are, so
            // onPause does not overwrite the saved order.
            if (aCursor == null || aCursor.getCount() == 0) {
                return aCursor;
            }

            // Each row's position is written under its contact id. Ids already in the map keep
            // their saved place, and new ids are added at the end, in query order.
            int aCatList[] = new int[aCursor.getCount()];

            mContactIdOrder = new ArrayList<>();
            aCursor.moveToFirst();

            // fill mFavoritesOrderList with the cursor positions,
            // needed for drag n drop functionality
            int i = 0;
            do {
                mFavoritesOrderList.put(aCursor.getLong(SUMMARY_ID_COLUMN_INDEX), i++);
            } while (aCursor.moveToNext());

            // Generate sorting mapping for cursors
            Iterator<Entry<Long, Integer>> iter = mFavoritesOrderList.entrySet().iterator();
            int j = 0;
            ArrayList<Long> removeList = new ArrayList<Long>();
            while (iter.hasNext()) {
                Entry<Long, Integer> entry = iter.next();

                // skip removed / invalid values in mFavoritesOrderList
                if (entry.getValue() != -1) {
                    aCatList[j++] = entry.getValue();
                    mContactIdOrder.add(entry.getKey());
                } else {
                    removeList.add(entry.getKey());
                }
            }
            // remove invalid entries
            for (int k = 0; k < removeList.size(); k++) {
                mFavoritesOrderList.remove(removeList.get(k));
            }
            return new SortedCursor(aCursor, aCatList, true);

        }

        @Override
        protected void onQueryComplete(final Activity aActivity, final int aToken,
                final Object aCookie, final Cursor aCursor) {
            // empty check
            boolean isEmpty = false;
            // An empty result is closed here and shows the empty-list view in place of the grid.
            if (aCursor == null || aCursor.getCount() == 0) {
                isEmpty = true;
                if (aCursor != null) {
                    aCursor.close();
                }
            }
            if (!isEmpty) {
                mEmptyView.setVisibility(View.GONE);
                mTransferView.setVisibility(View.VISIBLE);
                // The model copies what it needs from the cursor, so the cursor is closed right
                // after the grid is rebuilt.
                updatePaneView(aCursor);
                aCursor.close();
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
                mTransferView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Listener for PaneView long clicks that starts a transfer operation.
     */
    private class FavoriteItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(final AdapterView<?> paneView,
                final View clickedView,
                final int index,
                final long id) {

            // The add-new cell cannot be dragged. The click is consumed in every case, so a long
            // press never also counts as a plain click.
            if (index > -1 && index != mFavoritesAdapter.getCount() - 1) {
                mLongClickIndex = index;

                // The renderer factory is told to ignore its next delete renderer at the default z
                // order before the item is removed and the adapter is notified.
                mRenderFactory.ignoreNextGetDeleteRenderer(FavoritesPaneAdapter.Z_ORDER_DEFAULT);

                PaneData item = mModel.remove(index);
                clickedView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                mFavoritesAdapter.notifyDataSetChanged();
                // Hands the removed item and the pressed view to the TransferView. From here
                // MyTransferTarget and MyTransferSource decide where the item goes back into
                // mModel.
                mTransferView.transferView(
                        mTransferSource, item, clickedView, mPaneView);
            }
            return true;
        }
    }

    /**
     * Runs both steps in doInBackground, off the main thread: starring the picked contact, then
     * querying again so the grid shows it.
     */
    private final class AddFavoritesTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(final Void... params) {
            saveContactAsFavorite();
            startQuery();
            return null;
        }
    }
}
