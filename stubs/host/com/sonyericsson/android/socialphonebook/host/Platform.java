/*
 * Sets up what the phone's platform holds and Robolectric lacks: the stand-in providers, the SIM
 * phonebook service, the accounts the phonebook knows, and the binding of the app's own local
 * service (Robolectric hands a bound connection no service). Called by the start runner and by
 * tests, never by the app.
 */
package com.sonyericsson.android.socialphonebook.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.provider.ContactsContract;

import com.android.internal.telephony.IIccPhoneBook;
import com.sonyericsson.android.socialphonebook.smartsearch.SmartSearchCachingService;
import com.sonyericsson.android.socialphonebook.smartsearch.SmartSearchContants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The phone's platform for the phonebook: providers under their authorities, and accounts.
 */
public final class Platform {

    /** The account type of the phone's own contacts, and the package that serves it. */
    public static final String LOCAL_ACCOUNT_TYPE = "com.sonyericsson.localcontacts";

    /** The name the phonebook gives the phone's own account. */
    public static final String LOCAL_ACCOUNT_NAME = "Phone contacts";

    /** The account type of the contacts on the SIM card, and the package that serves it. */
    public static final String SIM_ACCOUNT_TYPE = "com.sonyericsson.adncontacts";

    /** The name of the SIM card's account. */
    public static final String SIM_ACCOUNT_NAME = "SIM contacts";

    private Platform() {
    }

    /**
     * Registers the stand-in providers under their authorities and adds the phone's accounts
     * with their authenticators. Call once per test (or run) before the app's code runs.
     */
    public static void install() {
        final Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProviderStub.class,
                CallLogProviderStub.AUTHORITIES);
        Robolectric.setupContentProvider(IccProviderStub.class, IccProviderStub.AUTHORITY);
        ShadowServiceManager.addBinderService(IccPhoneBookStub.SERVICE, IIccPhoneBook.class,
                new IccPhoneBookStub());
        Robolectric.setupContentProvider(SmartSearchProviderStub.class,
                SmartSearchProviderStub.AUTHORITY);

        // A phone always reports its sync adapters; with no account types beyond the phone's own
        // and the SIM's, which the phonebook knows without one, the list is empty.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
        final AccountManager am = AccountManager.get(context);
        for (String[] account : new String[][] {
                { LOCAL_ACCOUNT_NAME, LOCAL_ACCOUNT_TYPE },
                { SIM_ACCOUNT_NAME, SIM_ACCOUNT_TYPE } }) {
            shadowOf(am).addAuthenticator(new AuthenticatorDescription(account[1], account[1],
                    0, 0, 0, 0));
            am.addAccountExplicitly(new Account(account[0], account[1]), null, null);
        }
    }

    /**
     * Binds the app's smart search caching service as a phone's activity manager would: binding
     * creates the service and hands its binder to the connection (Robolectric hands none). Call
     * after install() where the Dialer tab runs; the service then serves smart search.
     */
    public static void bindSmartSearchCachingService() {
        final Context context = RuntimeEnvironment.getApplication();
        final Intent cachingService = new Intent(
                SmartSearchContants.SMART_SEARCH_CACHING_SERVICE_ACTION)
                .setClass(context, SmartSearchCachingService.class);
        final SmartSearchCachingService service = Robolectric.buildService(
                SmartSearchCachingService.class, cachingService).create().get();
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(cachingService,
                        new ComponentName(context, SmartSearchCachingService.class),
                        service.onBind(cachingService));
    }
}
