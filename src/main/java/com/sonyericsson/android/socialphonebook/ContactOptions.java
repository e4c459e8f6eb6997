/*
 * Shows and edits two per-contact options, a custom ringtone and send-to-voicemail, inside a view
 * group supplied by the calling activity. The constructor inflates the option rows, wires click
 * handling to this object, reads the current values from the contact's lookup URI and shows them.
 * Row clicks, the ringtone picker result and the setters update the in-memory values and set
 * mChanged. The host activity must pass its onActivityResult calls here, because the picker is
 * started on its behalf. saveData writes both values back to the contacts provider, retrying with
 * a contact id if the first update hits no rows.
 */
package com.sonyericsson.android.socialphonebook;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sonyericsson.android.socialphonebook.util.SpbLog;

/**
 * Options to set when storing a new contact. This is a GUI only.
 * @hide
 */
public class ContactOptions implements View.OnClickListener {

    private static final String TAG = "ContactOptions";

    private static final String[] AGGREGATES_PROJECTION = new String[] {
        Contacts.CUSTOM_RINGTONE,
        Contacts.SEND_TO_VOICEMAIL
    };

    /**
     * Column indices follow the order of AGGREGATES_PROJECTION.
     */
    private static final int COL_CUSTOM_RINGTONE = 0;
    private static final int COL_SEND_TO_VOICEMAIL = 1;

    private String mCustomRingtone;
    private boolean mSendToVoicemail;
    /**
     * Set by any user edit or effective setter call; cleared only when saveData updates at least
     * one row.
     */
    private boolean mChanged = false;

    // R/O widgets
    private TextView mRingtoneTitle;

    // Checkboxes
    private CheckBox mSendToVoicemailCheckbox;

    /**
     * Request code for the ringtone picker; the host activity must forward results with this code
     * to onActivityResult.
     */
    public static final int RINGTONE_PICKED = 3023;

    // Activity object
    private Activity mActivity;

    // Uri of the contact we're storing
    private Uri mLookupUri;

    /**
     * Set or create the ContactOptions.
     *
     * @param aActivity the calling activity
     * @param aContactLookupUri optional lookup URI of the aggregate
     * @param aViewGroup the view group to inflate into
     */
    public ContactOptions(
            final Activity aActivity,
            final Uri aContactLookupUri, final ViewGroup aViewGroup) {
        this.mActivity = aActivity;
        if (aContactLookupUri != null) {
            final String part2 = aContactLookupUri.getLastPathSegment();
            // A URI ending in "contacts" points at the whole contacts directory rather than one
            // contact, so mLookupUri stays null and loadData reads nothing.
            if (!"contacts".equals(part2)) {
                this.mLookupUri = aContactLookupUri;
            }
        }
        SpbLog.d(TAG, "ContactOptions " + this.mLookupUri);

        final LayoutInflater inflater = this.mActivity.getLayoutInflater();
        // The layout is inflated into aViewGroup, which is why the rows are then looked up in
        // aViewGroup.
        inflater.inflate(R.layout.contact_options, aViewGroup);

        final Resources r = this.mActivity.getResources();
        View v;
        TextView tv;
        // ringtone
        v = aViewGroup.findViewById(R.id.ringtone);
        v.setOnClickListener(this);
        tv = (TextView) v.findViewById(R.id.label);
        tv.setText(r.getString(R.string.label_ringtone));
        this.mRingtoneTitle = (TextView) v.findViewById(R.id.data);
        // voice mail
        v = aViewGroup.findViewById(R.id.voicemail);
        // A hidden voicemail row still gets its listener, and its value is still written by
        // saveData.
        if (Configuration.getInstance(aActivity).getDisabledVoicemail()) {
            v.setVisibility(View.GONE);
        }
        v.setOnClickListener(this);
        this.mSendToVoicemailCheckbox = (CheckBox) v.findViewById(R.id.checkbox);
        this.mSendToVoicemailCheckbox.setOnClickListener(this);

        // Loading must come before updateView so the rows show stored values; with no lookup URI
        // they show the defaults, a null ringtone and an unchecked box.
        this.loadData();

        this.updateView();
    }

    public boolean isChanged() {
        return this.mChanged;
    }

    private void updateView() {
        this.updateViewTitle();
        this.updateViewCheckbox();
    }

    private void updateViewTitle() {
        // A null ringtone means the contact uses the default ringtone.
        if (this.mCustomRingtone == null) {
            this.mRingtoneTitle.setText(this.mActivity.getResources().getString(
                    R.string.default_ringtone));
        } else {
            final Uri ringtoneUri = Uri.parse(this.mCustomRingtone);
            final Ringtone ringtone = RingtoneManager.getRingtone(this.mActivity, ringtoneUri);
            if (ringtone == null) {
                Log.w(TAG, "ringtone's URI doesn't resolve to a Ringtone");
                // ringtone is null, so fall back to the default ringtone title
                this.mRingtoneTitle.setText(this.mActivity.getResources().getString(
                        R.string.default_ringtone));
            } else {
                this.mRingtoneTitle.setText(ringtone.getTitle(this.mActivity));
                // Stops the Ringtone object, which was fetched here only to read its title.
                ringtone.stop();
            }
        }
    }

    private void updateViewCheckbox() {
        this.mSendToVoicemailCheckbox.setChecked(this.mSendToVoicemail);
    }

    /**
     * A click on the ringtone row opens the picker and a click on the voicemail row toggles the
     * box. A click on the checkbox itself has already toggled it, so only its new state is read.
     */
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.ringtone: {
            this.doPickRingtone();
            break;
        }
        case R.id.voicemail: {
            this.doToggleSendToVoicemail();
            break;
        }
        case R.id.checkbox: {
            this.mChanged = true;
            this.mSendToVoicemail = this.mSendToVoicemailCheckbox.isChecked();
            break;
        }
        default:
        }
    }

    /**
     * The picker is preselected with the stored ringtone when it still resolves, and with the
     * default ringtone otherwise.
     */
    private void doPickRingtone() {
        // Launch the ringtone picker
        final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM, true);
        Uri uri;
        if (this.mCustomRingtone != null) {
            uri = Uri.parse(this.mCustomRingtone);
            // Make sure that the current ringtone is valid.
            final Ringtone ringtone = RingtoneManager.getRingtone(this.mActivity, uri);
            if (ringtone == null) {
                // Pass the "Default" ringtone as the currently selected item
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        } else {
            // Pass the "Default" ringtone as the preselected item
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);

        this.mActivity.startActivityForResult(intent, RINGTONE_PICKED);
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A cancelled or failed pick changes nothing and leaves mChanged as it was.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
        case RINGTONE_PICKED: {
            this.mChanged = true;
            final Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            this.handleRingtonePicked(pickedUri);
            break;
        }
        default:
        }
    }

    private void handleRingtonePicked(final Uri pickedUri) {
        // Choosing the default ringtone, or no ringtone, stores null, so the contact falls back to
        // the default.
        if (pickedUri == null || RingtoneManager.isDefault(pickedUri)) {
            this.mCustomRingtone = null;
        } else {
            this.mCustomRingtone = pickedUri.toString();
        }
        this.updateViewTitle();
    }

    private void doToggleSendToVoicemail() {
        this.mChanged = true;
        this.mSendToVoicemailCheckbox.toggle();
        this.mSendToVoicemail = this.mSendToVoicemailCheckbox.isChecked();
        this.updateViewCheckbox();
    }

    private boolean loadData() {
        boolean ok = false;
        if (this.mLookupUri == null) {
            return ok;
        }
        // The cursor is closed in the finally block even if reading a column throws. If no row is
        // found, the fields keep their defaults and false is returned.
        final Cursor c = this.mActivity.getContentResolver().query(
                this.mLookupUri, AGGREGATES_PROJECTION, null, null, null);
        try {
            if (c.moveToFirst()) {
                this.mCustomRingtone = c.getString(COL_CUSTOM_RINGTONE);
                this.mSendToVoicemail = (c.getInt(COL_SEND_TO_VOICEMAIL) != 0);
                ok = true;
            }
        } finally {
            c.close();
        }

        return ok;
    }

    /**
     * Writes both options in a single update. If no row matches, the last path segment is tried as
     * a contact id, e.g. a lookup URI ending in "/42" is retried as Contacts.CONTENT_URI + "/42".
     * Failures and exceptions are only logged, so mChanged stays true.
     */
    public void saveData(final Uri aUri) {
        SpbLog.d(TAG, "saveData: " + aUri);
        if (aUri != null) {
            final ContentValues values = new ContentValues(2);
            values.put(Contacts.CUSTOM_RINGTONE, this.mCustomRingtone);
            values.put(Contacts.SEND_TO_VOICEMAIL, this.mSendToVoicemail);

            try {
                int num = this.mActivity.getContentResolver().update(aUri, values, null, null);
                if (num > 0) {
                    this.mChanged = false;
                } else {
                    // retry with the last path segment as contact id
                    final String lId = aUri.getLastPathSegment();
                    if (lId != null) {
                        final Uri u = Uri.withAppendedPath(Contacts.CONTENT_URI, lId);
                        SpbLog.w(TAG, "lookup failed: " + aUri + " try " + u);
                        num = this.mActivity.getContentResolver().update(u, values, null, null);
                        if (num <= 0) {
                            SpbLog.w(TAG, "update failed: " + u);
                        } else {
                            this.mChanged = false;
                        }
                    }
                }
            } catch (final Exception e) {
                SpbLog.e(TAG, "update failed: " + aUri + " e:" + e);
            }

        }
    }

    public String getRingtone() {
        return this.mCustomRingtone;
    }

    public void setRingtone(final String ringtone) {
        // Setting the same value again, with both null or both equal, is a no-op and does not mark
        // the options as changed.
        if (this.mCustomRingtone == null && ringtone == null || this.mCustomRingtone != null
                && this.mCustomRingtone.equals(ringtone)) {
            return;
        } else {
            this.mChanged = true;
            this.mCustomRingtone = ringtone;
            this.updateViewTitle();
        }
    }

    public boolean checkVoicemailEnabled() {
        return this.mSendToVoicemail;
    }

    public void setVoicemail(final boolean sendToVoicemail) {
        // Only an actual change sets mChanged and refreshes the checkbox.
        if (this.mSendToVoicemail != sendToVoicemail) {
            this.mChanged = true;
            this.mSendToVoicemail = sendToVoicemail;
            this.updateViewCheckbox();
        }
    }
}
