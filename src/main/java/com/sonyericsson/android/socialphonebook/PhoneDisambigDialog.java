/*
 * The constructor copies every number out of the cursor into mNumbers, closes the cursor, and
 * builds an AlertDialog that lists the numbers in cursor order with this object as its click
 * listener. show displays that dialog. onClick maps the tapped position back into mNumbers and
 * acts on that number. Because list positions and indices into mNumbers match one to one, the
 * dialog's items must come only from mNumbers.
 */
package com.sonyericsson.android.socialphonebook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;

/**
 * Lets the user choose one of a contact's numbers when none is the default, then calls it,
 * writes a message to it, or opens the dialer with it to edit before calling.
 */
public class PhoneDisambigDialog implements DialogInterface.OnClickListener {

    private final Context mContext;
    private final boolean mSendSms;
    private final boolean mEdit;
    private final ArrayList<String> mNumbers = new ArrayList<String>();
    private final AlertDialog mDialog;

    /**
     * Reads the numbers and closes the cursor.
     * @param aContext the activity
     * @param aPhonesCursor the contact's phone rows, with a Phone.NUMBER column
     * @param aSendSms true to write a message to the chosen number
     * @param aEdit true to open the dialer with the number instead of calling (calls only)
     */
    public PhoneDisambigDialog(Context aContext, Cursor aPhonesCursor, boolean aSendSms,
            boolean aEdit) {
        mContext = aContext;
        mSendSms = aSendSms;
        mEdit = aEdit;
        int numberColumn = aPhonesCursor.getColumnIndex(Phone.NUMBER);
        // Rewinds to before the first row so every row is read, wherever the caller left the
        // cursor.
        aPhonesCursor.moveToPosition(-1);
        while (aPhonesCursor.moveToNext()) {
            mNumbers.add(aPhonesCursor.getString(numberColumn));
        }
        // The cursor belongs to the caller but is closed here, so the caller must not use it after
        // this constructor.
        aPhonesCursor.close();
        mDialog = new AlertDialog.Builder(aContext)
                .setTitle(R.string.call_disambig_title)
                .setItems(mNumbers.toArray(new String[mNumbers.size()]), this)
                .create();
    }

    /**
     * Shows the list of numbers.
     */
    public void show() {
        mDialog.show();
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(DialogInterface aDialog, int aWhich) {
        // aWhich is the tapped row's position, which is also its index in mNumbers, since both
        // keep the cursor's order.
        String number = mNumbers.get(aWhich);
        // As for a single number: a message goes first, and editing only applies to calls.
        if (mSendSms) {
            ContactsUtils.initiateSms(mContext, number);
        } else if (mEdit) {
            mContext.startActivity(new Intent(Intent.ACTION_DIAL,
                    Uri.fromParts("tel", number, null)));
        } else {
            ContactsUtils.initiateCall(mContext, number);
        }
    }
}
