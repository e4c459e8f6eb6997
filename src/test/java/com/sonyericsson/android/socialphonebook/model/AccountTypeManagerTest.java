/*
 * Checks how AccountTypeManager sorts accounts by what the contacts sync adapters declare. setUp
 * registers the adapters and adds six accounts through the shadow AccountManager, and each test
 * then reads lists from the manager. The second test adds an account after a first read to show
 * that the manager picks up the change.
 */
package com.sonyericsson.android.socialphonebook.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.SyncAdapterType;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTypeManagerTest {
    private Application mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Only adapters on the contacts authority count. exchange declares uploading, while feed
        // and Z7.mail do not. The calendar adapter sits on another authority, so its cal account
        // never shows.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
            new SyncAdapterType(ContactsContract.AUTHORITY, "com.android.exchange", true, true),
            new SyncAdapterType(ContactsContract.AUTHORITY, "com.example.feed", true, false),
            new SyncAdapterType(ContactsContract.AUTHORITY, "com.seven.Z7.mail", true, false),
            new SyncAdapterType("com.android.calendar", "com.example.calendar", true, true),
        });
        // The local and SIM accounts have no adapter registered here, yet the test expects both of
        // them listed and writable.
        addAccount("Phone contacts", "com.sonyericsson.localcontacts");
        addAccount("SIM", AdnAccountType.ACCOUNT_TYPE);
        addAccount("work", "com.android.exchange");
        addAccount("news", "com.example.feed");
        addAccount("mail", "com.seven.Z7.mail");
        addAccount("cal", "com.example.calendar");
    }

    private void addAccount(String name, String type) {
        shadowOf(AccountManager.get(mContext)).addAccount(new Account(name, type));
    }

    /**
     * Keeps only the names, in list order, so the assertions compare ordering too.
     */
    private static List<String> names(List<AccountWithDataSet> accounts) {
        final List<String> names = new ArrayList<String>();
        for (AccountWithDataSet account : accounts) {
            names.add(account.name);
        }
        return names;
    }

    @Test
    public void listsContactAccountsWritableOnesAndThoseTheGalActionMayUse() {
        AccountTypeManager manager = AccountTypeManager.getInstance(mContext);
        // Order follows the order in which accounts were added. news drops out of the writable
        // list because its adapter does not upload, but mail stays although its adapter does not
        // upload either; the gal filter further drops SIM.
        assertEquals(Arrays.asList("Phone contacts", "SIM", "work", "news", "mail"),
                names(manager.getAccounts(false)));
        assertEquals(Arrays.asList("Phone contacts", "SIM", "work", "mail"),
                names(manager.getAccounts(true)));
        assertEquals(Arrays.asList("Phone contacts", "work", "mail"),
                names(manager.getAccounts(true, "gal")));
        assertFalse(manager.getAccountType("com.example.feed", null).areContactsWritable());
        assertNull(manager.getAccountType("com.example.calendar", null));
        assertEquals("Phone", manager.getAccountType("com.sonyericsson.localcontacts", null)
                .getDisplayLabel(mContext));
    }

    @Test
    public void loadsTheAccountsAgainAfterTheyChange() {
        AccountTypeManager manager = AccountTypeManager.getInstance(mContext);
        assertEquals(4, manager.getAccounts(true).size());
        // A second exchange account raises the writable count from 4 to 5 on the same manager
        // instance.
        addAccount("home", "com.android.exchange");
        assertEquals(5, manager.getAccounts(true).size());
    }
}
