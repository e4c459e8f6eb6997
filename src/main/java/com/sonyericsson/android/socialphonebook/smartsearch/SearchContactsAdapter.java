/*
 * Binds smart-search result rows to list items and handles taps on them. newView caches each row's
 * child views in a holder on its tag, and bindView picks a layout from the result type in column
 * 11. Types 0 and 1 show a highlighted name, the number, a phone-type label and a contact badge
 * with a photo; type 2 shows the number, or the voicemail label, in the name field and hides the
 * rest. A badge tap opens quick contact through the owning list's activity, and row taps forwarded
 * by ResultList dial the number or launch voicemail.
 */
package com.sonyericsson.android.socialphonebook.smartsearch;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.QuickContact;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.QuickContactBadge;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.util.CommonCodeUtil;
import com.sonyericsson.android.socialphonebook.util.PhotoLoader;
import com.sonyericsson.android.socialphonebook.util.PhotoLoaderImpl;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

/**
 * This class is can be used to generate UIView base on databinding with
 * the result cursor {@link Cursor}.
 *
 * @see Cursor
 */
public class SearchContactsAdapter extends ResourceCursorAdapter implements View.OnClickListener {
    private static final String TAG = "SearchContactsAdapter";

    /**
     * The owning list, which supplies the activity and the list manager; destroy clears it.
     */
    private ResultList mList;

    private Resources mResources;

    /**
     * Read once at construction; bindView compares type 2 row numbers against this copy.
     */
    private String mVoiceMailNumber;

    /**
     * Becomes null in destroy; while it is null, bindView shows the default photo instead of
     * loading one.
     */
    private PhotoLoader mPhotoLoader = (PhotoLoader)null;
    private Drawable mDefaultContactPhoto;
    private Drawable mDefaultSimContactPhoto;

    /**
     * Help function used to do the data binding between the layout and
     * associated search result cursor object {@link Cursor}.
     *
     * @param context See {@link android.widget.ResourceCursorAdapter}.
     * @param rlm The related {@link ResultList} object.
     * @see Cursor
     */
    public SearchContactsAdapter(Context context, ResultList rlm) {
        // Starts with no cursor; rows appear once ResultList hands one to changeCursor.
        super(context, R.layout.search_contact_item, null);
        mList = rlm;
        mResources = context.getResources();
        mDefaultContactPhoto = mResources.getDrawable(R.drawable.spb_contact_photo_default_0_icn);
        mDefaultSimContactPhoto =
                mResources.getDrawable(R.drawable.spb_contact_photo_sim_icn);
        // The loader is created for the owning list's activity, so mList must be set before this
        // check.
        if (mPhotoLoader == null) {
            mPhotoLoader = new PhotoLoaderImpl(mList.getActivity());
        }
        mVoiceMailNumber = ((TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE)).getVoiceMailNumber();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Child views are looked up once and kept in a holder on the row's tag, so bindView and
        // handleItemClick read them without searching again; the badge uses this adapter as its
        // click listener.
        View item = super.newView(context, cursor, parent);
        SearchContactItemView view = new SearchContactItemView();

        view.name = (TextView) item.findViewById(R.id.name);
        view.type = (TextView) item.findViewById(R.id.type);
        view.number = (TextView) item.findViewById(R.id.number);
        view.quickContact = (QuickContactBadge) item.findViewById(R.id.quickContact);

        item.setTag(view);

        view.quickContact.setOnClickListener(this);

        return item;
    }

    @Override
    public void bindView(View item, Context context, Cursor c) {
        SearchContactItemView view = (SearchContactItemView) item.getTag();
        // Column 11 holds the result type of the row.
        int type = c.getInt(11);
        // Recycled rows may have been bound as another type, so each case sets every visibility it
        // relies on; type -1 leaves the row unchanged.
        switch (type) {
            case -1:
                // Nothing to bind for this result type.
                break;
            case 0:
            case 1:

                // Types 0 to 2 require the cursor to be a SearchResultCursor, which supplies the
                // match highlighting.
                SearchResultCursor src = (SearchResultCursor) c;

                CharSequence pNumber = null;
                pNumber = c.getString(3);

                // Need highlight the phone number when only name matched.
                if (!src.isNameMatchedItem()) {
                    // Name-matched rows keep the plain number; otherwise the number itself matched
                    // and is shown highlighted, while the name is highlighted in both cases.
                    pNumber = src.getHighlightStyle(3);
                }
                CharSequence display = src.getHighlightStyle(4);
                int contactId = c.getInt(5);
                int photoId = c.getInt(6);
                int accountType = c.getInt(7);
                view.name.setText(display);
                view.number.setText(pNumber);

                // type is reused for the phone type in column 1; custom types take their label
                // text from column 2, and the rest get the platform's label for that type.
                type = c.getInt(1);
                CharSequence label;
                if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                    label = c.getString(2);
                } else {
                    label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(mResources, type, null);
                }
                view.type.setText(label);

                String lookupKey = c.getString(9);
                // Builds a lookup URI with the lookup key from column 9 and the contact id, and
                // stores it on the badge's tag for onClick.
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                uri = Uri.withAppendedPath(uri, String.valueOf(contactId));
                view.quickContact.assignContactUri(uri);
                view.quickContact.setTag(R.id.quickContact, uri);

                view.number.setVisibility(View.VISIBLE);
                view.type.setVisibility(View.VISIBLE);
                view.quickContact.setVisibility(View.VISIBLE);
                // Account type 0 gets the SIM placeholder; otherwise a cached photo is set at
                // once, or a fetch is queued when the cache has none.
                if (accountType == 0) {
                    view.quickContact.setImageDrawable(mDefaultSimContactPhoto);
                } else if (mPhotoLoader == null) {
                    view.quickContact.setImageDrawable(mDefaultContactPhoto);
                } else if (!mPhotoLoader.getCachedPhoto(view.quickContact, photoId)) {
                    mPhotoLoader.sendFetchImageMessage(view.quickContact);
                }
                break;

            case 2:
                SearchResultCursor vSrc = (SearchResultCursor) c;
                CharSequence number = vSrc.getString(1);
                // Voicemail rows show the label as the name and others show the highlighted
                // number; the number field is filled but hidden, and handleItemClick relies on
                // both fields.
                if (number.equals(mVoiceMailNumber)) {
                    view.name.setText(mResources.getString(R.string.voicemail));
                    view.number.setText(mVoiceMailNumber);
                } else {
                    CharSequence name = vSrc
                            .getHighlightStyle(1);
                    view.name.setText(name);
                    view.number.setText(number);
                }
                view.number.setVisibility(View.GONE);
                view.type.setVisibility(View.GONE);
                view.quickContact.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    /* package */ static final class SearchContactItemView {
        /* package */ TextView name;
        /* package */ TextView type;
        /* package */ TextView number;
        /* package */ QuickContactBadge quickContact;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.quickContact:
                if (view instanceof QuickContactBadge) {
                    // Tells the activity not to show the dialer after leaving the search page,
                    // before quick contact opens.
                    ResultListManager rlm = mList.getListManager();
                    if (rlm != null) {
                        rlm.updateDialerShowFalg(false);
                    }
                    // The activity starts the quick contact: the badge's own start may not be
                    // made from an activity embedded in the tab host.
                    mList.getActivity().startActivity(QuickContact.composeQuickContactsIntent(
                            mList.getActivity(), view, (Uri) view.getTag(R.id.quickContact),
                            QuickContact.MODE_LARGE, null));
                }
                break;

            default:
                SpbLog.d(TAG, "onClick wrong item clicked");
                break;
        }
    }

    /**
     * Callback when one result item in the listview clicked.
     * Only the click from real result item will be taken, the clicke from footer items
     * is taken by {@link ResultList#handleFooterItemClick} method.
     *
     * @param view The related view of the clicked item.
     */
    public void handleItemClick(View view) {
        SpbLog.d(TAG, "handleItemClick");
        switch (view.getId()) {
            // Example: a type 2 row hides the number field, so the dialed text comes from the name
            // field; for a voicemail row that text is the label, but the voicemail check reads the
            // hidden number field, so voicemail is launched instead.
            case R.id.searchContactItem:
                String number = null;
                SearchContactItemView resultView = (SearchContactItemView) view.getTag();
                if (resultView != null) {
                    if (resultView.number.getVisibility() == View.GONE) {
                        number = resultView.name.getText().toString();
                    } else {
                        number = resultView.number.getText().toString();
                    }
                    if (number.length() > 0) {
                        if (CommonCodeUtil.isVoiceMail(mList.mActivity, resultView.number.getText().toString())) {
                            CommonCodeUtil.launchVoiceMail(mList.mActivity);
                        } else {
                            CommonCodeUtil.launchCallByNumber(mList.mActivity, number);
                        }

                    }
                    SpbLog.d(TAG, "search result item clicked, number=" + number);
                }
                break;

            default:
                SpbLog.d(TAG, "handleItemClick wrong item clicked");
                break;
        }
    }

    public void destroy(){
        // Called from ResultList.onDestroy after that list has already passed a null cursor; drops
        // the loader, drawables, resources and owning list.
        changeCursor(null);
        mPhotoLoader = null;
        mDefaultContactPhoto = null;
        mDefaultSimContactPhoto = null;
        mResources = null;
        mList = null;
    }
}
