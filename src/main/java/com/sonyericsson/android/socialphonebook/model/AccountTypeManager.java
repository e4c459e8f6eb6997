/*
 * Builds and caches, per application context, a map from account type name to AccountType, plus
 * the lists of all contacts accounts and of writable ones. These come from the account manager and
 * from the sync adapters for the contacts authority. Every public getter is synchronized and calls
 * ensureLoaded first, which rebuilds all three collections only while mLoaded is false. The
 * accounts listener only clears that flag, so the reload happens lazily on the next query. Types
 * are registered in a fixed order: local first, then SIM, then the sync adapter types, and a sync
 * adapter never replaces a type already registered.
 */
package com.sonyericsson.android.socialphonebook.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.OnAccountsUpdateListener;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.util.BannedAction;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Knows the account types that hold contacts and the accounts of those types, as the account
 * manager and the contacts sync adapters report them: the phone's local account, the SIM
 * account, the accounts that {@link SevenAccountType} supports and a {@link BaseAccountType} for
 * every other type with a contacts sync adapter. Loaded on first use and again after the
 * accounts change.
 */
public class AccountTypeManager {
    private static final String TAG = "AccountTypeManager";

    /** The account type of the contacts kept on the phone. */
    private static final String LOCAL_ACCOUNT_TYPE = "com.sonyericsson.localcontacts";

    /**
     * Replaced whenever a caller passes a context of a different application; access is guarded by
     * the static synchronized getInstance.
     */
    private static AccountTypeManager sInstance;

    private final Context mContext;
    private final HashMap<String, AccountType> mAccountTypes = new HashMap<String, AccountType>();
    private final ArrayList<AccountWithDataSet> mAccounts = new ArrayList<AccountWithDataSet>();
    private final ArrayList<AccountWithDataSet> mWritableAccounts =
            new ArrayList<AccountWithDataSet>();
    /**
     * Cleared by the accounts listener and set at the end of ensureLoaded, always under this
     * object's monitor.
     */
    private boolean mLoaded = false;

    private final OnAccountsUpdateListener mAccountsListener = new OnAccountsUpdateListener() {
        public void onAccountsUpdated(Account[] accounts) {
            // The listener was registered with a null handler, so the account manager calls it on
            // the main thread. It takes the same lock as the getters before clearing the flag.
            synchronized (AccountTypeManager.this) {
                mLoaded = false;
            }
        }
    };

    /**
     * Returns the manager of the application the context belongs to.
     * @param context A context.
     */
    public static synchronized AccountTypeManager getInstance(Context context) {
        final Context appContext = context.getApplicationContext();
        // Comparing the stored context keeps one manager per application context; a different
        // context builds a new manager with its own listener.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new AccountTypeManager(appContext);
        }
        return sInstance;
    }

    private AccountTypeManager(Context context) {
        mContext = context;
        // Passing false means the listener is not called at once; the first load comes from
        // mLoaded starting out false.
        AccountManager.get(context).addOnAccountsUpdatedListener(mAccountsListener, null, false);
    }

    /**
     * Returns the accounts that hold contacts.
     * @param writableOnly Whether only accounts whose contacts can be written are returned.
     */
    public synchronized List<AccountWithDataSet> getAccounts(boolean writableOnly) {
        ensureLoaded();
        // Returns a copy, so callers can change the list without touching the cache, and a later
        // reload cannot change what they hold.
        return new ArrayList<AccountWithDataSet>(writableOnly ? mWritableAccounts : mAccounts);
    }

    /**
     * Returns the accounts that hold contacts, less those whose type may not take the action.
     * @param writableOnly Whether only accounts whose contacts can be written are returned.
     * @param action The action, as named in the banned actions of the configuration.
     */
    public synchronized List<AccountWithDataSet> getAccounts(boolean writableOnly,
            String action) {
        final List<AccountWithDataSet> accounts = getAccounts(writableOnly);
        // readActions maps action names to lists of account types. When the action has no entry,
        // the copy is returned unfiltered.
        final ArrayList<String> bannedTypes = BannedAction.readActions(mContext).get(action);
        if (bannedTypes != null) {
            final Iterator<AccountWithDataSet> it = accounts.iterator();
            while (it.hasNext()) {
                // Removing through the iterator avoids a ConcurrentModificationException, and it
                // only edits the returned copy.
                if (bannedTypes.contains(it.next().type)) {
                    it.remove();
                }
            }
        }
        return accounts;
    }

    /**
     * Returns the account type of the given type and data set, or null if it holds no contacts.
     * @param accountType The account type.
     * @param dataSet The data set, or null.
     */
    public synchronized AccountType getAccountType(String accountType, String dataSet) {
        ensureLoaded();
        final AccountType type = mAccountTypes.get(accountType);
        // Only one type is kept per type name, so the data set must match exactly. For example, a
        // null dataSet matches only a type whose dataSet is also null.
        return type != null && TextUtils.equals(type.dataSet, dataSet) ? type : null;
    }

    private void ensureLoaded() {
        if (mLoaded) {
            return;
        }
        // Clearing first makes each load a full rebuild, so types and accounts that have gone away
        // disappear.
        mAccountTypes.clear();
        mAccounts.clear();
        mWritableAccounts.clear();

        final AccountManager am = AccountManager.get(mContext);
        final HashMap<String, AuthenticatorDescription> authenticators =
                new HashMap<String, AuthenticatorDescription>();
        // Keyed by type so that labels and resource packages can be looked up per account type
        // below; a later authenticator with the same type replaces an earlier one.
        for (AuthenticatorDescription auth : am.getAuthenticatorTypes()) {
            authenticators.put(auth.type, auth);
        }

        // The phone's local type is always writable, uses no foreign package and takes its label
        // from this application's resources.
        final AccountType local = new BaseAccountType(mContext, LOCAL_ACCOUNT_TYPE,
                null, true);
        local.titleRes = R.string.account_phone;
        mAccountTypes.put(LOCAL_ACCOUNT_TYPE, local);
        // The SIM type is registered even when no authenticator exists for it. Its package is then
        // null, it gets no title, and its label falls back to its type name.
        addAccountType(new AdnAccountType(mContext,
                packageOf(authenticators.get(AdnAccountType.ACCOUNT_TYPE))), authenticators);

        for (SyncAdapterType sync : ContentResolver.getSyncAdapterTypes()) {
            // Only adapters for the contacts authority count. A type already registered (local,
            // SIM or an earlier adapter) is skipped, so a type with several contacts adapters
            // takes the first one reported.
            if (ContactsContract.AUTHORITY.equals(sync.authority)
                    && !mAccountTypes.containsKey(sync.accountType)) {
                final String resPackageName = packageOf(authenticators.get(sync.accountType));
                if (SevenAccountType.isSupportedAccount(sync.accountType)) {
                    addAccountType(new SevenAccountType(mContext, sync.accountType,
                            resPackageName), authenticators);
                } else {
                    // Writability follows whether the adapter uploads changes. For example, a
                    // download-only adapter yields a type whose accounts go into mAccounts but not
                    // into mWritableAccounts.
                    addAccountType(new BaseAccountType(mContext, sync.accountType,
                            resPackageName, sync.supportsUploading()), authenticators);
                }
            }
        }

        // Accounts whose type is not in the map (no contacts adapter, and neither local nor SIM)
        // are left out; the data set is always null here.
        for (Account account : am.getAccounts()) {
            final AccountType type = mAccountTypes.get(account.type);
            if (type != null) {
                final AccountWithDataSet withDataSet =
                        new AccountWithDataSet(account.name, account.type, null);
                mAccounts.add(withDataSet);
                // The same object goes into both lists.
                if (type.areContactsWritable()) {
                    mWritableAccounts.add(withDataSet);
                }
            }
        }
        SpbLog.d(TAG, "loaded " + mAccountTypes.size() + " account types, "
                + mAccounts.size() + " accounts");
        // Set last, so a failure part way through leaves mLoaded false and the next call rebuilds
        // from scratch.
        mLoaded = true;
    }

    /**
     * Adds the type, with the label of its authenticator when there is one.
     */
    private void addAccountType(AccountType type,
            HashMap<String, AuthenticatorDescription> authenticators) {
        final AuthenticatorDescription auth = authenticators.get(type.accountType);
        // A labelId of 0 means the authenticator gives no label, so the type keeps its own
        // titleRes. The local type is put directly and never reaches this step.
        if (auth != null && auth.labelId != 0) {
            type.titleRes = auth.labelId;
        }
        mAccountTypes.put(type.accountType, type);
    }

    private static String packageOf(AuthenticatorDescription auth) {
        // Null when the type has no authenticator, which makes AccountType read the label from
        // this application's resources.
        return auth != null ? auth.packageName : null;
    }
}
