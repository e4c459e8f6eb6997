package com.sonyericsson.android.socialphonebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.MatrixCursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PhoneDisambigDialogTest {

    private static Intent choose(boolean sms, boolean edit) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MatrixCursor phones = new MatrixCursor(new String[] {Phone._ID, Phone.NUMBER});
        phones.addRow(new Object[] {1, "111"});
        phones.addRow(new Object[] {2, "222"});
        new PhoneDisambigDialog(activity, phones, sms, edit).show();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(1);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theChosenNumberIsMessagedDialledOrCalled() {
        Intent sms = choose(true, true);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:222", sms.getDataString());
        Intent dial = choose(false, true);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:222", dial.getDataString());
        Intent call = choose(false, false);
        assertEquals("android.intent.action.CALL_PRIVILEGED", call.getAction());
        assertEquals("tel:222", call.getDataString());
    }
}
