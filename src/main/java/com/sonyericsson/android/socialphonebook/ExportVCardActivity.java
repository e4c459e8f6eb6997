/*
 * Reads each contact's data rows from the contacts provider, maps them to ez-vcard properties in
 * readContact and writes them as vCard 2.1 in UTF-8 through one VCardWriter. EncodeThread owns the
 * file, and everything that touches the screen is posted to mHandler, which belongs to the thread
 * that created the activity. mEncodeThread names the encode whose result still counts.
 * cancelExport clears it and sets that thread's mCanceled flag, which both stops the loop and
 * suppresses the final callback. Subclasses supply buildUi and mProgressDialog and may override
 * translateComposerError.
 */
package com.sonyericsson.android.socialphonebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.sonyericsson.android.socialphonebook.util.SpbLog;

import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.io.text.VCardWriter;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Base of the screens that write contacts into one vCard file. onCreate has the subclass build
 * its screen from the intent (buildUi); startEncodeVCard then writes the contacts on a worker
 * thread, one vCard each, advancing mProgressDialog per contact, and reports the result on the
 * UI thread: 0 when every contact was written, 1 on a failure (after showing the error), 2 when
 * cancelled.
 */
public abstract class ExportVCardActivity extends Activity {
    private static final String TAG = "ExportVCardActivity";

    private static final int RESULT_ENCODED = 0;
    private static final int RESULT_FAILED = 1;
    private static final int RESULT_CANCELLED = 2;

    /**
     * Column positions are fixed: 0 is the mime type, 1 to 10 are DATA1 to DATA10, and 11 is the
     * contact's display name. readContact reads them by index, so inserting a column shifts every
     * later index.
     */
    private static final String[] DATA_PROJECTION = {
        Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6,
        Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10, Data.DISPLAY_NAME,
    };

    /** The progress shown while encoding; set by the subclass, advanced here per contact. */
    protected ProgressDialog mProgressDialog;

    /**
     * Created along with the activity, so it posts to the thread that created it. The progress and
     * result code need that thread because they touch the screen.
     */
    private final Handler mHandler = new Handler();

    /**
     * The encode whose result is awaited; null when none is running or the last one was cancelled.
     */
    private EncodeThread mEncodeThread;

    /**
     * Told on the UI thread how an encode ended.
     */
    public interface EncodeResultCallback {
        /**
         * @param result 0 when every contact was written, otherwise non-zero
         */
        void onEncodeResult(int result);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // buildUi runs right after the base onCreate, so a subclass reads its intent and sets its
        // content there instead of overriding onCreate.
        buildUi();
    }

    /**
     * Reads the intent and sets up the screen; called from onCreate.
     */
    protected abstract void buildUi();

    /**
     * Writes the contacts with the given ids into the file at aPath, replacing an encode still
     * running.
     */
    protected void startEncodeVCard(String aPath, long[] aContactIds,
            EncodeResultCallback aCallback) {
        // Cancelling first suppresses the older thread's callback, so only the new encode reports.
        cancelExport();
        mEncodeThread = new EncodeThread(aPath, aContactIds, aCallback);
        mEncodeThread.start();
    }

    /**
     * Stops the running encode after its current contact; its callback then gets no result.
     */
    protected void cancelExport() {
        if (mEncodeThread != null) {
            // The worker checks the flag only between contacts, so the file may hold only part of
            // the set.
            mEncodeThread.mCanceled = true;
            mEncodeThread = null;
        }
    }

    /**
     * Turns the message of a failed write into the text shown to the user.
     */
    protected String translateComposerError(String errorMessage) {
        // An IOException without a message gives the generic unknown-reason text; subclasses can
        // override this to map known messages.
        return errorMessage != null ? errorMessage : getString(R.string.fail_reason_unknown);
    }

    /**
     * One vCard of the contact's data rows: name, phones, e-mails, addresses, organization,
     * nickname, notes and web sites.
     */
    private VCard readContact(long aContactId) {
        VCard vcard = new VCard();
        String displayName = null;
        // All data rows of the contact, across its raw contacts, in the provider's order.
        Cursor c = getContentResolver().query(Data.CONTENT_URI, DATA_PROJECTION,
                Data.CONTACT_ID + "=?", new String[] { String.valueOf(aContactId) }, null);
        if (c == null) {
            // A null cursor gives an empty card with no formatted name set.
            return vcard;
        }
        try {
            while (c.moveToNext()) {
                String mimeType = c.getString(0);
                String data = c.getString(1);
                // DATA2 holds the type for phones, e-mails and addresses. A null type reads as 0,
                // which falls to the default mapping in each case.
                int type = c.isNull(2) ? 0 : c.getInt(2);
                // Every row carries the contact's display name; the value from the last row is
                // kept as the fallback formatted name.
                displayName = c.getString(11);
                // Name rows are handled before the empty-data check, so a name without a display
                // string still fills the given, family, prefix, middle and suffix parts from DATA2
                // to DATA6.
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    ezvcard.property.StructuredName n = new ezvcard.property.StructuredName();
                    n.setGiven(c.getString(2));
                    n.setFamily(c.getString(3));
                    addIfSet(n.getPrefixes(), c.getString(4));
                    addIfSet(n.getAdditionalNames(), c.getString(5));
                    addIfSet(n.getSuffixes(), c.getString(6));
                    vcard.setStructuredName(n);
                    if (data != null) {
                        vcard.setFormattedName(data);
                    }
                } else if (TextUtils.isEmpty(data)) {
                    // Any other row with a null or empty DATA1 adds nothing to the card.
                    continue;
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // Example: a TYPE_FAX_WORK number becomes a TEL with WORK and FAX, and an
                    // unmapped type becomes VOICE.
                    vcard.addTelephoneNumber(data, phoneTypes(type));
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // Home and work keep their type; every other e-mail type is written as
                    // INTERNET.
                    vcard.addEmail(data, type == Email.TYPE_HOME ? EmailType.HOME
                            : type == Email.TYPE_WORK ? EmailType.WORK : EmailType.INTERNET);
                } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // DATA4 is the street, DATA5 the PO box, DATA7 the city, DATA8 the region,
                    // DATA9 the postcode and DATA10 the country. DATA6 is not read, and DATA1 only
                    // decides whether the row is used.
                    Address address = new Address();
                    address.setStreetAddress(c.getString(4));
                    address.setPoBox(c.getString(5));
                    address.setLocality(c.getString(7));
                    address.setRegion(c.getString(8));
                    address.setPostalCode(c.getString(9));
                    address.setCountry(c.getString(10));
                    // Only home and work addresses carry a type parameter; all others have none.
                    if (type == StructuredPostal.TYPE_HOME || type == StructuredPostal.TYPE_WORK) {
                        address.getTypes().add(type == StructuredPostal.TYPE_HOME
                                ? AddressType.HOME : AddressType.WORK);
                    }
                    vcard.addAddress(address);
                } else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // DATA1 is the company; DATA4 is the job title, added as a TITLE when present.
                    vcard.setOrganization(data);
                    if (c.getString(4) != null) {
                        vcard.addTitle(c.getString(4));
                    }
                } else if (Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    vcard.setNickname(data);
                } else if (Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    vcard.addNote(data);
                } else if (Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    vcard.addUrl(data);
                }
            }
        } finally {
            c.close();
        }
        // Without a name row, FN falls back to the display name seen on the rows, or to an empty
        // string when there were no rows.
        if (vcard.getFormattedName() == null) {
            vcard.setFormattedName(displayName != null ? displayName : "");
        }
        return vcard;
    }

    private static void addIfSet(java.util.List<String> aList, String aValue) {
        // Null and empty strings are not added, so unused name parts leave their lists empty.
        if (!TextUtils.isEmpty(aValue)) {
            aList.add(aValue);
        }
    }

    private static TelephoneType[] phoneTypes(int aType) {
        // Only these six types are mapped; every other type, custom included, becomes VOICE.
        switch (aType) {
            case Phone.TYPE_HOME:
                return new TelephoneType[] { TelephoneType.HOME };
            case Phone.TYPE_MOBILE:
                return new TelephoneType[] { TelephoneType.CELL };
            case Phone.TYPE_WORK:
                return new TelephoneType[] { TelephoneType.WORK };
            case Phone.TYPE_FAX_WORK:
                return new TelephoneType[] { TelephoneType.WORK, TelephoneType.FAX };
            case Phone.TYPE_FAX_HOME:
                return new TelephoneType[] { TelephoneType.HOME, TelephoneType.FAX };
            case Phone.TYPE_PAGER:
                return new TelephoneType[] { TelephoneType.PAGER };
            default:
                return new TelephoneType[] { TelephoneType.VOICE };
        }
    }

    /**
     * Writes the contacts and posts the progress and the result to the UI thread.
     */
    private class EncodeThread extends Thread {
        private final String mPath;
        private final long[] mContactIds;
        private final EncodeResultCallback mCallback;
        /**
         * Written on the UI thread by cancelExport and read on this worker thread; volatile so the
         * worker sees the write.
         */
        private volatile boolean mCanceled;

        EncodeThread(String aPath, long[] aContactIds, EncodeResultCallback aCallback) {
            super("VCardEncode");
            mPath = aPath;
            mContactIds = aContactIds;
            mCallback = aCallback;
        }

        @Override
        public void run() {
            int result = RESULT_ENCODED;
            String error = null;
            Writer out = null;
            try {
                // FileOutputStream replaces any existing file at the path, and a path that cannot
                // be opened fails here as an IOException.
                out = new OutputStreamWriter(new FileOutputStream(mPath), "UTF-8");
                // vCard 2.1, written without a PRODID line.
                VCardWriter writer = new VCardWriter(out, VCardVersion.V2_1);
                writer.setAddProdId(false);
                for (long id : mContactIds) {
                    // Checked before each contact, so a cancel lets the current contact finish and
                    // stops before the next one.
                    if (mCanceled) {
                        result = RESULT_CANCELLED;
                        break;
                    }
                    writer.write(readContact(id));
                    // One increment per written contact, posted to the UI thread. mProgressDialog
                    // is read when the post runs, so a dialog that has been nulled by then is
                    // skipped.
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (mProgressDialog != null) {
                                mProgressDialog.incrementProgressBy(1);
                            }
                        }
                    });
                }
                // Flushed inside the try, so a write error on the last cards still sets the failed
                // result.
                writer.flush();
            } catch (IOException e) {
                SpbLog.e(TAG, "vCard not written to " + mPath, e);
                result = RESULT_FAILED;
                error = e.getMessage();
            } finally {
                // The file is closed on every path; an error on close is only logged and leaves
                // the result unchanged.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        SpbLog.w(TAG, "vCard file not closed", e);
                    }
                }
            }
            // Copies for the anonymous Runnable, which needs effectively final values.
            final int finalResult = result;
            final String finalError = error;
            mHandler.post(new Runnable() {
                public void run() {
                    // Read on the UI thread when the post runs, so a cancel made after the loop
                    // ended still suppresses both the dialog and the callback. The callback
                    // therefore only ever sees 0 or 1.
                    if (mCanceled) {
                        return;
                    }
                    // No dialog is shown once the activity is finishing; the callback runs either
                    // way.
                    if (finalResult == RESULT_FAILED && !isFinishing()) {
                        new AlertDialog.Builder(ExportVCardActivity.this)
                                .setTitle(R.string.exporting_contact_failed_title)
                                .setMessage(getString(R.string.exporting_contact_failed_message,
                                        translateComposerError(finalError)))
                                .setPositiveButton(R.string.spb_strings_gen_ok_txt, null)
                                .show();
                    }
                    mCallback.onEncodeResult(finalResult);
                }
            });
        }
    }
}
