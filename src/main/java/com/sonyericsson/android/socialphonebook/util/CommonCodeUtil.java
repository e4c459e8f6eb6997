package com.sonyericsson.android.socialphonebook.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sonyericsson.android.socialphonebook.R;

/**
 * General utilities for the tele application. More specifically, utilities for
 * making phone calls.
 */
public class CommonCodeUtil {

    /**
     * Log tag for this class; methods log begin and end around their work and an error on rejected
     * arguments.
     */
    private static final String TAG = "CommonCodeUtil";
    /**
     * Private constructor to disable instantiation
     */
    private CommonCodeUtil() {
    }

    /**
     * Check if phone state is in idle.
     * @param context The application context.
     * @return True if the phone state is in idle.
     *         False if the phone state is not idle.
     */
    public static boolean phoneIsIdle(Context context) {
        SpbLog.begin(TAG);
        boolean idle = false;
        // A null context is logged and reported as not idle, so callers get false rather than an
        // exception.
        if (context == null) {
            SpbLog.e(TAG, "Illegal arguments.");
        } else {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Only CALL_STATE_IDLE counts as idle; a ringing or off-hook phone gives false.
            if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                idle = true;
            }
            SpbLog.end(TAG);
        }
        return idle;
    }

    /**
     * Gets an intent to call a number directly.
     *
     * @param number The phone number to call directly.
     * @return An immediate call intent for the number
     */
    public static Intent getCallIntent(String number) {
        SpbLog.begin(TAG);
        Intent intent = null;
        // A null or empty number yields a null intent, so callers must check the result before
        // starting it.
        if (TextUtils.isEmpty(number)) {
            SpbLog.e(TAG, "Illegal arguments.");
        } else {
            String scheme = null;
            // Numbers that StringUtil.isUriNumber accepts are sent as sip: URIs; all others become
            // tel: URIs.
            if (StringUtil.isUriNumber(number)) {
                scheme = Constants.SCHEME_SIP;
            } else {
                scheme = Constants.SCHEME_TEL;
            }
            // Uri.fromParts encodes the number as the scheme-specific part, so characters such as
            // '#' stay part of the number instead of starting a URI fragment.
            intent = new Intent("android.intent.action.CALL_PRIVILEGED", Uri.fromParts(
                    scheme, number, null));
            // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the call; the call screen
            // is also kept out of the recent tasks list.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            SpbLog.end(TAG);
        }
        return intent;
    }

    /**
     * Gets intent to call with 3rd party applications.
     *
     * @param number The number or address to call.
     * @param protocol The uri prefix put before the number.
     * @return The call intent, or null if the arguments are illegal.
     */
    public static Intent getCallVoipIntent(String number, String protocol) {
        SpbLog.begin(TAG);
        Intent intent = null;
        // A null or empty number or protocol is rejected here; any other protocol value goes on
        // to Uri.parse.
        if (TextUtils.isEmpty(number)
                || TextUtils.isEmpty(protocol)) {
            SpbLog.e(TAG, "Illegal arguments.");
        } else {

            // Uri.parse does no encoding, so protocol and number are joined exactly as given, e.g.
            // "abc:" plus "user1" gives "abc:user1".
            intent = new Intent(Intent.ACTION_CALL, Uri.parse(protocol + number));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            SpbLog.end(TAG);
        }
        return intent;
    }

    /**
     * Interface for trigger call action.
     *
     * @param context The activity.
     * @param number The phone number to call.
     * @return True if the the phone number is called.
     *         False otherwise.
     */
    public static boolean launchCallByNumber(Context context, String number) {
        SpbLog.begin(TAG);
        boolean success;
        if (context == null || TextUtils.isEmpty(number)) {
            SpbLog.e(TAG, "Illegal arguments.");
            success = false;
        } else {
            // Never null here, because the number was checked as non-empty above.
            Intent intent = getCallIntent(number);

            // startActivity throws if no activity handles the intent, so true only means the call
            // activity was started without an exception.
            context.startActivity(intent);
            SpbLog.end(TAG);
            success = true;
        }
        return success;
    }

    /**
     * This method should be called to test whether a number is call back, when
     * empty or special number, it will return true.
     *
     * @param number The number to be tested.
     * @return True if the number is not should get called.
     */
    public static boolean isNotCallBackNumber(String number) {
        // Empty numbers and the special sentinel numbers are both treated as numbers that must not
        // be called back.
        return TextUtils.isEmpty(number) || isSpecialNumber(number);
    }

    /**
     * This method should be called to test whether a number is special number.
     *
     * @param number The number to be tested.
     * @return True if the number is unknown, private or payphone.
     */
    public static boolean isSpecialNumber(String number) {
        boolean isSpecial;
        // The sentinels "-1", "-2" and "-3" must match the ones in getSpecialNumberString, which
        // maps them to unknown, private and payphone.
        isSpecial = "-1".equals(number)
                || "-2".equals(number)
                || "-3".equals(number);

        return isSpecial;
    }

    /**
     * Converts a number from its numeric form to its string version.
     *
     * @param number The number to be shown.
     * @param context The application context.
     * @return String for a number. It could be "(Unknown Number)" or
     *         "(Private Number)" or "(Payphone)", or null for other numbers.
     */
    public static String getSpecialNumberString(Context context, String number) {

        // Any other number, null included, returns null; the context is only used when a sentinel
        // matches.
        String numberStr = null;
        if ("-1".equals(number)) {
            numberStr = context.getString(R.string.unknown);
        } else if ("-2".equals(number)) {
            numberStr = context.getString(R.string.private_num);
        } else if ("-3".equals(number)) {
            numberStr = context.getString(R.string.payphone);
        }
        return numberStr;
    }

    /**
     * Tests whether the given number is the voice mail number.
     *
     * @param context The application context.
     * @param number The phone number to be tested.
     * @return True if is the voice mail.
     *         False otherwise.
     */
    public static boolean isVoiceMail(Context context, String number) {
        SpbLog.begin(TAG);
        boolean equalsVoiceNumber;
        if ((context == null) || TextUtils.isEmpty(number)) {
            SpbLog.e(TAG, "Illegal arguments.");
            equalsVoiceNumber = false;
        } else {
            // Exact string equality is used, so the same number written with different formatting,
            // such as spaces or a leading '+', does not match.
            String voicemail = ((TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE))
                    .getVoiceMailNumber();

            SpbLog.end(TAG);
            equalsVoiceNumber = number.equals(voicemail);
        }
        return equalsVoiceNumber;
    }

    /**
     * Adds a call to voice mail.
     *
     * @param context application context
     * @return True if can make the call to voice mail.
     *         False otherwise.
     */
    public static boolean launchVoiceMail(Context context) {
        SpbLog.begin(TAG);
        boolean success;
        if (context == null) {
            SpbLog.e(TAG, "Illegal arguments.");
            success = false;
        } else {
            Intent intent = new Intent("android.intent.action.CALL_PRIVILEGED",
                    Uri.parse("voicemail:x"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            context.startActivity(intent);
            SpbLog.end(TAG);
            success = true;
        }
        return success;
    }

    /**
     * Opens the dialog to insert a new contact or edit an existing contact with
     * the given number.
     *
     * @param context The application context.
     * @param number The given number.
     * @return True if a new contact or edit an existing contact successfully.
     *         False otherwise.
     */
    public static boolean launchAddToContacts(Context context, String number) {
        SpbLog.begin(TAG);
        boolean success;
        if (context == null || TextUtils.isEmpty(number)) {
            SpbLog.e(TAG, "Illegal arguments.");
            success = false;
        } else {

            // INSERT_OR_EDIT lets the user choose between a new contact and an existing one; the
            // number is prefilled as a phone field.
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.putExtra(Intents.Insert.PHONE, number);
            intent.setType(Contacts.CONTENT_ITEM_TYPE);

            context.startActivity(intent);
            SpbLog.end(TAG);
            success = true;
        }
        return success;
    }

    /**
     * Sends messages to the specified number.
     *
     * @param context The application context.
     * @param number The phone number to send.
     * @return True if can send the messages.
     *         False otherwise.
     */
    public static boolean launchSendMessage(Context context, String number) {
        SpbLog.begin(TAG);
        boolean success;
        if ((context == null) || TextUtils.isEmpty(number)) {
            SpbLog.e(TAG, "Illegal arguments.");
            success = false;
        } else {
            // The number is encoded into the sms: URI by Uri.fromParts, so special characters are
            // kept literally.
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "sms", number, null));

            context.startActivity(sendIntent);
            SpbLog.end(TAG);
            success = true;
        }
        return success;
    }

    /**
     * Parses an string to an Uri.
     *
     * @param uriString The string will be parsed to an uri.
     * @return A newly created Uri.
     */
    public static Uri parseUriOrNull(String uriString) {
        // Null is passed through as null because Uri.parse does not accept a null string.
        return uriString == null ? null : Uri.parse(uriString);
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling
     * method is not null.
     *
     * @param reference an object reference
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    public static <T> T checkNotNull(T reference) {
      if (reference == null) {
        throw new NullPointerException();
      }
      return reference;
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling
     * method is not null.
     *
     * @param reference an object reference
     * @param errorMessage the exception message to use if the check fails
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    public static <T> T checkNotNull(T reference, Object errorMessage) {
      if (reference == null) {
        // String.valueOf turns a null message into "null", so building the exception never fails.
        throw new NullPointerException(String.valueOf(errorMessage));
      }
      return reference;
    }

    /**
     * Ensures that an char sequence passed as a parameter to the calling
     * method is not empty.
     *
     * @param reference an object reference
     * @return the non-null reference that was validated
     * @throws NullPointerException if text empty
     */
    public static CharSequence checkNotNull(CharSequence reference) {
        // Empty text is rejected too, not only null, and both cases throw NullPointerException.
        if (TextUtils.isEmpty(reference)) {
            throw new NullPointerException("CharSequence argument is empty.");
        }
        return reference;
    }

    /**
     * Protected wrapper for cursor.moveToFirst()
     *
     * @param cursor The cursor on which to call moveToFirst.
     * @return Whether the cursor was successfully moved.
     */
    public static boolean moveToFirst(Cursor cursor) {

        // A null or empty cursor gives false; otherwise the cursor is left on its first row.
        if (cursor == null || !cursor.moveToFirst()) {
            SpbLog.e(TAG, "Cursor not valid, could not move to first");
            return false;
        }
        return true;
    }

}
