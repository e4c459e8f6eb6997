/*
 * Wraps the platform and CnapRecords calls the phonebook needs: clearing the missed call
 * notification through TelecomManager, and checking or allowing whether a call log number's
 * network name may be replaced. The methods are stateless static pass-throughs. Only the
 * notification call catches a failure, so the CNAP methods pass on whatever CnapRecords throws.
 */
package com.sonyericsson.android.socialphonebook.legacy;

import android.content.Context;
import android.telecom.TelecomManager;

import com.sonyericsson.android.socialphonebook.util.SpbLog;
import com.sonyericsson.providers.cnap.CnapRecords;

/**
 * The phonebook's calls into the phone's telephony: the missed call notification, and the caller
 * names (CNAP) the network gave for numbers of the call log.
 */
public final class TelephonyStub {

    private static final String TAG = "TelephonyStub";

    private TelephonyStub() {
    }

    /**
     * Removes the platform's missed call notification, as the user has now seen the calls.
     * @param aContext a context
     */
    public static void clearMissedCallNotifications(Context aContext) {
        TelecomManager telecom =
                (TelecomManager) aContext.getSystemService(Context.TELECOM_SERVICE);
        try {
            // A refusal is logged and swallowed, so callers carry on as if the notification were
            // cleared while it actually stays.
            telecom.cancelMissedCallsNotification();
        } catch (SecurityException e) {
            // Only the default dialer may clear the notification.
            SpbLog.w(TAG, "Missed call notification not cleared", e);
        }
    }

    /**
     * @param aContext a context
     * @param aNumber a number of the call log
     * @return true if the network-given name of the number may be replaced by a contact's name
     */
    public static boolean isCnapUpdatable(Context aContext, String aNumber) {
        return CnapRecords.isUpdatable(aContext, aNumber);
    }

    /**
     * Lets the network-given name of the number be replaced by a contact's name from now on.
     * @param aContext a context
     * @param aNumber a number of the call log
     */
    public static void makeCnapUpdatable(Context aContext, String aNumber) {
        CnapRecords.makeUpdatable(aContext, aNumber);
    }
}
