package com.sonyericsson.android.socialphonebook.util;

import android.telephony.PhoneNumberFormattingTextWatcher;

/**
 * Formats the phone number in the dialer field as it is typed, by the rules of the current
 * locale's country; formatting stops once the text holds characters that are not dialable.
 */
public class SemcPhoneNumberFormattingTextWatcher extends PhoneNumberFormattingTextWatcher {
}
