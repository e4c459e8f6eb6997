package com.sonyericsson.android.socialphonebook.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsPreferencesTest {

    @Test
    public void ordersArePrimaryUntilTheUserChoosesOtherwise() {
        Context context = RuntimeEnvironment.getApplication();
        ContactsPreferences prefs = new ContactsPreferences(context);
        assertEquals(ContactsPreferences.DISPLAY_ORDER_PRIMARY, prefs.getDisplayOrder());
        assertEquals(ContactsPreferences.SORT_ORDER_PRIMARY, prefs.getSortOrder());

        Settings.System.putInt(context.getContentResolver(), ContactsPreferences.SORT_ORDER, 2);
        assertEquals(2, prefs.getSortOrder());
        assertEquals(ContactsPreferences.DISPLAY_ORDER_PRIMARY, prefs.getDisplayOrder());
        Settings.System.putInt(context.getContentResolver(), ContactsPreferences.DISPLAY_ORDER, 2);
        assertEquals(2, ContactsPreferences.getInstance(context).getDisplayOrder());
    }
}
