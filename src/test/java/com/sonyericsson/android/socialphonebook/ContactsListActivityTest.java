package com.sonyericsson.android.socialphonebook;

import static org.junit.Assert.assertEquals;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.android.socialphonebook.host.Platform;
import com.sonyericsson.android.socialphonebook.host.RealAsyncQueryHandlerShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandlerShadow.class)
public class ContactsListActivityTest {

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        Platform.install();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    static long insert(ContentResolver resolver, String given, String family, String... numbers) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_TYPE, Platform.LOCAL_ACCOUNT_TYPE);
        values.put(RawContacts.ACCOUNT_NAME, Platform.LOCAL_ACCOUNT_NAME);
        long rawId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values));
        values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.GIVEN_NAME, given);
        values.put(StructuredName.FAMILY_NAME, family);
        resolver.insert(Data.CONTENT_URI, values);
        for (String number : numbers) {
            values = new ContentValues();
            values.put(Data.RAW_CONTACT_ID, rawId);
            values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            values.put(Phone.NUMBER, number);
            values.put(Phone.TYPE, Phone.TYPE_MOBILE);
            resolver.insert(Data.CONTENT_URI, values);
        }
        return rawId;
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    static void idle() {
        // Queries and tasks run on real worker threads; their results come back to the main
        // looper.
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void launcherContactsTabListsTheContactsUnderTheirLettersBelowMe() {
        insert(mResolver, "Bo", "Ek", "0701");
        insert(mResolver, "Anna", "Berg");
        SocialPhonebookActivity launcher = Robolectric.buildActivity(SocialPhonebookActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        ContactsListActivity list = (ContactsListActivity) launcher.getLocalActivityManager()
                .getCurrentActivity();
        assertEquals(launcher, list.getParent());
        assertEquals(Arrays.asList("Me", "A", "Anna Berg", "B", "Bo Ek"), rows(list));
    }

    static List<String> rows(ListActivity aList) {
        ListView lv = aList.getListView();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            out.add(TextUtils.join(" / ", texts(lv.getAdapter().getView(i, null, lv))));
        }
        return out;
    }
}
