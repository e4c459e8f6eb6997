/*
 * Checks SpecialCharSequenceMgr on dialer input. A complete secret code is sent as a broadcast and
 * reported as handled, while a bare prefix, a phone number and a non-matching debug code are left
 * alone. An entry number followed by # looks up the SIM's ADN entries and fills the field with the
 * matching number once the lookup finishes.
 */
package com.sonyericsson.android.socialphonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sonyericsson.android.socialphonebook.host.IccProviderStub;
import com.sonyericsson.android.socialphonebook.model.AdnAccountType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpecialCharSequenceMgrTest {

    @Test
    public void secretCodesAreBroadcastAndOtherInputIsLeft() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(activity);
        // The prefix alone is not a code, so nothing is handled.
        assertFalse(SpecialCharSequenceMgr.handleChars(activity, "*#*#", field));
        assertFalse(SpecialCharSequenceMgr.handleChars(activity, "0701234567", field));
        assertFalse(SpecialCharSequenceMgr.handleSktDebugScreenLaunchCode(activity, "123"));
        assertTrue(SpecialCharSequenceMgr.handleChars(activity, "*#*#4636#*#*", field));
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Takes the newest broadcast; the digits between the markers end up as the data's
        // authority under the android_secret_code scheme.
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("android.provider.Telephony.SECRET_CODE", intent.getAction());
        assertEquals("android_secret_code://4636", intent.getDataString());
    }

    @Test
    public void anEntryNumberFillsTheFieldFromTheSim() throws InterruptedException {
        // Registers IccProviderStub under its authority so inserts and queries on
        // AdnAccountType.ADN_URI reach it; the loop then stores two entries in order.
        Robolectric.setupContentProvider(IccProviderStub.class, IccProviderStub.AUTHORITY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String number : new String[] {"111", "222"}) {
            ContentValues values = new ContentValues();
            values.put("tag", "n" + number);
            values.put("number", number);
            activity.getContentResolver().insert(AdnAccountType.ADN_URI, values);
        }
        EditText field = new EditText(activity);
        // Given 2#, the field must end up with 222, the second entry inserted, not 111;
        // handleChars returns true at once while the number arrives later.
        assertTrue(SpecialCharSequenceMgr.handleChars(activity, "2#", field));
        // Polls at most 50 times, 20 ms apart, about one second in all, idling the main looper
        // each time so the posted result can reach the field; it stops as soon as the field has
        // text.
        for (int i = 0; i < 50 && field.length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("222", field.getText().toString());
    }
}
