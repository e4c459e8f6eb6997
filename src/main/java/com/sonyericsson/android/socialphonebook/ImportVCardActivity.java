/*
 * Turns each vCard of a file into one raw contact in the contacts provider. importOneVCardFromBT
 * shows a progress dialog on the main thread. It then starts a worker thread that parses the whole
 * stream with Ezvcard and, for each card, asks buildContact for a batch of insert operations
 * (built with data, first and phoneType) and applies it. The worker and the main thread share
 * mImportCanceled, which onDestroy sets so the loop stops between cards. The outcome returns to
 * the main thread through mImportHandler, which closes the dialog, reports a failure and finishes
 * the screen.
 */
package com.sonyericsson.android.socialphonebook;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.Toast;

import com.sonyericsson.android.socialphonebook.util.SpbLog;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Telephone;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base of the screens that import a vCard into the contacts. importOneVCardFromBT reads every
 * vCard of the file on a worker thread, under a progress dialog, and creates one raw contact
 * each in the given account (none: a local contact); the screen then closes, after saying so
 * if nothing could be imported.
 */
public abstract class ImportVCardActivity extends Activity {
    private static final String TAG = "ImportVCardActivity";

    /** Closes the screen, from a dialog's button or its cancel. */
    protected final CancelListener mCancelListener = new CancelListener();

    /**
     * Created with the activity on the main thread, so the runnable the worker posts can touch the
     * dialog and call finish there.
     */
    private final Handler mImportHandler = new Handler();

    private ProgressDialog mImportProgressDialog;

    /**
     * Volatile because onDestroy writes it on the main thread while the worker thread reads it
     * between cards.
     */
    private volatile boolean mImportCanceled;

    /**
     * Closes the screen when a dialog is answered or cancelled.
     */
    protected class CancelListener implements DialogInterface.OnClickListener,
            DialogInterface.OnCancelListener {
        @Override
        public void onClick(DialogInterface aDialog, int aWhich) {
            finish();
        }

        @Override
        public void onCancel(DialogInterface aDialog) {
            finish();
        }
    }

    /**
     * Imports the vCards of the file at aUri into aAccount.
     */
    protected void importOneVCardFromBT(final Uri aUri, final Account aAccount) {
        mImportProgressDialog = new ProgressDialog(this);
        mImportProgressDialog.setMessage(getString(R.string.importing_vcard_message));
        mImportProgressDialog.setIndeterminate(true);
        // Cancelling the dialog finishes the screen; onDestroy then sets mImportCanceled, so the
        // worker stops before the next card.
        mImportProgressDialog.setOnCancelListener(mCancelListener);
        mImportProgressDialog.show();
        new Thread("VCardImport") {
            @Override
            public void run() {
                int imported = 0;
                boolean skipped = false;
                try {
                    // The whole file is parsed before anything is inserted. A failure to open or
                    // parse it lands in the outer catch with imported still 0, so it is reported
                    // as a failure.
                    InputStream in = getContentResolver().openInputStream(aUri);
                    List<VCard> vcards;
                    try {
                        vcards = Ezvcard.parse(in).all();
                    } finally {
                        // Closed in finally so the stream is released even when parsing throws.
                        in.close();
                    }
                    // Each card is applied as its own batch, so a card that fails is skipped while
                    // the cards inserted before it stay.
                    for (VCard vcard : vcards) {
                        // Checked only before each card, so a card whose batch is already running
                        // when the screen is destroyed still completes.
                        if (mImportCanceled) {
                            break;
                        }
                        try {
                            getContentResolver().applyBatch(ContactsContract.AUTHORITY,
                                    buildContact(vcard, aAccount));
                            imported++;
                        } catch (Exception e) {
                            skipped = true;
                            SpbLog.e(TAG, "vCard not imported from " + aUri, e);
                        }
                    }
                } catch (Exception e) {
                    SpbLog.e(TAG, "vCard not imported from " + aUri, e);
                }
                // A file with zero cards also counts as failed. Example: three cards where the
                // second throws gives imported 2 and skipped true, so failed is true and the toast
                // shows, yet two contacts were added.
                final boolean failed = imported == 0 || skipped;
                mImportHandler.post(new Runnable() {
                    public void run() {
                        if (mImportProgressDialog.isShowing()) {
                            mImportProgressDialog.dismiss();
                        }
                        // No toast after a cancel, because the user chose to leave.
                        if (failed && !mImportCanceled) {
                            Toast.makeText(ImportVCardActivity.this,
                                    R.string.spb_strings_import_error_import_failed_txt,
                                    Toast.LENGTH_SHORT).show();
                        }
                        // Reached on success and on failure alike; the screen always closes after
                        // an import.
                        finish();
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Set before the dialog is dismissed so the worker stops at its next check.
        mImportCanceled = true;
        if (mImportProgressDialog != null && mImportProgressDialog.isShowing()) {
            mImportProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * The operations that insert one raw contact with the vCard's name, phones, e-mails,
     * addresses, organization, nickname, notes and web sites.
     */
    private static ArrayList<ContentProviderOperation> buildContact(VCard aVCard,
            Account aAccount) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // This insert must stay at index 0, since every data row back-references its result. A
        // null account gives null type and name, which makes a contact with no account.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, aAccount != null ? aAccount.type : null)
                .withValue(RawContacts.ACCOUNT_NAME, aAccount != null ? aAccount.name : null)
                .build());
        ezvcard.property.StructuredName n = aVCard.getStructuredName();
        // FN becomes the display name; N fills the structured parts, keeping only the first
        // prefix, additional name and suffix.
        String formatted = aVCard.getFormattedName() != null
                ? aVCard.getFormattedName().getValue() : null;
        // Without both N and FN the contact gets no name row at all.
        if (n != null || formatted != null) {
            ContentProviderOperation.Builder name = data(StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, formatted);
            if (n != null) {
                name.withValue(StructuredName.GIVEN_NAME, n.getGiven())
                        .withValue(StructuredName.FAMILY_NAME, n.getFamily())
                        .withValue(StructuredName.PREFIX, first(n.getPrefixes()))
                        .withValue(StructuredName.MIDDLE_NAME, first(n.getAdditionalNames()))
                        .withValue(StructuredName.SUFFIX, first(n.getSuffixes()));
            }
            ops.add(name.build());
        }
        for (Telephone tel : aVCard.getTelephoneNumbers()) {
            ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, tel.getText())
                    .withValue(Phone.TYPE, phoneType(tel.getTypes())).build());
        }
        for (ezvcard.property.Email email : aVCard.getEmails()) {
            List<EmailType> types = email.getTypes();
            // WORK wins when both WORK and HOME are listed; neither gives TYPE_OTHER. Postal
            // addresses below follow the same order.
            ops.add(data(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email.getValue())
                    .withValue(Email.TYPE, types.contains(EmailType.WORK) ? Email.TYPE_WORK
                            : types.contains(EmailType.HOME) ? Email.TYPE_HOME
                            : Email.TYPE_OTHER).build());
        }
        for (Address address : aVCard.getAddresses()) {
            List<AddressType> types = address.getTypes();
            ops.add(data(StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(StructuredPostal.STREET, address.getStreetAddress())
                    .withValue(StructuredPostal.POBOX, address.getPoBox())
                    .withValue(StructuredPostal.CITY, address.getLocality())
                    .withValue(StructuredPostal.REGION, address.getRegion())
                    .withValue(StructuredPostal.POSTCODE, address.getPostalCode())
                    .withValue(StructuredPostal.COUNTRY, address.getCountry())
                    .withValue(StructuredPostal.TYPE, types.contains(AddressType.WORK)
                            ? StructuredPostal.TYPE_WORK : types.contains(AddressType.HOME)
                            ? StructuredPostal.TYPE_HOME : StructuredPostal.TYPE_OTHER).build());
        }
        // One organization row when the card has ORG or any TITLE. Only the first ORG value and
        // the first title are kept; the rest are dropped.
        if (aVCard.getOrganization() != null || !aVCard.getTitles().isEmpty()) {
            ops.add(data(Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.COMPANY, aVCard.getOrganization() != null
                            ? first(aVCard.getOrganization().getValues()) : null)
                    .withValue(Organization.TITLE, aVCard.getTitles().isEmpty() ? null
                            : aVCard.getTitles().get(0).getValue()).build());
        }
        if (aVCard.getNickname() != null) {
            // Only the first of the nickname's values is stored.
            ops.add(data(Nickname.CONTENT_ITEM_TYPE)
                    .withValue(Nickname.NAME, first(aVCard.getNickname().getValues())).build());
        }
        // Every NOTE and every URL gets a row of its own.
        for (ezvcard.property.Note note : aVCard.getNotes()) {
            ops.add(data(Note.CONTENT_ITEM_TYPE).withValue(Note.NOTE, note.getValue()).build());
        }
        for (ezvcard.property.Url url : aVCard.getUrls()) {
            ops.add(data(Website.CONTENT_ITEM_TYPE).withValue(Website.URL, url.getValue())
                    .build());
        }
        return ops;
    }

    /** A data row of the raw contact inserted first in the batch. */
    private static ContentProviderOperation.Builder data(String aMimeType) {
        // Back-reference 0 puts the id that the batch's first operation (the raw contact insert)
        // returns into RAW_CONTACT_ID, so all rows of one batch attach to that contact.
        return ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, aMimeType);
    }

    /**
     * Gives null instead of throwing when the list is empty, so a missing part is stored as null.
     */
    private static String first(List<String> aValues) {
        return aValues.isEmpty() ? null : aValues.get(0);
    }

    /**
     * Types are tested in a fixed order. Example: CELL with WORK gives TYPE_MOBILE; FAX with WORK
     * gives TYPE_FAX_WORK; FAX alone or with HOME gives TYPE_FAX_HOME; an empty collection gives
     * TYPE_OTHER.
     */
    private static int phoneType(Collection<TelephoneType> aTypes) {
        if (aTypes.contains(TelephoneType.CELL)) {
            return Phone.TYPE_MOBILE;
        } else if (aTypes.contains(TelephoneType.FAX)) {
            return aTypes.contains(TelephoneType.WORK) ? Phone.TYPE_FAX_WORK : Phone.TYPE_FAX_HOME;
        } else if (aTypes.contains(TelephoneType.PAGER)) {
            return Phone.TYPE_PAGER;
        } else if (aTypes.contains(TelephoneType.WORK)) {
            return Phone.TYPE_WORK;
        } else if (aTypes.contains(TelephoneType.HOME)) {
            return Phone.TYPE_HOME;
        }
        return Phone.TYPE_OTHER;
    }
}
