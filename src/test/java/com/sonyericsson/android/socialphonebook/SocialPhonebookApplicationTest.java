package com.sonyericsson.android.socialphonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;

import com.sonyericsson.android.socialphonebook.host.Platform;
import com.sonyericsson.android.socialphonebook.model.EntityDelta;
import com.sonyericsson.android.socialphonebook.model.EntityDelta.ValuesDelta;
import com.sonyericsson.android.socialphonebook.model.EntitySet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SocialPhonebookApplicationTest {
    private Application mApp;

    @Before
    public void setUp() {
        Platform.install();
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS);
        // The profile keeps one instance per process; each test has an application of its own.
        ReflectionHelpers.setStaticField(LocalProfile.class, "sLocalProfile", null);
    }

    private void setSimNumber(String number) {
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE))
                .setLine1Number(number);
    }

    private ArrayList<ValuesDelta> profilePhones() {
        EntitySet set = EntitySet.fromQueryProfile(mApp.getContentResolver(), null, null, null);
        EntityDelta profile = set.getByRawContactId(LocalProfile.getContactId());
        return profile.getMimeEntries(Phone.CONTENT_ITEM_TYPE);
    }

    @Test
    public void profileLoaderKeepsTheProfileNumberInLineWithTheSim() {
        ContactLoader loader = (ContactLoader) mApp.getApplicationContext()
                .getSystemService(LocalProfile.LOCAL_PROIFLE_SERVICE);
        assertSame(loader, mApp.getSystemService(LocalProfile.LOCAL_PROIFLE_SERVICE));

        setSimNumber("0701234567");
        loader.loadInBackground();
        ContactLoader.Result result = loader.loadInBackground();
        assertTrue(result.isLoaded());
        assertEquals("0701234567", result.getPhone(LocalProfile.getContactId()).get(0));
        assertEquals(LocalProfile.FLAG_PREFIX,
                profilePhones().get(0).getAsString(LocalProfile.FLAG_COLUMN));

        setSimNumber("0709999999");
        loader.loadInBackground();
        ArrayList<ValuesDelta> phones = profilePhones();
        assertEquals(1, phones.size());
        assertEquals("0709999999", phones.get(0).getAsString(Phone.NUMBER));
    }
}
