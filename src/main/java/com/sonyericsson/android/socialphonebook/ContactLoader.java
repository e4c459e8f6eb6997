/*
 * Loads one contact on a worker thread through the platform loader machinery and turns its entity
 * rows into a Result. The Result holds the display name, the photo id and one Entity per raw
 * contact with that raw contact's data rows. loadInBackground does the query, and deliverResult
 * caches the last Result in mResult so onStartLoading can hand it straight back on a restart. A
 * ContentObserver registered on the lookup Uri at the first start marks the content changed, which
 * makes the loader reload. onReset drops both the cache and the observer; the static
 * readFromEmailAccount reads a separate provider.
 */
package com.sonyericsson.android.socialphonebook;

import android.content.AsyncTaskLoader;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.util.ArrayList;

/**
 * Loads a contact, or the user's profile, with the raw contacts and data rows it is made of,
 * and loads it again when it changes.
 */
public class ContactLoader extends AsyncTaskLoader<ContactLoader.Result> {
    private static final String TAG = "ContactLoader";

    /** The accounts of the email application. */
    private static final Uri EMAIL_ACCOUNT_URI =
            Uri.parse("content://com.android.email.provider/account");

    /** The raw contact columns kept in each raw contact's entity values. */
    private static final String[] RAW_CONTACT_COLUMNS = {
        RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, RawContacts.DATA_SET,
        RawContacts.SOURCE_ID
    };

    /** The data columns kept in each data row's values. */
    private static final String[] DATA_COLUMNS = {
        Data.MIMETYPE, Data.IS_PRIMARY, Data.IS_SUPER_PRIMARY,
        Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7,
        Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA11, Data.DATA12, Data.DATA13,
        Data.DATA14, Data.DATA15, Data.SYNC1, Data.SYNC2, Data.SYNC3, Data.SYNC4
    };

    /**
     * Base Uri that the entity directory is appended to, and also the Uri watched for changes,
     * descendants included.
     */
    private final Uri mLookupUri;
    /**
     * Last delivered result, kept between starts; null before the first load and after reset.
     */
    private Result mResult;
    /**
     * Recorded so resetListener can unregister the listener that the loader manager registered.
     */
    private OnLoadCompleteListener<Result> mListener;
    /**
     * Created at most once per start/reset cycle; null means no observer is registered.
     */
    private ContentObserver mObserver;

    /**
     * The loaded contact: its name, photo, raw contacts and data rows.
     */
    public static final class Result {
        private final boolean mLoaded;
        private final String mDisplayName;
        private final long mPhotoId;
        private final ArrayList<Entity> mEntities;

        private Result(boolean loaded, String displayName, long photoId,
                ArrayList<Entity> entities) {
            mLoaded = loaded;
            mDisplayName = displayName;
            mPhotoId = photoId;
            mEntities = entities;
        }

        /**
         * Returns whether the contact was found.
         */
        public boolean isLoaded() {
            return mLoaded;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public long getPhotoId() {
            return mPhotoId;
        }

        /**
         * Returns the raw contacts, each with its id as _ID and its data rows as sub values.
         */
        public ArrayList<Entity> getEntities() {
            return mEntities;
        }

        /**
         * Returns the phone numbers of one raw contact of the contact.
         * @param rawContactId The raw contact id.
         */
        public ArrayList<String> getPhone(long rawContactId) {
            // Entities are matched by the _ID put into their values at load time. A raw contact id
            // that is not part of the contact gives an empty list, and phone rows with a null or
            // empty number are skipped.
            final ArrayList<String> phones = new ArrayList<String>();
            for (Entity entity : mEntities) {
                final Long id = entity.getEntityValues().getAsLong(RawContacts._ID);
                // The null check guards the unboxing done by the comparison.
                if (id != null && id == rawContactId) {
                    for (Entity.NamedContentValues row : entity.getSubValues()) {
                        if (Phone.CONTENT_ITEM_TYPE.equals(row.values.getAsString(Data.MIMETYPE))
                                && !TextUtils.isEmpty(row.values.getAsString(Phone.NUMBER))) {
                            phones.add(row.values.getAsString(Phone.NUMBER));
                        }
                    }
                }
            }
            return phones;
        }
    }

    /**
     * Creates the loader.
     * @param context The context.
     * @param lookupUri The contact's lookup or content Uri, or the profile's Uri.
     */
    public ContactLoader(Context context, Uri lookupUri) {
        super(context);
        mLookupUri = lookupUri;
    }

    /**
     * Returns the addresses of the email application's accounts, in the order they were added.
     * @param context The context.
     */
    public static ArrayList<String> readFromEmailAccount(Context context) {
        final ArrayList<String> emails = new ArrayList<String>();
        // Sorted by _id ascending, and only the address column is projected and read.
        final Cursor c = context.getContentResolver().query(EMAIL_ACCOUNT_URI,
                new String[] { "emailAddress" }, null, null, "_id ASC");
        // A null cursor gives an empty list.
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    // Accounts with a null or empty address are left out.
                    if (!TextUtils.isEmpty(c.getString(0))) {
                        emails.add(c.getString(0));
                    }
                }
            } finally {
                c.close();
            }
        }
        return emails;
    }

    @Override
    public void registerListener(int id, OnLoadCompleteListener<Result> listener) {
        // The base class keeps the listener as well; mListener only records it for resetListener.
        super.registerListener(id, listener);
        mListener = listener;
    }

    /**
     * Unregisters the listener, if one is registered, so that another can be.
     */
    public void resetListener() {
        if (mListener != null) {
            unregisterListener(mListener);
            mListener = null;
        }
    }

    @Override
    public Result loadInBackground() {
        // The entity directory under the contact's Uri returns one row per data row, joined with
        // its raw contact and contact columns.
        final Uri entityUri = Uri.withAppendedPath(mLookupUri, Contacts.Entity.CONTENT_DIRECTORY);
        // Ordering by raw contact id keeps each raw contact's rows consecutive, and the grouping
        // loop below relies on that.
        final Cursor c = getContext().getContentResolver().query(entityUri, null, null, null,
                Contacts.Entity.RAW_CONTACT_ID);
        final ArrayList<Entity> entities = new ArrayList<Entity>();
        // Both a missing cursor and an empty one give a not-loaded Result with an empty entity
        // list, never null.
        if (c == null) {
            SpbLog.w(TAG, "no contact at " + entityUri);
            return new Result(false, null, 0, entities);
        }
        try {
            if (!c.moveToFirst()) {
                return new Result(false, null, 0, entities);
            }
            // Name and photo are contact-level columns, so they are read from the first row only.
            // A column the cursor lacks gives null or 0.
            final int nameColumn = c.getColumnIndex(Contacts.Entity.DISPLAY_NAME);
            final int photoColumn = c.getColumnIndex(Contacts.Entity.PHOTO_ID);
            final String displayName = nameColumn >= 0 ? c.getString(nameColumn) : null;
            final long photoId = photoColumn >= 0 ? c.getLong(photoColumn) : 0;
            // These two columns are required; a cursor without them throws
            // IllegalArgumentException.
            final int rawContactIdColumn = c.getColumnIndexOrThrow(
                    Contacts.Entity.RAW_CONTACT_ID);
            final int dataIdColumn = c.getColumnIndexOrThrow(Contacts.Entity.DATA_ID);
            Entity entity = null;
            // A null entity together with -1 means no group has been opened yet.
            long rawContactId = -1;
            do {
                // A new Entity starts whenever the raw contact id changes. Example: rows with raw
                // ids 5, 5, 7 make two entities, the first with two data rows and the second with
                // one.
                if (entity == null || c.getLong(rawContactIdColumn) != rawContactId) {
                    rawContactId = c.getLong(rawContactIdColumn);
                    final ContentValues values = new ContentValues();
                    values.put(RawContacts._ID, rawContactId);
                    copyColumns(c, RAW_CONTACT_COLUMNS, values);
                    entity = new Entity(values);
                    entities.add(entity);
                }
                // A raw contact with no data rows comes back as one row with a null data id. It
                // still gets its Entity, but with no sub values.
                if (!c.isNull(dataIdColumn)) {
                    final ContentValues values = new ContentValues();
                    values.put(Data._ID, c.getLong(dataIdColumn));
                    copyColumns(c, DATA_COLUMNS, values);
                    entity.addSubValue(Data.CONTENT_URI, values);
                }
            } while (c.moveToNext());
            return new Result(true, displayName, photoId, entities);
        } finally {
            c.close();
        }
    }

    /**
     * Copies those of the columns that the cursor has, each as its own type.
     */
    private static void copyColumns(Cursor c, String[] columns, ContentValues values) {
        // Columns the cursor lacks are skipped rather than put as null, so the values hold only
        // what the provider returned.
        for (String column : columns) {
            final int index = c.getColumnIndex(column);
            if (index >= 0) {
                // Integer, blob and null values keep their type. Strings, and floats too, fall to
                // the default branch and are stored as strings.
                switch (c.getType(index)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        values.put(column, c.getLong(index));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        values.put(column, c.getBlob(index));
                        break;
                    case Cursor.FIELD_TYPE_NULL:
                        values.putNull(column);
                        break;
                    default:
                        values.put(column, c.getString(index));
                        break;
                }
            }
        }
    }

    @Override
    protected void onStartLoading() {
        // Registered once until onReset clears it, so repeated starts do not stack observers.
        if (mObserver == null) {
            // The loader may be started off the main thread; changes are taken on the main one.
            mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    // Marks the content changed: a started loader reloads at once, and a stopped
                    // one remembers the change for its next start.
                    onContentChanged();
                }
            };
            // The true argument also reports changes to Uris under the lookup Uri.
            getContext().getContentResolver().registerContentObserver(mLookupUri, true,
                    mObserver);
        }
        // A cached result is handed over right away, so a restarting screen shows data before any
        // reload.
        if (mResult != null) {
            deliverResult(mResult);
        }
        // takeContentChanged also clears the flag, so one change causes one reload.
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(Result result) {
        // A result that finishes after reset is dropped, not cached.
        if (isReset()) {
            return;
        }
        // Cached even while stopped, so that onStartLoading can deliver it later.
        mResult = result;
        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels a running load; the cached result stays.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Cancels any running load, then drops the cache and unregisters the observer, so the next
        // start reloads from scratch and registers a new observer.
        onStopLoading();
        mResult = null;
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }
}
