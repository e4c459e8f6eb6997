/*
 * Keeps the state that contact linking leaves behind and ends the editor with a result.
 * setLinkState records the last link, which onSaveCompleted only logs. onSaveCompleted sets
 * RESULT_OK with the lookup Uri, or RESULT_CANCELED, and finishes. Dialogs handed to
 * startManagingDialog stay in a list until onDestroy dismisses those still showing.
 */
package com.sonyericsson.android.socialphonebook.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.util.ArrayList;

/**
 * The contact editor, as far as linking contacts reaches it: AggregateUtils marks the link state
 * while its result dialog is up, hands back the joined contact when the user confirms, and has
 * its dialogs managed here so that they are dismissed with the activity.
 */
public class EditContactActivity extends Activity {
    private static final String TAG = "EditContactActivity";

    /** True while the "contacts linked" dialog for mLinkedRawContactId is up. */
    private boolean mLinked = false;

    /** The raw contact joined last, or -1. */
    private long mLinkedRawContactId = -1;

    /**
     * Filled by startManagingDialog and emptied only in onDestroy.
     */
    private final ArrayList<Dialog> mManagedDialogs = new ArrayList<Dialog>();

    /**
     * Marks whether a link has just been made, and with which raw contact.
     */
    public void setLinkState(boolean aLinked, long aRawContactId) {
        SpbLog.d(TAG, "setLinkState " + aLinked + " " + aRawContactId);
        mLinked = aLinked;
        mLinkedRawContactId = aRawContactId;
    }

    /**
     * Ends the editing: on success the contact's lookup Uri is handed back to the caller.
     *
     * @param aSuccess whether the contact was saved
     * @param aSaveMode how the save was asked for
     * @param aContactLookupUri the lookup Uri of the saved contact
     */
    public void onSaveCompleted(boolean aSuccess, int aSaveMode, Uri aContactLookupUri) {
        SpbLog.d(TAG, "onSaveCompleted " + aSuccess + " mode " + aSaveMode + " linked " + mLinked
                + " " + mLinkedRawContactId);
        // A successful save without a Uri still ends as RESULT_CANCELED, since the caller would
        // have no contact to read.
        if (aSuccess && aContactLookupUri != null) {
            setResult(RESULT_OK, new Intent().setData(aContactLookupUri));
        } else {
            setResult(RESULT_CANCELED);
        }
        // The result is set before finish so that it reaches the caller.
        finish();
    }

    /**
     * Keeps a dialog so that it is dismissed when the activity is destroyed.
     */
    public void startManagingDialog(Dialog aDialog) {
        mManagedDialogs.add(aDialog);
    }

    @Override
    protected void onDestroy() {
        // Showing dialogs are dismissed before super.onDestroy, so none outlives the activity's
        // window.
        for (Dialog dialog : mManagedDialogs) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        mManagedDialogs.clear();
        super.onDestroy();
    }
}
