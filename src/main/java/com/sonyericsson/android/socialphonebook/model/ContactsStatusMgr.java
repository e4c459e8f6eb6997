/*
 * Keeps two static caches filled from the contacts provider: the non-deleted raw contacts of each
 * contact, and one status entry per raw contact. It fills list views with a contact's newest
 * status, its account, and scaled icons taken from those caches. A refresh runs the status query
 * first and then, from that query's callback, the raw contact query, which is parsed on a worker
 * thread. Each query replaces its map as a whole and posts the caller's Runnable on mHandler. A
 * content observer on status updates waits 3.5 s after the last change and then refreshes, or,
 * while paused, records the change so resume() can replay it.
 */
package com.sonyericsson.android.socialphonebook.model;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.StatusUpdates;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.util.Destroyable;
import com.sonyericsson.android.socialphonebook.util.ImageUtil;
import com.sonyericsson.android.socialphonebook.util.PhoneLocalAccountUtils;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Manage contact status.
 */
public final class ContactsStatusMgr {
    /**
     * Log tag passed to every SpbLog call in this class and its nested classes.
     */
    private static final String TAG = "ContactsStatusMgr";

    // Setting value meaning that statuses of all services are shown.
    private static final String DISPLAY_SERVICE_ALL =
        "com.sonyericsson.android.socialphonebook.SpbPreferenceActivity.SELECT_ALL";

    /**
     * Key is a resource URI string and value is a drawable scaled to STATUS_ICON_SIZE. Lookup and
     * insertion lock on the map itself; refresh() empties it.
     */
    private static final HashMap<String, Drawable> sStatusIconCache = new HashMap<String, Drawable>();
    /**
     * Created on the constructing thread. Delayed refreshes, the observer's debounce and every
     * completion callback run on it.
     */
    private Handler mHandler;
    /**
     * Null until startObservering and again after stopObservering; refresh() takes null to mean no
     * observer is registered yet.
     */
    private StatusObserver mObserver;
    /**
     * Collectors whose queries are still pending, so that destroy() can cancel them. Each
     * collector removes itself when its query finishes.
     */
    private final LinkedList<Destroyable> mDestroyableList;
    private final Context mContext;
    /**
     * False between pause() and resume(). While false, an observer-triggered refresh is deferred
     * rather than run; explicit refresh() calls are not affected.
     */
    private boolean mActive;
    /**
     * Set when a debounced change fires while paused, so resume() knows to replay it.
     */
    private boolean mMissedUpdate;
    /**
     * Contact id mapped to that contact's non-deleted raw contacts. Every array stored here has at
     * least one element. ContactCollector replaces the whole map.
     */
    private static HashMap<Long, RawContact[]> sRawContctsMap =
        new HashMap<Long, RawContact[]>();
    /**
     * Raw contact id mapped to its status entry. If several rows share one raw contact id, only
     * the last row read is kept.
     */
    private static HashMap<Long, ContactStatusEntry> sRawStatusCache =
        new HashMap<Long, ContactStatusEntry>();
    /**
     * Null or empty hides all statuses, DISPLAY_SERVICE_ALL allows any package, and any other
     * value limits statuses to that package. It is shared by every instance.
     */
    private static String sSelectedPackage = DISPLAY_SERVICE_ALL;

    // Invalidate is lazy processed at one second later.
    private static final long QUERY_DELAY_MSEC = 1000;

    /**
     * The collectors find each column by name, so the order of this array does not matter to them.
     */
    private static final String[] RAWCONTACT_PROJECTION = new String[] {
        RawContacts._ID,
        RawContacts.CONTACT_ID,
        RawContacts.ACCOUNT_TYPE,
        RawContacts.ACCOUNT_NAME,
        RawContacts.SOURCE_ID,
    };

    /**
     * Only rows with a non-null status resource package are requested with these columns, so each
     * entry has a package.
     */
    private static final String[] STATUS_PROJECTION = new String[] {
        ContactsContract.Data.RAW_CONTACT_ID,
        StatusUpdates.STATUS,
        StatusUpdates.STATUS_TIMESTAMP,
        StatusUpdates.STATUS_RES_PACKAGE,
        StatusUpdates.STATUS_ICON,
        StatusUpdates.STATUS_LABEL,
    };

    // Status icon size.
    private static final int STATUS_ICON_SIZE = 16;

    /**
     * Debounce delay in milliseconds between the last observed change and the refresh it triggers.
     */
    private static final int CHANGE_CALLBACK_DELAY = 3500;

    /**
     * ContactsStatusMgr collects contact and status data from the database. The
     * getXXX methods are intented to be called from UI thread and read from
     * static variables provided by this class. When some changes in contact or
     * status are found, static variables are updated and the provided callback
     * method is called.
     * @param aActivity activity whose application context is used
     */
    public ContactsStatusMgr(Activity aActivity) {
        // new Handler() binds to the current thread's Looper, so the manager must be built on a
        // thread that has one, such as the UI thread.
        mHandler = new Handler();
        // The application context is kept instead of the activity, so the manager holds no
        // reference to the activity.
        mContext = aActivity.getApplicationContext();
        mDestroyableList = new LinkedList<Destroyable>();
    }

    /**
     * Get contact status.
     * @param aContext context to get packageManager
     * @param aContactId contact id to search status
     * @param aStatusView status text will be set to this view
     * @param aIconView status icon will be set to this view
     * @return true if the status text and icon is set properly, otherwise false
     */
    public static boolean getContactStatus(Context aContext, long aContactId,
            TextView aStatusView, ImageView aIconView) {
        // Stays false unless at least one matching entry with a positive timestamp is found.
        boolean  ret = false;
        // When the setting is null or empty, the method returns false and leaves both views
        // unchanged.
        if (sSelectedPackage == null || sSelectedPackage.length() == 0) {
            // Status cannot be shown
            return ret;
        }
        // "All" status package is shown as null
        String displayServicePackage =
            DISPLAY_SERVICE_ALL.equals(sSelectedPackage) ? null
                        : sSelectedPackage;

        // Get the whole RawContacts of the aContactId
        RawContact[] rawContactIds = sRawContctsMap.get(aContactId);

        // Because the comparison below is strict and starts from 0, entries with a timestamp of 0
        // or less are never chosen. On a tie the earliest raw contact wins: timestamps 500, 900,
        // 900 pick the second entry.
        long latestTimsStamp = 0;
        ContactStatusEntry latestStatus = null;
        Drawable icon = null;

        // A contact that is not yet loaded, or has no non-deleted raw contacts, returns false with
        // the views untouched.
        if (rawContactIds != null) {
            // Search latest status entry
            for (RawContact rawContact : rawContactIds) {
                ContactStatusEntry entry =
                    sRawStatusCache.get(rawContact.mRawContactId);

                // Skip when : status object does not exist or setting is not
                // "All" and entry package is not same as setting value.
                if (entry != null &&
                        (displayServicePackage == null || displayServicePackage
                                .equals(entry.getPackage()))) {
                    if (entry.getTimestamp() > latestTimsStamp) {
                        ret = true;
                        latestTimsStamp = entry.getTimestamp();
                        latestStatus = entry;
                        // The icon is looked up again each time a newer entry takes the lead. It
                        // may be null while ret is already true.
                        icon = getCachedStatusIcon(
                                aContext, latestStatus.getIconUri());
                    }
                }
            }

            // Set status to the target views
            if (latestStatus != null) {
                // Views change only when some entry matched, so otherwise the caller's previous
                // content stays in place.
                aStatusView.setText(latestStatus.getStatus());
                aIconView.setImageDrawable(icon);
            }
        }
        return ret;
    }

    /**
     * Get information about the account which the contact belongs to.
     * @param aContext Context
     * @param aContactId contact id to be accessed
     * @param aAccountView text view to set account information
     * @param aIconView image view to set account icon
     * @return true if account information is set properly, otherwise false
     */
    public static boolean getContactAccount(Context aContext,
            long aContactId, TextView aAccountView, ImageView aIconView) {
        boolean ret = true;
        RawContact[] rawContactIds = sRawContctsMap.get(aContactId);

        // Returns false and leaves the views untouched when the contact is unknown or either view
        // is null.
        if (rawContactIds == null || aAccountView == null || aIconView == null) {
            ret = false;
        } else if (rawContactIds.length > 1) {
            aAccountView.setText(aContext.getResources().getString(
                    R.string.spb_strings_gen_linked_contact_txt));
            aAccountView.setVisibility(View.VISIBLE);
            aIconView.setVisibility(View.GONE);
        } else {
            // Index 0 is present because ContactCollector stores only non-empty arrays.
            String accountType = rawContactIds[0].mAccountType;
            String accountName = rawContactIds[0].mAccountName;
            // Phone-local raw contacts get a fixed label and icon. Other accounts show the account
            // name and the small icon of the matching authenticator.
            if (PhoneLocalAccountUtils.isPhoneLocalAccount(accountType,
                    accountName)) {
                aAccountView.setText(R.string.account_phone);
                aIconView
                        .setImageResource(R.drawable.spb_gen_two_row_list_phone_contact_icn);
            } else {
                aAccountView.setText(accountName);
                // The icon may be null when no authenticator has this type, and it is then cleared
                // from the view.
                aIconView.setImageDrawable(getAccountSmallIcon(aContext,
                        accountType));
            }
            aAccountView.setVisibility(View.VISIBLE);
            aIconView.setVisibility(View.VISIBLE);
        }

        return ret;
    }

    /**
     * Get small account icon for given account type name.
     * @param aAccountType the account type name which icon is wanted for
     * @param aContext Context to get icon
     * @return the Drawable of the icon
     */
    public static Drawable getAccountSmallIcon(Context aContext,
            String aAccountType) {
        Drawable icon = null;
        SpbLog.v(TAG, "getAccountIcon " + aAccountType);
        if (aAccountType == null) {
            // Bad account type.
            return icon;
        }

        AccountManager am = (AccountManager) aContext
                .getSystemService(Context.ACCOUNT_SERVICE);

        // Describes every authenticator registered with AccountManager, and each description
        // carries its type, package and icon id.
        AuthenticatorDescription[] auths = am.getAuthenticatorTypes();
        if (auths == null) {
            // No accounts!
            return icon;
        }

        for (AuthenticatorDescription auth : auths) {
            // The first authenticator whose type equals the account type decides the icon.
            if (auth.type.equals(aAccountType)) {
                String authPkgName = auth.packageName;
                int authIconId = auth.iconId;
                // Goes through the status icon cache, so the account icon is scaled to 16x16 and
                // cached under a URI built from the package name and icon id.
                icon = getCachedStatusIcon(aContext, authPkgName, authIconId);
                break;
            }
        }
        return icon;
    }

    private static Drawable getCachedStatusIcon(Context aContext, String aPkg,
            long aId) {
        String uri = "android.resource://" + aPkg + "/drawable/" + aId;
        return getCachedStatusIcon(aContext, uri);
    }

    private static Drawable getCachedStatusIcon(Context aContext, String aResourceUri) {
        Drawable icon = null;

        if (aResourceUri == null) {
            SpbLog.w(TAG, "no resource URI");
            return icon;
        }

        // The lookup and the load both happen under the cache lock, so a second caller asking for
        // the same URI waits and then finds the cached drawable.
        synchronized (sStatusIconCache) {
            icon = sStatusIconCache.get(aResourceUri);
            // Only successful loads are cached, so a URI whose resource is missing is tried again
            // on every call.
            if (icon == null) {
                Drawable rimage = null;
                if (aResourceUri != null) {
                    try {
                        // Any exception from parsing or loading is logged and leaves rimage null.
                        rimage = getResourceImage(aContext, Uri
                                .parse(aResourceUri));
                    } catch (Exception e) {
                        SpbLog.e(TAG, "get image from " + aResourceUri
                                + " failed with " + e);
                    }
                }
                if (rimage != null) {
                    // Scaled to a square of STATUS_ICON_SIZE before caching, so every cached icon
                    // has the same size.
                    icon = ImageUtil.getScaledDrwable(aContext,
                            rimage, STATUS_ICON_SIZE,
                            STATUS_ICON_SIZE);
                    sStatusIconCache.put(aResourceUri, icon);
                }
            }
        }
        return icon;
    }

    /**
     * Store the preference to desplay status.
     * @param aPackage setting of status.
     */
    public static void setDisplayServicePackage(String aPackage) {
        // Read by the next getContactStatus call. Passing null or an empty string hides statuses.
        sSelectedPackage = aPackage;
    }

    /**
     * Get the stored status package setting.
     * @return The stored status package setting.
     */
    public static String getDisplayServicePackage() {
        return sSelectedPackage;
    }

    /**
     * Get the list of status services found in the cached contact statuses.
     * @return collection of status services, one per package.
     */
    public static Collection<ServiceInfo> getAvailableStatusServices() {
        SpbLog.method(TAG);

        // The first entry met for each package supplies its icon and label URIs; later entries of
        // the same package are ignored.
        HashMap<String, ServiceInfo> serviceMap =
            new HashMap<String, ServiceInfo>();
        for (ContactStatusEntry entry : sRawStatusCache.values()) {
            String pkg = entry.getPackage();
            if (!serviceMap.containsKey(pkg)) {
                // If there is no object of the package name, create new one.
                String icon = entry.getIconUri();
                String label = entry.getLabelUri();
                // The entry's URIs are already resolved and begin with "android.resource", so the
                // ServiceInfo constructor keeps them unchanged.
                serviceMap.put(pkg, new ServiceInfo(pkg, icon, label));
            }
        }
        // Returns the map's values view, in no defined order.
        return serviceMap.values();
    }

    /**
     * Start to refresh the status temporarily. This methods cleans icon cache
     * and dispatch asynchronous quary. Icon cache must be clear before drawing
     * the view.
     * @param aHanlder Runnable called at the end of refresh status.
     * @param aImmediate true if perform refresh immediate
     */
    public void refresh(final Runnable aHanlder, boolean aImmediate) {
        // The first call registers the observer with this handler as its callback. Later calls
        // keep that observer and its original callback.
        if (mObserver == null) {
            startObservering(aHanlder);
        }
        final Context context = mContext;

        // Each non-immediate call posts its own delayed run, one second later, on mHandler.
        if (aImmediate) {
            doRefresh(context, aHanlder);

        } else {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    doRefresh(context, aHanlder);
                }
            }, QUERY_DELAY_MSEC);
        }

        // clean icon cache
        for (Drawable d : sStatusIconCache.values()) {
            if (d != null) {
                d.setCallback(null);
            }
        }
        // After this, getCachedStatusIcon reloads every icon from its package on the next request.
        sStatusIconCache.clear();
    }

    /**
     * Start to observe the status change.
     * @param aCallback the method called as status is updated
     */
    public void startObservering(Runnable aCallback) {
        // Observer should be registered when the status is valid.
        mActive = true;
        // mActive is set before registration, so the first change reported can refresh at once.
        // Any earlier observer is unregistered, leaving only one registered.
        ContentResolver cr = mContext.getContentResolver();
        if (mObserver != null) {
            cr.unregisterContentObserver(mObserver);
        }
        mObserver = new StatusObserver(aCallback);
        // Passing true also reports changes to URIs below the status updates URI.
        cr.registerContentObserver(StatusUpdates.CONTENT_URI, true, mObserver);
    }

    /**
     * Stop to observe the status and release the internal objects.
     */
    public void stopObservering() {
        // Unregister observer. Even when context is changed, observer
        // must not registerd for invalid context.
        ContentResolver cr = mContext.getContentResolver();
        // Only unregisters the observer. mActive and runnables already posted on mHandler are left
        // as they are; destroy() removes the runnables.
        if (mObserver != null) {
            cr.unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    /**
     * Remove pending callbacks and cancel running queries.
     */
    public void destroy() {
        if (mHandler != null) {
            // Drops delayed refreshes and any pending debounce runnable, since all of them were
            // posted on mHandler.
            mHandler.removeCallbacksAndMessages(null);
        }

        synchronized (mDestroyableList) {
            // Cancels every query still pending and empties the list under its lock.
            for (Destroyable s : mDestroyableList) {
                s.destroy();
            }
            mDestroyableList.clear();
        }
    }

    /**
     * Pause this service instance.
     */
    public void pause() {
        // Observer changes that fire from now on only set mMissedUpdate. Explicit refresh() calls
        // still run.
        mActive = false;
    }

    /**
     * Resume this service instance.
     */
    public void resume() {
        mActive = true;

        // Replays the missed change through onChange, which restarts the 3.5 s debounce instead of
        // refreshing at once, and signals the backup manager again.
        if (mMissedUpdate && mObserver != null) {
            mObserver.onChange(false);
            mMissedUpdate = false;
        }
    }

    private static String getResourceText(Context context, Uri uri) {
        String ret = null;
        String packageName = uri.getAuthority();
        List<String> segments = uri.getPathSegments();

        if (segments.size() == 2) {
            // Check whether the package is installed
            Resources resources = null;
            try {
                // A package that is not installed makes getResourcesForApplication throw, and the
                // method then returns null.
                resources = context.getPackageManager()
                        .getResourcesForApplication(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                SpbLog.w(TAG, uri.toString() + " is not found.");
            }

            if (resources != null) {
                String resourceName = segments.get(1);
                String resourceType = segments.get(0);
                // getIdentifier returns 0 when no resource of that name and type exists, and that
                // case is logged.
                int id = resources.getIdentifier(resourceName, resourceType,
                        packageName);
                if (id != 0) {
                    try {
                        ret = resources.getString(id);
                    } catch (Resources.NotFoundException e) {
                        SpbLog.w(TAG, uri.toString() + " is not found.");
                    }
                } else {
                    SpbLog.w(TAG, uri.toString() + " is not found.");
                }
            }
        }

        return ret;
    }

    /* Used by ContactsStatusMgr */
    private static Drawable getResourceImage(Context context, Uri uri) {
        // Works like getResourceText but loads a drawable. It returns null when the package, the
        // identifier or the resource is missing.
        Drawable ret = null;
        String packageName = uri.getAuthority();
        List<String> segments = uri.getPathSegments();

        if (segments.size() == 2) {
            // Check whether the package is installed
            Resources resources = null;
            try {
                resources = context.getPackageManager()
                        .getResourcesForApplication(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                SpbLog.w(TAG, uri.toString() + " is not found.");
            }

            if (resources != null) {
                String resourceName = segments.get(1);
                String resourceType = segments.get(0);
                int id = resources.getIdentifier(resourceName, resourceType,
                        packageName);
                if (id != 0) {
                    try {
                        ret = resources.getDrawable(id);
                    } catch (Resources.NotFoundException e) {
                        SpbLog.w(TAG, uri.toString() + " is not found.");
                    }
                } else {
                    SpbLog.w(TAG, resourceName + " is not found.");
                }
            }
        }
        return ret;
    }

    /**
     * Refresh status
     */
    private void doRefresh(final Context aContext, final Runnable aHanlder) {
        // The two queries run in a chain: statuses first, then raw contacts inside the status
        // callback, and finally aHanlder. The status map is therefore replaced before the contact
        // map.
        SpbLog.i(TAG, "doRefreshStatus");

        // Query status
        final StatusCollector statusCollector = new StatusCollector(aContext);
        // Registered so that destroy() can cancel the query while it is still running.
        mDestroyableList.add(statusCollector);

        // StatusCollector posts this Runnable on mHandler when its query completes, including the
        // case of a null cursor.
        statusCollector.refresh(new Runnable() {
            public void run() {
                // Query contact
                ContactCollector contactCollector = new ContactCollector(
                        aContext);
                mDestroyableList.add(contactCollector);

                contactCollector.refresh(aHanlder);
            }
        });
    }

    /**
     * Observes contacts database status change. Status is automatically updated
     * and the callback method is called.
     */
    private class StatusObserver extends ContentObserver {
        private final Runnable mCallback;

        public StatusObserver(Runnable aCallback) {
            // Passing mHandler makes onChange run on the manager's handler thread.
            super(mHandler);
            mCallback = aCallback;
        }

        /*
         * (non-Javadoc) See:{@link
         * android.database.ContentObserver#onChange(boolean)}
         */
        @Override
        public void onChange(boolean aSelfChange) {
            SpbLog.i(TAG, "status changed");
            // Removing and reposting the runnable debounces a burst of changes into one refresh:
            // changes at 0, 1 and 2 s give a single refresh at 5.5 s.
            mHandler.removeCallbacks(mOnChangeHandler);
            mHandler.postDelayed(mOnChangeHandler, CHANGE_CALLBACK_DELAY);
            // Tells the backup manager that this package's data changed, once for each change
            // notification.
            BackupManager.dataChanged(mContext.getPackageName());
        }

        /**
         * Each observer has its own runnable instance, so removeCallbacks only cancels this
         * observer's pending run.
         */
        private final Runnable mOnChangeHandler = new Runnable() {
            public void run() {
                SpbLog.d(TAG, "StatusObserver.mOnChangeHandler.run");
                // While paused, the refresh is not run; the flag makes resume() replay it.
                if (mActive) {
                    doRefresh(mContext, mCallback);
                } else {
                    mMissedUpdate = true;
                }
            }
        };

        public Runnable getCallback() {
            return mCallback;
        }
    }

    /* Used by ContactsStatusMgr */
    public static class ServiceInfo {
        private final String mPackage;
        private final String mIconUri;
        private final String mLabelUri;

        public ServiceInfo(String aPackage, String aIconId, String aLabelId) {
            mPackage = aPackage;
            if (aIconId == null) {
                mIconUri = null;
            } else if (aIconId.startsWith("android.resource")) {
                // If the icon is defined by URI, use it directly.
                mIconUri = aIconId;
            } else {
                mIconUri = "android.resource://" + aPackage + "/drawable/"
                        + aIconId;
            }
            if (aLabelId == null) {
                mLabelUri = null;
            } else if (aLabelId.startsWith("android.resource")) {
                // If the label is defined by URI, use it directly.
                mLabelUri = aLabelId;
            } else {
                mLabelUri = "android.resource://" + aPackage + "/string/"
                        + aLabelId;
            }
        }

        public String getPackage() {
            return mPackage;
        }

        /**
         * Resolves the label URI through getResourceText. It returns null when there is no label
         * or the lookup fails; exceptions are logged rather than thrown.
         */
        public String getDisplayName(Context aContext) {
            String name = null;
            try {
                if (mLabelUri != null) {
                    name = ContactsStatusMgr.getResourceText(
                            aContext, Uri.parse(mLabelUri));
                }
            } catch (Exception ex) {
                SpbLog.e(TAG, "Failed to get text from resource:" + ex);
            }

            return name;
        }

        public String getLabelUri() {
            return mLabelUri;
        }

        public String getIconUri() {
            return mIconUri;
        }

        /**
         * Loads the icon without scaling or caching, unlike getCachedStatusIcon. It returns null
         * when there is no icon URI or loading fails.
         */
        public Drawable getIcon(Context aContext) {
            Drawable icon = null;
            try {
                if (mIconUri != null) {
                    icon = ContactsStatusMgr.getResourceImage(aContext,
                            Uri.parse(mIconUri));
                }
            } catch (Exception ex) {
                SpbLog.e(TAG, "Failed to get icon from resource:" + ex);
            }
            return icon;
        }
    }

    /**
     * One status row: the service's package, icon and label, plus the raw contact it belongs to,
     * its text and its timestamp.
     */
    private static class ContactStatusEntry extends ServiceInfo {
        private final long mRawContactId;
        private final String mStatus;
        private final long mTimestamp;

        public ContactStatusEntry(long aRawContactId, String aPackage,
                String aIconId, String aLabelId, String aStatus,
                long aTimestamp) {
            super(aPackage, aIconId, aLabelId);
            mRawContactId = aRawContactId;
            mStatus = aStatus;
            mTimestamp = aTimestamp;
        }

        public long getRawContactId() {
            return mRawContactId;
        }

        public String getStatus() {
            return mStatus;
        }

        public long getTimestamp() {
            return mTimestamp;
        }
    }

    private class StatusCollector extends AsyncQueryHandler implements
            Destroyable {
        private Runnable mCallback;
        /**
         * Token that lets destroy() cancel this collector's query.
         */
        private static final int STATUS_QUERY_TOKEN = 1002;
        private boolean cancelled = false;

        public StatusCollector(Context aContext) {
            super(aContext.getContentResolver());
        }

        /*
         * (non-Javadoc) See:{@link com.sonyericsson.
         * android.socialphonebook.util.Destroyable#destroy()}
         */
        public void destroy() {
            // cancelOperation stops the query only if it has not started yet. The cancelled flag
            // makes a late completion close its cursor and return without touching the caches.
            cancelOperation(STATUS_QUERY_TOKEN);
            removeCallbacksAndMessages(null);
            cancelled = true;
            mCallback = null;
        }

        public void refresh(Runnable aCallback) {
            if (!cancelled) {
                // Only rows with a status resource package are read, so every entry has a package
                // to filter and group on.
                startQuery(STATUS_QUERY_TOKEN, null,
                        ContactsContract.Data.CONTENT_URI, STATUS_PROJECTION,
                        ContactsContract.Data.STATUS_RES_PACKAGE + " IS NOT NULL", null,
                        null);
                mCallback = aCallback;
            }
        }

        /*
         * (non-Javadoc) See:{@link
         * android.content.AsyncQueryHandler#onQueryComplete(int,
         * java.lang.Object, android.database.Cursor)}
         */
        @Override
        protected void onQueryComplete(int aToken, Object aCookie,
                Cursor aCursor) {
            // After destroy(), the cursor is closed and the cache and callback are left alone.
            if (cancelled) {
                if (aCursor != null) {
                    aCursor.close();
                }
                return;
            }

            // A null cursor empties the status cache but still posts the callback, so the contact
            // query in the chain still runs.
            if (aCursor == null) {
                sRawStatusCache = new HashMap<Long, ContactStatusEntry>();
                if (mCallback != null) {
                    mHandler.post(mCallback);
                }
                return;
            }

            try {
                HashMap<Long, ContactStatusEntry> newMap =
                    new HashMap<Long, ContactStatusEntry>();

                int rawContactIdClmn = aCursor
                        .getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
                int statusClmn = aCursor
                        .getColumnIndex(StatusUpdates.STATUS);
                int tsClmn = aCursor
                        .getColumnIndex(StatusUpdates.STATUS_TIMESTAMP);
                int pkgClmn = aCursor
                        .getColumnIndex(StatusUpdates.STATUS_RES_PACKAGE);
                int iconClmn = aCursor
                        .getColumnIndex(StatusUpdates.STATUS_ICON);
                int lblClmn = aCursor
                        .getColumnIndex(StatusUpdates.STATUS_LABEL);

                // Each row is keyed by raw contact id, so a later row for the same raw contact
                // replaces the earlier one.
                while (aCursor.moveToNext()) {
                    long rid = aCursor.getLong(rawContactIdClmn);
                    newMap.put(rid, new ContactStatusEntry(rid, aCursor
                            .getString(pkgClmn), aCursor.getString(iconClmn),
                            aCursor.getString(lblClmn), aCursor
                                    .getString(statusClmn), aCursor
                                    .getLong(tsClmn)));
                }
                // Replacing the reference publishes a complete map, so readers see either the old
                // map or the new one.
                sRawStatusCache = newMap;
            } finally {
                aCursor.close();
            }

            if (mCallback != null) {
                mHandler.post(mCallback);
            }
            // Removal happens under the same lock destroy() uses while it goes through the list.
            synchronized (mDestroyableList) {
                mDestroyableList.remove(this);
            }
            mCallback = null;
        }
    }

    /**
     * Holds one raw contact's id and the account it belongs to.
     */
    private static class RawContact {
        private final long mRawContactId;
        private final String mAccountType;
        private final String mAccountName;

        public RawContact(long aRawContactId, String aAccountType,
                String aAccountName, String aSourceId) {
            mRawContactId = aRawContactId;
            mAccountType = aAccountType;
            mAccountName = aAccountName;
        }
    }

    private class ContactCollector extends AsyncQueryHandler implements
            Destroyable {
        private Runnable mCallback;
        /**
         * Token that lets destroy() cancel this collector's query.
         */
        private static final int RAWCONTACT_QUERY_TOKEN = 1001;
        private boolean cancelled = false;

        public ContactCollector(Context aContext) {
            super(aContext.getContentResolver());
        }

        /*
         * (non-Javadoc) See:{@link com.sonyericsson.
         * android.socialphonebook.util.Destroyable#destroy()}
         */
        public void destroy() {
            cancelOperation(RAWCONTACT_QUERY_TOKEN);
            removeCallbacksAndMessages(null);
            cancelled = true;
            mCallback = null;
        }

        public void refresh(Runnable aCallback) {
            if (!cancelled) {
                // Deleted raw contacts are excluded. The ascending contact id order is required,
                // because doInBackGround groups raw contacts by consecutive rows with the same
                // contact id.
                startQuery(RAWCONTACT_QUERY_TOKEN, null,
                        RawContacts.CONTENT_URI, RAWCONTACT_PROJECTION,
                        RawContacts.DELETED + "=0", null,
                        RawContacts.CONTACT_ID + " ASC");
                mCallback = aCallback;
            }
        }

        /*
         * (non-Javadoc) See:{@link
         * android.content.AsyncQueryHandler#onQueryComplete(int,
         * java.lang.Object, android.database.Cursor)}
         */
        @Override
        protected void onQueryComplete(int aToken, Object aCookie,
                final Cursor aCursor) {
            if (cancelled) {
                if (aCursor != null) {
                    aCursor.close();
                }
                return;
            }

            // A null cursor empties the contact map and still posts the callback, so the caller is
            // always notified.
            if (aCursor == null) {
                sRawContctsMap = new HashMap<Long, RawContact[]>();
                if (mCallback != null) {
                    mHandler.post(mCallback);
                }
                mCallback = null;
            } else {
                // Parsing runs on a new thread, off the handler thread. That thread replaces the
                // map and posts the callback back to mHandler.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        doInBackGround(aCursor);
                    }
                });
                t.start();
            }
        }

        private void doInBackGround(Cursor aCursor) {
            // Checks cancelled again, since destroy() may have run between query completion and
            // the start of this thread.
            if (cancelled) {
                if (aCursor != null) {
                    aCursor.close();
                }
                return;
            }
            try {
                HashMap<Long, RawContact[]> newMap = new HashMap<Long, RawContact[]>();

                int rawContactIdClmn = aCursor
                        .getColumnIndex(RawContacts._ID);
                int contactIdClmn = aCursor
                        .getColumnIndex(RawContacts.CONTACT_ID);
                int accNameClmn = aCursor
                        .getColumnIndex(RawContacts.ACCOUNT_NAME);
                int accTypeClmn = aCursor
                        .getColumnIndex(RawContacts.ACCOUNT_TYPE);
                int sourceIdClmn = aCursor
                        .getColumnIndex(RawContacts.SOURCE_ID);

                // -1 marks that no group has started yet. It is only compared with contact ids and
                // is never stored, because the group list is still empty at the first switch.
                long workId = -1;
                ArrayList<RawContact> workRawIds = new ArrayList<RawContact>();
                // Zero-length template for toArray, which then allocates a new array of the exact
                // size for each group.
                RawContact[] rawContactArray = new RawContact[0];
                while (aCursor.moveToNext()) {
                    long cid = aCursor.getLong(contactIdClmn);
                    long rid = aCursor.getLong(rawContactIdClmn);
                    String accType = aCursor.getString(accTypeClmn);
                    String accName = aCursor.getString(accNameClmn);
                    String sourceId = aCursor.getString(sourceIdClmn);

                    // Consecutive rows with the same contact id form one group. Rows (cid 5, rid
                    // 10), (5, 11), (7, 12) give {5: [10, 11], 7: [12]}.
                    if (cid != workId) {
                        if (workRawIds.size() > 0) {
                            newMap.put(workId, workRawIds
                                    .toArray(rawContactArray));
                            workRawIds.clear();
                        }
                        workId = cid;
                    }
                    workRawIds.add(new RawContact(rid, accType, accName, sourceId));
                }

                // Stores the last group, which the loop leaves unsaved because no later contact id
                // closes it.
                if (workRawIds.size() > 0) {
                    newMap.put(workId, workRawIds.toArray(rawContactArray));
                }

                // Replaces the whole map at once; getContactStatus and getContactAccount read the
                // new map on their next call.
                sRawContctsMap = newMap;
            } finally {
                aCursor.close();
            }

            // The callback is posted to mHandler so it runs on the handler thread, not on this
            // worker thread.
            if (mCallback != null) {
                mHandler.post(mCallback);
                mCallback = null;
            }
            synchronized (mDestroyableList) {
                mDestroyableList.remove(this);
            }
        }
    }
}
