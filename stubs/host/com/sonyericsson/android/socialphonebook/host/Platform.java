/*
 * Sets up what the phone's platform holds and Robolectric lacks: the stand-in providers, the SIM
 * phonebook service, the accounts the phonebook knows, the apps it hands on to, and the binding
 * of the app's own local service (Robolectric hands a bound connection no service). Called by the
 * start runner and by tests, never by the app.
 */
package com.sonyericsson.android.socialphonebook.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncAdapterType;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Directory;

import com.android.internal.telephony.IIccPhoneBook;
import com.sonyericsson.android.socialphonebook.legacy.ImportIntents;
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

    /** The account type of the Exchange app, and the package that serves it. */
    public static final String EXCHANGE_ACCOUNT_TYPE = "com.android.exchange";

    /** The name of the Exchange account installExchangeDirectory() adds. */
    public static final String EXCHANGE_ACCOUNT_NAME = "work@example.com";

    private Platform() {
    }

    /**
     * Registers the stand-in providers under their authorities and adds the phone's accounts
     * with their authenticators. Call once per test (or run) before the app's code runs.
     */
    public static void install() {
        final Context context = RuntimeEnvironment.getApplication();
        // One provider for the contacts and the old contacts API's authority, as on a phone.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY
                + ";" + android.provider.Contacts.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProviderStub.class,
                CallLogProviderStub.AUTHORITIES);
        Robolectric.setupContentProvider(IccProviderStub.class, IccProviderStub.AUTHORITY);
        ShadowServiceManager.addBinderService(IccPhoneBookStub.SERVICE, IIccPhoneBook.class,
                new IccPhoneBookStub());
        Robolectric.setupContentProvider(SmartSearchProviderStub.class,
                SmartSearchProviderStub.AUTHORITY);
        // The contacts import app, an installed package whose activity takes its two actions.
        final ComponentName importApp = new ComponentName(ImportIntents.CONTACTS_IMPORT_PACKAGE,
                ContactsImportAppStub.class.getName());
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(importApp);
        for (String action : new String[] { ImportIntents.SEND_VCARD_LIST_ACTION,
                ImportIntents.BACKUP_MENU_ACTION }) {
            final IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(importApp, filter);
        }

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
     * Adds what a phone with the Exchange app holds for its directory (the global address list):
     * an Exchange account, whose contacts sync, the directory row naming it, and the directory's
     * provider (empty; insert entries at ExchangeDirectoryStub.CONTENT_URI). Call after install().
     */
    public static void installExchangeDirectory() {
        final Context context = RuntimeEnvironment.getApplication();
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType(
                ContactsContract.AUTHORITY, EXCHANGE_ACCOUNT_TYPE, true, true) });
        final AccountManager am = AccountManager.get(context);
        shadowOf(am).addAuthenticator(new AuthenticatorDescription(EXCHANGE_ACCOUNT_TYPE,
                EXCHANGE_ACCOUNT_TYPE, 0, 0, 0, 0));
        am.addAccountExplicitly(new Account(EXCHANGE_ACCOUNT_NAME, EXCHANGE_ACCOUNT_TYPE), null,
                null);
        Robolectric.setupContentProvider(ExchangeDirectoryStub.class,
                ExchangeDirectoryStub.AUTHORITY);
        final ContentValues directory = new ContentValues();
        directory.put(Directory.PACKAGE_NAME, EXCHANGE_ACCOUNT_TYPE);
        directory.put(Directory.DIRECTORY_AUTHORITY, ExchangeDirectoryStub.AUTHORITY);
        directory.put(Directory.ACCOUNT_NAME, EXCHANGE_ACCOUNT_NAME);
        directory.put(Directory.ACCOUNT_TYPE, EXCHANGE_ACCOUNT_TYPE);
        directory.put(Directory.PHOTO_SUPPORT, Directory.PHOTO_SUPPORT_NONE);
        context.getContentResolver().insert(Directory.CONTENT_URI, directory);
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
