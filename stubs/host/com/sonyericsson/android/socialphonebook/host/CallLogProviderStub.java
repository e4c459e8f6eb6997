/*
 * Stand-in for the phone's call log provider (authority call_log) and voicemail provider
 * (authority com.android.voicemail), which Robolectric lacks. As on a phone, both share one calls
 * table: a voicemail is a call of VOICEMAIL_TYPE whose voicemail_uri names its voicemail row.
 * SQLite-backed; answers the URIs, columns and selections the phonebook sends.
 */
package com.sonyericsson.android.socialphonebook.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.VoicemailContract;
import android.provider.VoicemailContract.Status;
import android.provider.VoicemailContract.Voicemails;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The call log with its voicemails, and the voicemail sources' status.
 */
public class CallLogProviderStub extends ContentProvider {

    /** The authorities this provider answers, as Robolectric registers them. */
    public static final String AUTHORITIES = CallLog.AUTHORITY + ";" + VoicemailContract.AUTHORITY;

    private static final int CALLS = 1;
    private static final int CALLS_ID = 2;
    private static final int VOICEMAILS = 3;
    private static final int VOICEMAILS_ID = 4;
    private static final int STATUS = 5;
    private static final int STATUS_ID = 6;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI(CallLog.AUTHORITY, "calls", CALLS);
        sMatcher.addURI(CallLog.AUTHORITY, "calls/#", CALLS_ID);
        sMatcher.addURI(VoicemailContract.AUTHORITY, "voicemail", VOICEMAILS);
        sMatcher.addURI(VoicemailContract.AUTHORITY, "voicemail/#", VOICEMAILS_ID);
        sMatcher.addURI(VoicemailContract.AUTHORITY, "status", STATUS);
        sMatcher.addURI(VoicemailContract.AUTHORITY, "status/#", STATUS_ID);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "calllog.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " number TEXT, presentation INTEGER, date INTEGER, duration INTEGER,"
                        + " type INTEGER, new INTEGER, name TEXT, numbertype INTEGER,"
                        + " numberlabel TEXT, countryiso TEXT, voicemail_uri TEXT,"
                        + " is_read INTEGER, source_package TEXT, source_data TEXT,"
                        + " has_content INTEGER, mime_type TEXT, _data TEXT, transcription TEXT)");
                db.execSQL("CREATE TABLE voicemail_status (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " source_package TEXT UNIQUE ON CONFLICT REPLACE, settings_uri TEXT,"
                        + " voicemail_access_uri TEXT, configuration_state INTEGER,"
                        + " data_channel_state INTEGER, notification_channel_state INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * The rows a URI names, within its table, joined with the caller's selection and arguments.
     */
    private static final class Where {
        String mTable = "calls";
        final StringBuilder mClause = new StringBuilder();
        final ArrayList<String> mArgs = new ArrayList<String>();

        Where(Uri uri, String selection, String[] selectionArgs) {
            final int match = sMatcher.match(uri);
            switch (match) {
                case CALLS:
                case CALLS_ID:
                    // As on a phone, voicemails show in the call log only when the caller asks.
                    if (!"true".equals(uri.getQueryParameter(Calls.ALLOW_VOICEMAILS_PARAM_KEY))) {
                        and("type!=?", String.valueOf(Calls.VOICEMAIL_TYPE));
                    }
                    break;
                case VOICEMAILS:
                case VOICEMAILS_ID:
                    and("type=?", String.valueOf(Calls.VOICEMAIL_TYPE));
                    break;
                case STATUS:
                case STATUS_ID:
                    mTable = "voicemail_status";
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            if (match == CALLS_ID || match == VOICEMAILS_ID || match == STATUS_ID) {
                and("_id=?", String.valueOf(ContentUris.parseId(uri)));
            }
            final String source = uri.getQueryParameter(Voicemails.SOURCE_PACKAGE);
            if (source != null) {
                and("source_package=?", source);
            }
            if (selection != null && selection.length() > 0) {
                and("(" + selection + ")", null);
            }
            if (selectionArgs != null) {
                mArgs.addAll(Arrays.asList(selectionArgs));
            }
        }

        private void and(String term, String arg) {
            if (mClause.length() > 0) {
                mClause.append(" AND ");
            }
            mClause.append(term);
            if (arg != null) {
                mArgs.add(arg);
            }
        }

        /** The clause; "1" for all rows, which SQLite then counts as deleted. */
        String clause() {
            return mClause.length() == 0 ? "1" : mClause.toString();
        }

        String[] args() {
            return mArgs.toArray(new String[mArgs.size()]);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final Where w = new Where(uri, selection, selectionArgs);
        if (sortOrder == null && "calls".equals(w.mTable)) {
            sortOrder = Calls.DEFAULT_SORT_ORDER;
        }
        // No limit or offset reaches this query. The platform's call log provider reads
        // Calls.LIMIT_PARAM_KEY and Calls.OFFSET_PARAM_KEY from the URI, so a limited query
        // returns every matching row here.
        final Cursor c = mHelper.getReadableDatabase().query(w.mTable, projection, w.clause(),
                w.args(), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing about the caller is checked here. The platform's voicemail provider refuses a
        // caller without the voicemail permissions with a SecurityException.
        final int match = sMatcher.match(uri);
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        values = new ContentValues(values);
        if (match == STATUS) {
            putSource(uri, values);
            final long id = db.insert("voicemail_status", null, values);
            notifyChange(uri);
            return id < 0 ? null : ContentUris.withAppendedId(Status.CONTENT_URI, id);
        }
        if (match == VOICEMAILS) {
            putSource(uri, values);
            values.put(Calls.TYPE, Calls.VOICEMAIL_TYPE);
        } else if (match != CALLS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        final long id = db.insert("calls", null, values);
        if (id < 0) {
            return null;
        }
        if (values.getAsInteger(Calls.TYPE) != null
                && values.getAsInteger(Calls.TYPE) == Calls.VOICEMAIL_TYPE) {
            final ContentValues link = new ContentValues();
            link.put(Calls.VOICEMAIL_URI,
                    ContentUris.withAppendedId(Voicemails.CONTENT_URI, id).toString());
            db.update("calls", link, "_id=?", new String[] { String.valueOf(id) });
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(match == VOICEMAILS ? Voicemails.CONTENT_URI
                : Calls.CONTENT_URI, id);
    }

    /** A voicemail source is the one the URI names, else the caller itself. */
    private void putSource(Uri uri, ContentValues values) {
        if (!values.containsKey(Voicemails.SOURCE_PACKAGE)) {
            final String source = uri.getQueryParameter(Voicemails.SOURCE_PACKAGE);
            // getContext() is this provider's own context, so the default source is the package
            // the provider runs in, not the calling app. The platform's voicemail provider fills
            // in the calling package.
            values.put(Voicemails.SOURCE_PACKAGE,
                    source != null ? source : getContext().getPackageName());
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final Where w = new Where(uri, selection, selectionArgs);
        final int count = mHelper.getWritableDatabase().update(w.mTable, values, w.clause(),
                w.args());
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final Where w = new Where(uri, selection, selectionArgs);
        final int count = mHelper.getWritableDatabase().delete(w.mTable, w.clause(), w.args());
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (sMatcher.match(uri)) {
            case CALLS:
                return Calls.CONTENT_TYPE;
            case CALLS_ID:
                return Calls.CONTENT_ITEM_TYPE;
            case VOICEMAILS:
                return Voicemails.DIR_TYPE;
            case VOICEMAILS_ID:
                return Voicemails.ITEM_TYPE;
            case STATUS:
                return Status.DIR_TYPE;
            case STATUS_ID:
                return Status.ITEM_TYPE;
            default:
                return null;
        }
    }

    /** Calls and voicemails are one table, so a change shows under both authorities. */
    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(Voicemails.CONTENT_URI, null);
    }
}
