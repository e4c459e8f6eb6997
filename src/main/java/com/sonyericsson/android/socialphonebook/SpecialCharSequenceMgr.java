/*
 * Recognises special codes typed on the dialer and acts on each. handleChars tries the IMEI code,
 * then the secret code form, then the SIM entry form, and stops at the first that matches, so an
 * input is acted on at most once. The SIM entry lookup is the only asynchronous case. Its
 * QueryHandler is kept in one static field so that a newer lookup, onPause or onDestroy can cancel
 * it, and the handler clears that field itself when its result arrives.
 * handleSktDebugScreenLaunchCode is separate and is never tried by handleChars.
 */
package com.sonyericsson.android.socialphonebook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.sonyericsson.android.socialphonebook.legacy.TelephonyConstant;
import com.sonyericsson.android.socialphonebook.model.AdnAccountType;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

/**
 * Handles the special codes typed on the dialer: "*#06#" shows the IMEI, "*#*#CODE#*#*" sends
 * the secret code broadcast, and "N#" (one to three digits) fills the dialer field with the
 * number of entry N of the SIM phonebook. The SIM lookup runs in the background with a progress
 * dialog, which onPause and onDestroy take down.
 */
public final class SpecialCharSequenceMgr {

    private static final String TAG = "SpecialCharSequenceMgr";

    private static final String MMI_IMEI_DISPLAY = "*#06#";
    private static final String SECRET_CODE_PREFIX = "*#*#";
    private static final String SECRET_CODE_SUFFIX = "#*#*";

    /**
     * The code that opens SK Telecom's network debug screen ("DEBUG" on the keypad), and the
     * operator (MCC and MNC) whose network answers it.
     */
    private static final String SKT_DEBUG_SCREEN_CODE = "##33284#";
    private static final String SKT_OPERATOR = "45005";

    /** The SIM phonebook's columns. */
    private static final String ADN_NUMBER_COLUMN = "number";

    /** The SIM lookup in flight, null when there is none. */
    private static QueryHandler sPreviousAdnQueryHandler;

    private SpecialCharSequenceMgr() {
    }

    /**
     * Acts on a special code.
     * @param aContext the dialer
     * @param aInput the text of the dialer field
     * @param aTextField the dialer field, filled in by a SIM lookup
     * @return true if the input was a special code; the caller then clears the field
     */
    public static boolean handleChars(Context aContext, String aInput, EditText aTextField) {
        // The three forms cannot match the same input: the IMEI code is five characters, past the
        // four the SIM form allows, and a secret code needs more than eight. The order therefore
        // only decides which checks run, not which one wins.
        return handleIMEIDisplay(aContext, aInput)
                || handleSecretCode(aContext, aInput)
                || handleAdnEntry(aContext, aInput, aTextField);
    }

    /**
     * @param aContext the dialer
     * @param aInput the text of the dialer field
     * @return true if the input is the code of the operator's debug screen, which must be sent
     *         to the network as a call; only on SK Telecom's network
     */
    public static boolean handleSktDebugScreenLaunchCode(Context aContext, String aInput) {
        if (!SKT_DEBUG_SCREEN_CODE.equals(aInput)) {
            return false;
        }
        TelephonyManager tm =
                (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
        // The check is made against the network the phone is on at this moment; on any other
        // network the code is treated as an ordinary number.
        return SKT_OPERATOR.equals(tm.getNetworkOperator());
    }

    /**
     * Cancels a SIM lookup in flight, as the dialer leaves the screen.
     */
    public static void onPause() {
        cancelAdnQuery();
    }

    /**
     * Cancels a SIM lookup in flight, as the dialer ends.
     */
    public static void onDestroy() {
        cancelAdnQuery();
    }

    /**
     * Does nothing when no lookup is in flight. Nulling the field afterwards means onPause
     * followed by onDestroy cancels only once.
     */
    private static void cancelAdnQuery() {
        if (sPreviousAdnQueryHandler != null) {
            sPreviousAdnQueryHandler.cancel();
            sPreviousAdnQueryHandler = null;
        }
    }

    private static boolean handleIMEIDisplay(Context aContext, String aInput) {
        if (!MMI_IMEI_DISPLAY.equals(aInput)) {
            return false;
        }
        TelephonyManager tm =
                (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = null;
        try {
            // A refusal to read the IMEI is only logged. The dialog still shows, with the unknown
            // string in its place, and either way the input counts as handled.
            imei = tm.getImei();
        } catch (SecurityException e) {
            SpbLog.w(TAG, "IMEI not readable", e);
        }
        new AlertDialog.Builder(aContext)
                .setTitle(R.string.imei)
                .setMessage(imei != null ? imei : aContext.getString(R.string.unknown))
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(false)
                .show();
        return true;
    }

    /**
     * "*#*#CODE#*#*" is broadcast as android_secret_code://CODE for the application that owns
     * the code.
     */
    private static boolean handleSecretCode(Context aContext, String aInput) {
        int len = aInput.length();
        // The input must be longer than prefix and suffix together (eight characters), so the code
        // between them has at least one character; "*#*##*#*" alone is rejected. Example:
        // "*#*#123#*#*" has length 11, passes, and the substring from 4 to 8 gives the code "123".
        if (len <= SECRET_CODE_PREFIX.length() + SECRET_CODE_SUFFIX.length()
                || !aInput.startsWith(SECRET_CODE_PREFIX)
                || !aInput.endsWith(SECRET_CODE_SUFFIX)) {
            return false;
        }
        String code = aInput.substring(SECRET_CODE_PREFIX.length(),
                len - SECRET_CODE_SUFFIX.length());
        // The broadcast goes out whether or not any receiver owns the code, and the input is
        // reported as handled regardless.
        Intent intent = new Intent(TelephonyConstant.Intents.SECRET_CODE_ACTION,
                Uri.parse("android_secret_code://" + code));
        aContext.sendBroadcast(intent);
        return true;
    }

    /**
     * "N#" with N of one to three digits looks up entry N (from 1) of the SIM phonebook and puts
     * its number into the dialer field.
     */
    private static boolean handleAdnEntry(Context aContext, String aInput, EditText aTextField) {
        int len = aInput.length();
        // Two to four characters ending in "#" leave one to three characters for N; "#" alone and
        // "1234#" are rejected here.
        if (len < 2 || len > 4 || !aInput.endsWith("#")) {
            return false;
        }
        int index;
        try {
            // parseInt rejects letters and symbols, so "*#" returns false here; "0#" and "00#"
            // parse to 0 and are rejected just below.
            index = Integer.parseInt(aInput.substring(0, len - 1));
        } catch (NumberFormatException e) {
            return false;
        }
        // Zero is rejected because entries count from 1. Without a field there is nowhere to put
        // the number, so the input is not claimed.
        if (index <= 0 || aTextField == null) {
            return false;
        }
        // Only one lookup runs at a time: one still in flight is cancelled, which also dismisses
        // its dialog, before the new one takes its place in the static field.
        cancelAdnQuery();
        ProgressDialog dialog = new ProgressDialog(aContext);
        dialog.setTitle(R.string.simContacts_title);
        dialog.setMessage(aContext.getText(R.string.simContacts_emptyLoading));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        // The handler gets the 0-based cursor position, so typing "3#" asks for position 2, the
        // third row.
        QueryHandler handler = new QueryHandler(aContext, aTextField, dialog, index - 1);
        // Backing out of the dialog cancels the query and marks the handler, so a late result does
        // not fill the field.
        dialog.setOnCancelListener(d -> handler.cancel());
        dialog.show();
        // The field is set before startQuery so that cancelAdnQuery can reach this handler from
        // the moment the query is queued.
        sPreviousAdnQueryHandler = handler;
        // Token 0 is the one QueryHandler.cancel passes to cancelOperation. With no selection or
        // sort order, position N follows the provider's own row order.
        handler.startQuery(0, null, AdnAccountType.ADN_URI, new String[] {
            ADN_NUMBER_COLUMN
        }, null, null, null);
        return true;
    }

    /**
     * Reads the SIM phonebook in the background and fills the dialer field with the number at
     * the wanted position, unless cancelled first.
     */
    private static class QueryHandler extends AsyncQueryHandler {
        private final EditText mTextField;
        private final ProgressDialog mDialog;
        private final int mPosition;
        /**
         * Checked when the result arrives, because cancelOperation cannot stop a query that has
         * already started.
         */
        private boolean mCanceled;

        QueryHandler(Context aContext, EditText aTextField, ProgressDialog aDialog,
                int aPosition) {
            super(aContext.getContentResolver());
            mTextField = aTextField;
            mDialog = aDialog;
            mPosition = aPosition;
        }

        /**
         * Runs from the dialog's cancel listener and from cancelAdnQuery. The isShowing check
         * keeps a second call from dismissing the dialog again.
         */
        void cancel() {
            mCanceled = true;
            cancelOperation(0);
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

        @Override
        protected void onQueryComplete(int aToken, Object aCookie, Cursor aCursor) {
            // The static field is cleared only if it still points here. A newer lookup may have
            // replaced this one, and clearing it would put that lookup beyond onPause's reach.
            if (sPreviousAdnQueryHandler == this) {
                sPreviousAdnQueryHandler = null;
            }
            // The dialog goes away on every result, including a cancelled or null one.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            if (aCursor == null) {
                return;
            }
            try {
                // moveToPosition fails when the SIM has fewer entries than N, leaving the field as
                // typed, and a cancelled lookup never writes. Index 0 is the only projected
                // column, the number. The cursor is closed on every path that has one.
                if (!mCanceled && aCursor.moveToPosition(mPosition)) {
                    String number = aCursor.getString(0);
                    mTextField.setText(number);
                }
            } finally {
                aCursor.close();
            }
        }
    }
}
