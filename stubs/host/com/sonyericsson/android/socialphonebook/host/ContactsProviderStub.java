/*
 * Answers the contacts authority from one in-memory SQLite database. For reads, ROUTES and where()
 * turn a URI into a view and a condition; writes pass through writeData, updateRawContact and
 * aggregate, so names, number keys and contact membership follow each change. Unlike the
 * platform's provider, it checks no permission. Its applyBatch is ContentProvider's default, which
 * runs the operations one by one with no transaction, so a failing operation leaves the earlier
 * ones written.
 */
package com.sonyericsson.android.socialphonebook.host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.DisplayNameSources;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. It keeps raw contacts, data rows, groups, aggregation exceptions, status updates,
 * account settings, directories and the user's profile in an in-memory SQLite database whose
 * tables and columns carry the platform's names, so the SQL the app writes into its selections
 * (sub-selects on raw_contacts, deleted = 2 for directory copies) runs as written.
 * <p>
 * Contacts are the aggregates of raw contacts: each raw contact gets a contact of its own, raw
 * contacts tied by TYPE_KEEP_TOGETHER exceptions share one (KEEP_SEPARATE unties a pair), and
 * all profile raw contacts make up the one profile contact. The contact's name, photo, starred
 * state, visibility, lookup key, counts and presence are computed by views from its raw contacts.
 * A raw contact's display name comes from its structured name, else nickname, organization,
 * phone or e-mail. Phone rows get data4 filled with the reversed normalized number, the key the
 * app's number search matches its reversed digits against.
 * <p>
 * Under the old contacts API's authority (contacts) it serves the same rows as that API's
 * people, phones and contact methods, for the pickers of apps written for it.
 */
public class ContactsProviderStub extends ContentProvider {

    private static final String AUTH = ContactsContract.AUTHORITY;
    private static final String MEMBER = "'" + GroupMembership.CONTENT_ITEM_TYPE + "'";
    private static final String NOT_PROFILE = "raw_contact_is_user_profile=0";
    private static final String STREQUENT = "is_user_profile=0 AND (starred=1 OR times_contacted>0)";
    /** Marks a route of the old contacts API's authority. */
    private static final String OLD = android.provider.Contacts.AUTHORITY + ":";
    private static final String OLD_PHONES = "mimetype='" + Phone.CONTENT_ITEM_TYPE + "'";

    /**
     * Per URI pattern, the view or table it reads and the rows it keeps. In the condition "{#}"
     * is the URI's row id, "{@}" the contact it names (by id or lookup key), "{S}" the contacts
     * to suggest joining with it, "{F}" the contacts matching the filter in the URI, "{G}" the
     * data rows of such contacts, "{P}" the phone rows matching it, "{M}" the phone numbers
     * matching the number in the URI, and each "?" the URI's last segment.
     */
    private static final String[][] ROUTES = {
        {"contacts", "view_contacts", "is_user_profile=0"},
        {"contacts/#", "view_contacts", "_id={@}"},
        {"contacts/#/data", "view_data", "contact_id={@}"},
        {"contacts/#/photo", "view_data", "_id=(SELECT photo_id FROM view_contacts WHERE _id={@})"},
        {"contacts/#/entities", "view_contact_entities", "_id={@}"},
        {"contacts/#/suggestions", "view_contacts", "{S}"},
        {"contacts/#/suggestions/*", "view_contacts", "{S} AND {F}"},
        {"contacts/filter", "view_contacts", "0"},
        {"contacts/filter/*", "view_contacts", "is_user_profile=0 AND {F}"},
        {"contacts/strequent", "view_contacts", STREQUENT},
        {"contacts/strequent/filter/*", "view_contacts", STREQUENT + " AND {F}"},
        {"contacts/group/*", "view_contacts", "is_user_profile=0 AND _id IN (SELECT r.contact_id"
                + " FROM raw_contacts r JOIN data d ON d.raw_contact_id=r._id JOIN groups g"
                + " ON g._id=d.data1 WHERE d.mimetype=" + MEMBER + " AND g.title=?)"},
        {"contacts/lookup/*", "view_contacts", "_id={@}"},
        {"contacts/lookup/*/#", "view_contacts", "_id={@}"},
        {"contacts/lookup/*/data", "view_data", "contact_id={@}"},
        {"contacts/lookup/*/#/data", "view_data", "contact_id={@}"},
        {"contacts/lookup/*/entities", "view_contact_entities", "_id={@}"},
        {"contacts/lookup/*/#/entities", "view_contact_entities", "_id={@}"},
        {"raw_contacts", "raw_contacts", NOT_PROFILE},
        {"raw_contacts/#", "raw_contacts", "_id={#}"},
        {"raw_contacts/#/data", "view_data", "raw_contact_id={#}"},
        {"raw_contacts/#/entity", "view_entities", "_id={#}"},
        {"raw_contact_entities", "view_entities", NOT_PROFILE},
        {"data", "view_data", NOT_PROFILE},
        {"data/#", "view_data", "_id={#}"},
        {"data/filter/*", "view_data", NOT_PROFILE + " AND ({G} OR data1 LIKE ? || '%')"},
        {"data/phones", "view_data", NOT_PROFILE + " AND mimetype='" + Phone.CONTENT_ITEM_TYPE
                + "'"},
        {"data/phones/#", "view_data", "_id={#}"},
        {"data/phones/filter", "view_data", "0"},
        {"data/phones/filter/*", "view_data", NOT_PROFILE + " AND mimetype='"
                + Phone.CONTENT_ITEM_TYPE + "' AND ({G} OR {P})"},
        {"data/emails", "view_data", NOT_PROFILE + " AND mimetype='" + Email.CONTENT_ITEM_TYPE
                + "'"},
        {"data/emails/#", "view_data", "_id={#}"},
        {"data/emails/filter", "view_data", "0"},
        {"data/emails/filter/*", "view_data", NOT_PROFILE + " AND mimetype='"
                + Email.CONTENT_ITEM_TYPE + "' AND ({G} OR data1 LIKE ? || '%')"},
        {"data/postals", "view_data", NOT_PROFILE + " AND mimetype='"
                + StructuredPostal.CONTENT_ITEM_TYPE + "'"},
        {"data/postals/#", "view_data", "_id={#}"},
        {"groups", "view_groups", null},
        {"groups/#", "view_groups", "_id={#}"},
        {"groups_summary", "view_groups", null},
        {"aggregation_exceptions", "agg_exceptions", null},
        {"status_updates", "status_updates", null},
        {"settings", "settings", null},
        {"phone_lookup/*", "view_phone_lookup", "{M}"},
        {"directories", "directories", null},
        {"directories/#", "directories", "_id={#}"},
        {"profile", "view_contacts", "is_user_profile=1"},
        {"profile/data", "view_data", "raw_contact_is_user_profile=1"},
        {"profile/entities", "view_contact_entities", "is_user_profile=1"},
        {"profile/raw_contacts", "raw_contacts", "raw_contact_is_user_profile=1"},
        {"profile/raw_contacts/#", "raw_contacts", "_id={#}"},
        {"profile/raw_contacts/#/data", "view_data", "raw_contact_id={#}"},
        {"profile/raw_contacts/#/entity", "view_entities", "_id={#}"},
        {"profile/raw_contact_entities", "view_entities", "raw_contact_is_user_profile=1"},
        // The old contacts API, read by apps written for it: a person is a raw contact, a phone
        // or a contact method (kind 1 e-mail, 2 postal address) a data row.
        {OLD + "people", "view_people", null},
        {OLD + "people/filter/*", "view_people", "{G}"},
        {OLD + "people/#", "view_people", "_id={#}"},
        {OLD + "phones", "view_old_data", OLD_PHONES},
        {OLD + "phones/#", "view_old_data", OLD_PHONES + " AND _id={#}"},
        {OLD + "contact_methods", "view_old_data", "kind>0"},
        {OLD + "contact_methods/#", "view_old_data", "kind>0 AND _id={#}"},
    };

    private static final Map<String, String> DATA_KIND_TYPES = new HashMap<String, String>();
    static {
        DATA_KIND_TYPES.put("phones", Phone.CONTENT_TYPE);
        DATA_KIND_TYPES.put("emails", Email.CONTENT_TYPE);
        DATA_KIND_TYPES.put("postals", StructuredPostal.CONTENT_TYPE);
    }

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        for (int i = 0; i < ROUTES.length; i++) {
            String[] path = ROUTES[i][0].split(":");
            MATCHER.addURI(path.length > 1 ? path[0] : AUTH, path[path.length - 1], i);
        }
    }

    private static final Pattern TOKEN = Pattern.compile("\\{(.)\\}|\\?");

    /** Contact-level columns that an update through a contacts URI writes to its raw contacts. */
    private static final String[] CONTACT_WRITABLE = {"starred", "custom_ringtone",
            "send_to_voicemail", "times_contacted", "last_time_contacted"};

    private static final String N0 = " INTEGER NOT NULL DEFAULT 0, ";
    private static final String PHOTO_URI = "CASE WHEN p._id IS NULL THEN NULL ELSE 'content://"
            + AUTH + "/contacts/' || c._id || '/photo' END";

    private static final String[] SCHEMA = {
        "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, is_user_profile"
                + N0.replace(", ", ")"),
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT,"
                + " version INTEGER NOT NULL DEFAULT 1, dirty" + N0 + "deleted" + N0
                + "aggregation_mode" + N0 + "aggregation_needed INTEGER DEFAULT 1,"
                + " custom_ringtone TEXT, send_to_voicemail" + N0 + "times_contacted" + N0
                + "last_time_contacted INTEGER, starred" + N0 + "display_name TEXT,"
                + " display_name_alt TEXT, display_name_source" + N0 + "phonetic_name TEXT,"
                + " phonetic_name_style TEXT, sort_key TEXT, sort_key_alt TEXT, name_verified"
                + N0 + "raw_contact_is_read_only" + N0 + "raw_contact_is_user_profile" + N0
                + "is_restricted" + N0 + "sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL, res_package TEXT, is_read_only" + N0 + "is_primary"
                + N0 + "is_super_primary" + N0 + "data_version" + N0 + "data1 TEXT, data2 TEXT,"
                + " data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT,"
                + " data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT,"
                + " data15 TEXT, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT,"
                + " data_sync4 TEXT)",
        "CREATE TABLE phone_lookup (data_id INTEGER PRIMARY KEY, raw_contact_id INTEGER,"
                + " normalized_number TEXT, min_match TEXT)",
        "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, data_set TEXT, sourceid TEXT, version INTEGER DEFAULT 1,"
                + " dirty" + N0 + "title TEXT, title_res INTEGER, res_package TEXT, notes TEXT,"
                + " system_id TEXT, deleted" + N0 + "group_visible" + N0 + "should_sync INTEGER"
                + " DEFAULT 1, auto_add" + N0 + "favorites" + N0 + "group_is_read_only" + N0
                + "sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)",
        "CREATE TABLE agg_exceptions (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER,"
                + " raw_contact_id1 INTEGER, raw_contact_id2 INTEGER)",
        "CREATE TABLE status_updates (presence_data_id INTEGER PRIMARY KEY, mode INTEGER,"
                + " chat_capability" + N0 + "status TEXT, status_ts INTEGER"
                + " DEFAULT (strftime('%s', 'now') * 1000),"
                + " status_res_package TEXT, status_label INTEGER, status_icon INTEGER)",
        "CREATE TABLE settings (account_name TEXT, account_type TEXT, data_set TEXT,"
                + " ungrouped_visible" + N0 + "should_sync INTEGER DEFAULT 1)",
        "CREATE TABLE directories (_id INTEGER PRIMARY KEY AUTOINCREMENT, packageName TEXT,"
                + " authority TEXT, typeResourceId INTEGER, displayName TEXT, accountType TEXT,"
                + " accountName TEXT, exportSupport" + N0 + "shortcutSupport" + N0
                + "photoSupport INTEGER DEFAULT 0)",
        // The platform's own directories: the local contacts and the hidden local ones.
        "INSERT INTO directories (_id, packageName, authority, shortcutSupport, photoSupport)"
                + " VALUES (0, 'com.android.providers.contacts', '" + AUTH + "', 2, 3),"
                + " (1, 'com.android.providers.contacts', '" + AUTH + "', 2, 3)",
        "CREATE TRIGGER raw_contacts_deleted AFTER DELETE ON raw_contacts BEGIN"
                + " DELETE FROM data WHERE raw_contact_id=old._id; DELETE FROM agg_exceptions"
                + " WHERE old._id IN (raw_contact_id1, raw_contact_id2); END",
        "CREATE TRIGGER data_deleted AFTER DELETE ON data BEGIN"
                + " DELETE FROM phone_lookup WHERE data_id=old._id;"
                + " DELETE FROM status_updates WHERE presence_data_id=old._id; END",
        "CREATE VIEW view_status AS SELECT s.*, r.contact_id AS contact_id FROM status_updates s"
                + " JOIN data d ON d._id=s.presence_data_id"
                + " JOIN raw_contacts r ON r._id=d.raw_contact_id",
        "CREATE VIEW view_contacts AS SELECT c._id AS _id, c.is_user_profile AS is_user_profile,"
                + " n._id AS name_raw_contact_id, " + cols("n", "display_name",
                "display_name_alt", "display_name_source", "phonetic_name", "phonetic_name_style",
                "sort_key", "sort_key_alt") + ", " + cols("a", "starred", "times_contacted",
                "last_time_contacted", "custom_ringtone", "send_to_voicemail", "lookup",
                "has_phone_number", "in_visible_group") + ", p._id AS photo_id,"
                + " NULL AS photo_file_id, " + PHOTO_URI + " AS photo_uri, " + PHOTO_URI
                + " AS photo_thumb_uri, (SELECT max(mode) FROM view_status"
                + " WHERE contact_id=c._id) AS contact_presence, (SELECT max(chat_capability)"
                + " FROM view_status WHERE contact_id=c._id) AS contact_chat_capability,"
                + " st.status AS contact_status, st.status_ts AS contact_status_ts,"
                + " st.status_res_package AS contact_status_res_package,"
                + " st.status_label AS contact_status_label,"
                + " st.status_icon AS contact_status_icon"
                + " FROM contacts c JOIN (SELECT contact_id, max(starred) AS starred,"
                + " max(times_contacted) AS times_contacted,"
                + " max(last_time_contacted) AS last_time_contacted,"
                + " max(custom_ringtone) AS custom_ringtone,"
                + " min(send_to_voicemail) AS send_to_voicemail,"
                + " group_concat('r' || _id, '.') AS lookup,"
                + " max(EXISTS (SELECT 1 FROM data d WHERE d.raw_contact_id=r._id"
                + " AND d.mimetype='" + Phone.CONTENT_ITEM_TYPE + "')) AS has_phone_number,"
                // Visible: ungrouped contacts of an account its settings show (all, when it has
                // none), and members of a visible group.
                + " max(IFNULL((SELECT ungrouped_visible FROM settings s"
                + " WHERE s.account_name IS r.account_name AND s.account_type IS r.account_type),"
                + " 1) OR EXISTS (SELECT 1 FROM data d JOIN groups g ON g._id=d.data1"
                + " WHERE d.raw_contact_id=r._id AND d.mimetype=" + MEMBER
                + " AND g.group_visible=1 AND g.deleted=0)) AS in_visible_group"
                + " FROM (SELECT * FROM raw_contacts WHERE contact_id IS NOT NULL ORDER BY _id) r"
                + " GROUP BY contact_id) a ON a.contact_id=c._id"
                + " JOIN raw_contacts n ON n._id=(SELECT _id FROM raw_contacts"
                + " WHERE contact_id=c._id ORDER BY display_name_source DESC, _id LIMIT 1)"
                + " LEFT JOIN data p ON p._id=(SELECT d._id FROM data d"
                + " JOIN raw_contacts r ON r._id=d.raw_contact_id WHERE r.contact_id=c._id"
                + " AND d.mimetype='" + Photo.CONTENT_ITEM_TYPE + "' AND d.data15 IS NOT NULL"
                + " ORDER BY d.is_super_primary DESC, d._id LIMIT 1)"
                + " LEFT JOIN view_status st ON st.presence_data_id=(SELECT presence_data_id"
                + " FROM view_status WHERE contact_id=c._id ORDER BY status_ts DESC LIMIT 1)",
        "CREATE VIEW view_data AS SELECT d.*, " + cols("r", "contact_id", "account_name",
                "account_type", "data_set", "sourceid", "version", "dirty", "deleted",
                "aggregation_mode", "name_verified", "raw_contact_is_read_only",
                "raw_contact_is_user_profile", "sync1", "sync2", "sync3", "sync4") + ", "
                + cols("c", "display_name", "display_name_alt", "display_name_source",
                "phonetic_name", "phonetic_name_style", "sort_key", "sort_key_alt",
                "name_raw_contact_id", "lookup", "photo_id", "photo_file_id", "photo_uri",
                "photo_thumb_uri", "starred", "in_visible_group", "has_phone_number",
                "times_contacted", "last_time_contacted", "custom_ringtone", "send_to_voicemail",
                "contact_presence", "contact_chat_capability", "contact_status",
                "contact_status_ts", "contact_status_res_package", "contact_status_label",
                "contact_status_icon") + ", " + cols("s", "mode", "chat_capability", "status",
                "status_ts", "status_res_package", "status_label", "status_icon")
                + ", g.sourceid AS group_sourceid"
                + " FROM data d JOIN raw_contacts r ON r._id=d.raw_contact_id"
                + " LEFT JOIN view_contacts c ON c._id=r.contact_id"
                + " LEFT JOIN status_updates s ON s.presence_data_id=d._id"
                + " LEFT JOIN groups g ON d.mimetype=" + MEMBER + " AND g._id=d.data1",
        "CREATE VIEW view_entities AS SELECT r._id AS _id, " + cols("r", "contact_id",
                "account_name", "account_type", "data_set", "sourceid", "version", "dirty",
                "deleted", "starred", "name_verified", "raw_contact_is_read_only",
                "raw_contact_is_user_profile", "is_restricted", "sync1", "sync2", "sync3",
                "sync4") + ", d._id AS data_id, " + cols("d", "mimetype", "res_package", "is_read_only",
                "is_primary", "is_super_primary", "data_version", "data1", "data2", "data3",
                "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data11",
                "data12", "data13", "data14", "data15", "data_sync1", "data_sync2", "data_sync3",
                "data_sync4") + ", g.sourceid AS group_sourceid"
                + " FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id=r._id"
                + " LEFT JOIN groups g ON d.mimetype=" + MEMBER + " AND g._id=d.data1",
        "CREATE VIEW view_contact_entities AS SELECT e.contact_id AS _id,"
                + " e._id AS raw_contact_id, e.*, " + cols("c", "display_name",
                "display_name_alt", "display_name_source", "phonetic_name", "sort_key",
                "sort_key_alt", "name_raw_contact_id", "lookup", "photo_id", "photo_uri",
                "photo_thumb_uri", "in_visible_group", "has_phone_number", "times_contacted",
                "last_time_contacted", "custom_ringtone", "send_to_voicemail", "contact_presence",
                "contact_status", "contact_status_ts", "contact_status_res_package",
                "contact_status_label", "contact_status_icon", "is_user_profile") + ", "
                + cols("s", "mode", "chat_capability", "status", "status_ts",
                "status_res_package", "status_label", "status_icon")
                + " FROM view_entities e JOIN view_contacts c ON c._id=e.contact_id"
                + " LEFT JOIN status_updates s ON s.presence_data_id=e.data_id",
        "CREATE VIEW view_phone_lookup AS SELECT d.contact_id AS _id, " + cols("d", "lookup",
                "display_name", "last_time_contacted", "times_contacted", "starred",
                "in_visible_group", "photo_id", "photo_uri", "photo_thumb_uri", "custom_ringtone",
                "has_phone_number", "send_to_voicemail") + ", d.data1 AS number, d.data2 AS type,"
                + " d.data3 AS label, p.normalized_number AS normalized_number,"
                + " p.min_match AS min_match FROM phone_lookup p JOIN view_data d"
                + " ON d._id=p.data_id WHERE d.contact_id IS NOT NULL",
        "CREATE VIEW view_groups AS SELECT g.*, (SELECT count(DISTINCT r.contact_id) FROM data d"
                + " JOIN raw_contacts r ON r._id=d.raw_contact_id WHERE d.mimetype=" + MEMBER
                + " AND d.data1=g._id) AS summ_count, (SELECT count(DISTINCT r.contact_id)"
                + " FROM data d JOIN raw_contacts r ON r._id=d.raw_contact_id WHERE d.mimetype="
                + MEMBER + " AND d.data1=g._id AND r.contact_id IN (SELECT _id FROM view_contacts"
                + " WHERE has_phone_number)) AS summ_phones FROM groups g",
        "CREATE VIEW view_people AS SELECT r._id AS _id, " + cols("r", "contact_id",
                "display_name", "display_name_alt", "phonetic_name", "sort_key", "sort_key_alt",
                "starred", "times_contacted") + ", (SELECT max(s.mode) FROM status_updates s"
                + " JOIN data d ON d._id=s.presence_data_id WHERE d.raw_contact_id=r._id) AS mode,"
                + " p.data2 AS type, p.data3 AS label, p.data1 AS number FROM raw_contacts r"
                + " LEFT JOIN data p ON p._id=(SELECT _id FROM data WHERE raw_contact_id=r._id"
                + " AND " + OLD_PHONES + " ORDER BY is_primary DESC, _id LIMIT 1)"
                + " WHERE r.deleted=0 AND r.raw_contact_is_user_profile=0",
        "CREATE VIEW view_old_data AS SELECT d._id AS _id, d.mimetype AS mimetype, CASE d.mimetype"
                + " WHEN '" + Email.CONTENT_ITEM_TYPE + "' THEN 1 WHEN '"
                + StructuredPostal.CONTENT_ITEM_TYPE + "' THEN 2 END AS kind, d.data2 AS type,"
                + " d.data3 AS label, d.data1 AS number, d.data1 AS data, " + cols("r",
                "display_name", "display_name_alt", "phonetic_name", "sort_key", "sort_key_alt")
                + " FROM data d JOIN raw_contacts r ON r._id=d.raw_contact_id"
                + " WHERE r.deleted=0 AND r.raw_contact_is_user_profile=0",
    };

    private SQLiteOpenHelper mHelper;

    /** "t.a AS a, t.b AS b" for the given table alias and columns. */
    private static String cols(String aAlias, String... aNames) {
        StringBuilder sb = new StringBuilder();
        for (String n : aNames) {
            sb.append(sb.length() == 0 ? "" : ", ").append(aAlias).append('.').append(n)
                    .append(" AS ").append(n);
        }
        return sb.toString();
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase aDb) {
                for (String sql : SCHEMA) {
                    aDb.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase aDb, int aOldVersion, int aNewVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String view = route(uri)[1];
        boolean item = String.valueOf(route(uri)[2]).matches("_id=\\{.\\}");
        if ("view_contacts".equals(view)) {
            return item ? ContactsContract.Contacts.CONTENT_ITEM_TYPE
                    : ContactsContract.Contacts.CONTENT_TYPE;
        } else if ("raw_contacts".equals(view)) {
            return item ? ContactsContract.RawContacts.CONTENT_ITEM_TYPE
                    : ContactsContract.RawContacts.CONTENT_TYPE;
        }
        if (!item && uri.getPathSegments().size() == 2 && "data".equals(uri.getPathSegments()
                .get(0))) {
            // data/phones, data/emails, data/postals: the directory types of their kinds
            return DATA_KIND_TYPES.get(uri.getLastPathSegment());
        }
        // Some URIs get other types than on a phone. Groups, phone lookup and directories get null
        // here, where the platform gives their ContactsContract types. Profile, whose condition is
        // not an _id test, gets the contacts directory type here, where the platform gives
        // Contacts.CONTENT_ITEM_TYPE.
        return item && "view_data".equals(view) ? string("SELECT mimetype FROM data WHERE _id=?",
                String.valueOf(id(uri))) : null;
    }

    // ---------------------------------------------------------------- query

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String directory = uri.getQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY);
        if (directory != null && !"0".equals(directory) && !"1".equals(directory)) {
            // A remote directory is asked through its own provider, as the platform does.
            String authority = string("SELECT authority FROM directories WHERE _id=?", directory);
            return authority == null || AUTH.equals(authority) ? null : getContext()
                    .getContentResolver().query(uri.buildUpon().authority(authority).build(),
                    projection, selection, selectionArgs, sortOrder);
        }
        String[] route = route(uri);
        List<String> args = new ArrayList<String>();
        String where = where(uri, route, selection, selectionArgs, args);
        if (sortOrder == null && route[2] != null && route[2].startsWith(STREQUENT)) {
            sortOrder = "starred DESC, CASE WHEN starred=1 THEN display_name END,"
                    + " times_contacted DESC, display_name";
        }
        Cursor c = mHelper.getReadableDatabase().query(route[1], projection, where,
                args.toArray(new String[0]), null, null, sortOrder,
                uri.getQueryParameter(ContactsContract.LIMIT_PARAM_KEY));
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        // A phone hands the cursor to the app's process through a window, where a name that the
        // projection gives twice (the old API's pickers ask for _id twice) finds its first column.
        return new CursorWrapper(c) {
            @Override
            public int getColumnIndex(String aName) {
                return Arrays.asList(getColumnNames()).indexOf(aName);
            }

            @Override
            public int getColumnIndexOrThrow(String aName) {
                int index = getColumnIndex(aName);
                if (index < 0) {
                    throw new IllegalArgumentException("column '" + aName + "' does not exist");
                }
                return index;
            }
        };
    }

    private static String[] route(Uri aUri) {
        int match = MATCHER.match(aUri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + aUri);
        }
        return ROUTES[match];
    }

    /** The URI's first numeric path segment (its row id), or -1. */
    private static long id(Uri aUri) {
        for (String segment : aUri.getPathSegments()) {
            if (TextUtils.isDigitsOnly(segment)) {
                return Long.parseLong(segment);
            }
        }
        return -1;
    }

    /** The route's condition with its tokens filled in, and the caller's selection, with args. */
    private String where(Uri aUri, String[] aRoute, String aSelection, String[] aSelectionArgs,
            List<String> aArgs) {
        String where = null;
        if (aRoute[2] != null) {
            String last = aUri.getPathSegments().get(aUri.getPathSegments().size() - 1);
            Matcher m = TOKEN.matcher(aRoute[2]);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String token = m.group(1) == null ? "?" : m.group(1);
                String sql = "?";
                if (token.equals("?")) {
                    aArgs.add(last);
                } else if (token.equals("#")) {
                    sql = String.valueOf(id(aUri));
                } else if (token.equals("@")) {
                    sql = String.valueOf(contactId(aUri));
                } else if (token.equals("S")) {
                    sql = suggestions(contactId(aUri), aArgs);
                } else if (token.equals("M")) {
                    // Numbers match here on min_match alone, the reversed last seven digits, so
                    // +46701234567 and 081234567 both key as 7654321 and match each other. The
                    // platform's phone lookup also compares the whole numbers, so such a pair need
                    // not match on a phone.
                    sql = "min_match=?";
                    aArgs.add(minMatch(last));
                } else {
                    sql = filter(token.equals("F") ? "_id" : "contact_id", last, aArgs,
                            token.equals("P"));
                }
                m.appendReplacement(sb, Matcher.quoteReplacement(sql));
            }
            where = m.appendTail(sb).toString();
        }
        if (!TextUtils.isEmpty(aSelection)) {
            where = (where == null ? "" : where + " AND ") + "(" + aSelection + ")";
            if (aSelectionArgs != null) {
                aArgs.addAll(Arrays.asList(aSelectionArgs));
            }
        }
        return where;
    }

    /**
     * SQL picking the rows (aColumn holds their contact) that a filter matches: every word of it
     * begins a word of a raw contact's name, or the whole begins a nickname, organization or
     * e-mail, or (for contacts) a phone number; with aOwnNumber, the row's own number.
     */
    private static String filter(String aColumn, String aFilter, List<String> aArgs,
            boolean aOwnNumber) {
        // Matching is SQLite LIKE, which folds case only for ASCII letters, so a filter with a
        // lowercase ö finds no Ö, and a plain o finds no ö. The platform's provider matches
        // normalized name keys, where such cases and accents fold.
        String filter = aFilter.trim();
        String digits = PhoneNumberUtils.normalizeNumber(filter);
        if (filter.isEmpty() || aOwnNumber && digits.isEmpty()) {
            return "0";
        } else if (aOwnNumber) {
            aArgs.add(digits + "%");
            return "_id IN (SELECT data_id FROM phone_lookup WHERE normalized_number LIKE ?)";
        }
        StringBuilder sb = new StringBuilder(aColumn + " IN (SELECT contact_id FROM raw_contacts"
                + " WHERE (1");
        for (String word : filter.split("\\s+")) {
            sb.append(" AND (display_name LIKE ? OR display_name LIKE ? OR phonetic_name LIKE ?"
                    + " OR phonetic_name LIKE ?)");
            aArgs.addAll(Arrays.asList(word + "%", "% " + word + "%", word + "%",
                    "% " + word + "%"));
        }
        sb.append(") OR _id IN (SELECT raw_contact_id FROM data WHERE mimetype IN (?, ?, ?)"
                + " AND data1 LIKE ?)");
        aArgs.addAll(Arrays.asList(Nickname.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE,
                Email.CONTENT_ITEM_TYPE, filter + "%"));
        if (aColumn.equals("_id") && !digits.isEmpty()) {
            sb.append(" OR _id IN (SELECT raw_contact_id FROM phone_lookup"
                    + " WHERE normalized_number LIKE ?)");
            aArgs.add(digits + "%");
        }
        return sb.append(")").toString();
    }

    /**
     * SQL picking the contacts to suggest joining with aContactId: the others sharing a name
     * word, a phone number or an e-mail address with it, unless kept apart by an exception.
     */
    private String suggestions(long aContactId, List<String> aArgs) {
        StringBuilder names = new StringBuilder();
        Set<String> words = new HashSet<String>();
        Cursor c = mHelper.getReadableDatabase().rawQuery("SELECT display_name FROM raw_contacts"
                + " WHERE contact_id=" + aContactId + " AND display_name IS NOT NULL", null);
        while (c.moveToNext()) {
            words.addAll(Arrays.asList(c.getString(0).split("\\s+")));
        }
        c.close();
        for (String word : words) {
            names.append(" OR display_name LIKE ? OR display_name LIKE ? OR display_name LIKE ?"
                    + " OR display_name LIKE ?");
            aArgs.addAll(Arrays.asList(word, word + " %", "% " + word, "% " + word + " %"));
        }
        String id = String.valueOf(aContactId);
        String email = "SELECT contact_id, data1 FROM view_data WHERE mimetype='"
                + Email.CONTENT_ITEM_TYPE + "'";
        return "is_user_profile=0 AND _id<>" + id + " AND _id NOT IN (SELECT r2.contact_id"
                + " FROM agg_exceptions e JOIN raw_contacts r1 ON r1._id IN (e.raw_contact_id1,"
                + " e.raw_contact_id2) JOIN raw_contacts r2 ON r2._id IN (e.raw_contact_id1,"
                + " e.raw_contact_id2) WHERE e.type=" + AggregationExceptions.TYPE_KEEP_SEPARATE
                + " AND r1.contact_id=" + id + ") AND (0" + names
                + " OR _id IN (SELECT r.contact_id FROM phone_lookup p JOIN raw_contacts r"
                + " ON r._id=p.raw_contact_id WHERE p.min_match IN (SELECT p2.min_match"
                + " FROM phone_lookup p2 JOIN raw_contacts r2 ON r2._id=p2.raw_contact_id"
                + " WHERE r2.contact_id=" + id + ")) OR _id IN (SELECT contact_id FROM (" + email
                + ") WHERE data1 IN (SELECT data1 FROM (" + email + ") WHERE contact_id=" + id
                + ")))";
    }

    /** The contact a contacts URI names, a lookup key resolved to the contact now holding it. */
    private long contactId(Uri aUri) {
        List<String> seg = aUri.getPathSegments();
        if (!"lookup".equals(seg.get(1))) {
            return id(aUri);
        }
        String key = seg.get(2);
        long id = id(aUri);
        if (id >= 0 && key.equals(string("SELECT lookup FROM view_contacts WHERE _id=?",
                String.valueOf(id)))) {
            return id;
        }
        // Lookup keys here are "r" plus each raw contact id, joined by dots: raw contacts 3 and 7
        // give r3.r7. The platform's provider builds its keys in another form, so a key taken from
        // a phone matches no piece here and resolves to -1.
        String found = string("SELECT _id FROM view_contacts WHERE lookup=?", key);
        // A contact joined or split since the key was read is found through its raw contacts.
        for (String piece : key.split("\\.")) {
            if (found == null && piece.matches("r\\d+")) {
                found = string("SELECT contact_id FROM raw_contacts WHERE _id=?",
                        piece.substring(1));
            }
        }
        return found == null ? -1 : Long.parseLong(found);
    }

    private String string(String aSql, String... aArgs) {
        return DatabaseUtils.stringForQuery(mHelper.getReadableDatabase(),
                "SELECT (" + aSql + ")", aArgs);
    }

    /** The last seven digits of a number, reversed: the key two numbers match on. */
    private static String minMatch(String aNumber) {
        String digits = PhoneNumberUtils.normalizeNumber(aNumber).replace("+", "");
        return new StringBuilder(digits.substring(Math.max(0, digits.length() - 7))).reverse()
                .toString();
    }

    // ---------------------------------------------------------------- writes

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues v = new ContentValues(values);
        String[] route = route(uri);
        String path = route[0];
        boolean sync = isSyncAdapter(uri);
        long id;
        if (path.endsWith("raw_contacts")) {
            v.remove("contact_id");
            v.put("raw_contact_is_user_profile", path.startsWith("profile") ? 1 : 0);
            if (!sync) {
                v.put("dirty", 1);
            }
            id = db.insertOrThrow("raw_contacts", null, v);
            aggregate(db);
        } else if (path.endsWith("data")) {
            if (path.contains("raw_contacts/#")) {
                v.put("raw_contact_id", id(uri));
            }
            id = writeData(db, -1, v, sync);
            uri = ContactsContract.Data.CONTENT_URI;
        } else if (path.equals("groups")) {
            if (!sync) {
                v.put("dirty", 1);
            }
            id = db.insertOrThrow("groups", null, v);
        } else if (path.equals("aggregation_exceptions")) {
            id = setException(db, v);
        } else if (path.equals("status_updates")) {
            // The presence and status of the data row presence_data_id, replacing its last.
            id = db.replaceOrThrow(path, null, v);
        } else if (path.equals("settings") || path.equals("directories")) {
            id = db.insertOrThrow(path, null, v);
        } else {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        notifyChange(uri);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String[] route = route(uri);
        boolean sync = isSyncAdapter(uri);
        ContentValues v = new ContentValues(values);
        if (route[1].equals("agg_exceptions")) {
            setException(db, v);
            notifyChange(uri);
            return 1;
        }
        List<Long> ids = ids(uri, route, selection, selectionArgs);
        for (long id : ids) {
            if (route[1].equals("view_contacts")) {
                // Contact-level values are kept by the raw contacts the contact is made of.
                ContentValues raw = new ContentValues();
                for (String key : CONTACT_WRITABLE) {
                    if (values.containsKey(key)) {
                        raw.putObject(key, values.get(key));
                    }
                }
                if (raw.size() > 0) {
                    db.update("raw_contacts", raw, "contact_id=" + id, null);
                }
            } else if (route[1].equals("raw_contacts")) {
                v.remove("contact_id");
                db.update("raw_contacts", v, "_id=" + id, null);
                db.execSQL("UPDATE raw_contacts SET version=version+1" + (sync ? ""
                        : ", dirty=1") + " WHERE _id=" + id);
            } else if (route[1].equals("view_data")) {
                writeData(db, id, v, sync);
            } else if (route[1].equals("view_groups")) {
                db.update("groups", v, "_id=" + id, null);
                db.execSQL("UPDATE groups SET version=version+1" + (sync ? "" : ", dirty=1")
                        + " WHERE _id=" + id);
            } else {
                db.update(route[1], v, "rowid=" + id, null);
            }
        }
        if (route[1].equals("raw_contacts")) {
            aggregate(db);
        }
        if (!ids.isEmpty()) {
            notifyChange(uri);
        }
        return ids.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String[] route = route(uri);
        boolean sync = isSyncAdapter(uri);
        List<Long> ids = ids(uri, route, selection, selectionArgs);
        for (long id : ids) {
            if (route[1].equals("view_contacts") || route[1].equals("raw_contacts")) {
                Cursor c = db.rawQuery("SELECT _id FROM raw_contacts WHERE " + (route[1]
                        .equals("raw_contacts") ? "_id=" : "contact_id=") + id, null);
                while (c.moveToNext()) {
                    // Gone for good when a sync adapter asks or it has no account; else marked
                    // deleted for its account's sync adapter, and out of its contact.
                    db.execSQL("DELETE FROM raw_contacts WHERE _id=" + c.getLong(0) + (sync ? ""
                            : " AND account_name IS NULL AND account_type IS NULL"));
                    db.execSQL("UPDATE raw_contacts SET deleted=1, dirty=1, contact_id=NULL,"
                            + " aggregation_mode=3 WHERE _id=" + c.getLong(0));
                }
                c.close();
            } else if (route[1].equals("view_data")) {
                String raw = string("SELECT raw_contact_id FROM data WHERE _id=" + id);
                db.delete("data", "_id=" + id, null);
                updateRawContact(db, Long.parseLong(raw), sync);
            } else if (route[1].equals("view_groups")) {
                // A deleted group loses its members; only a sync adapter removes the row.
                db.delete("data", "mimetype=" + MEMBER + " AND data1=" + id, null);
                db.execSQL(sync ? "DELETE FROM groups WHERE _id=" + id
                        : "UPDATE groups SET deleted=1, dirty=1 WHERE _id=" + id);
            } else {
                db.delete(route[1], "rowid=" + id, null);
            }
        }
        aggregate(db);
        if (!ids.isEmpty()) {
            notifyChange(uri);
        }
        return ids.size();
    }

    /** Row ids (rowids for plain tables) that a URI and selection name. */
    private List<Long> ids(Uri aUri, String[] aRoute, String aSelection, String[] aArgs) {
        List<String> args = new ArrayList<String>();
        String where = where(aUri, aRoute, aSelection, aArgs, args);
        boolean plain = !aRoute[1].startsWith("view_") && !aRoute[1].equals("raw_contacts");
        Cursor c = mHelper.getReadableDatabase().query(true, aRoute[1], new String[] {plain
                ? "rowid" : "_id"}, where, args.toArray(new String[0]), null, null, null, null);
        List<Long> ids = new ArrayList<Long>();
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }

    /**
     * Inserts (aId < 0) or updates a data row and keeps what hangs on it in step: the name parts
     * and full name of a structured name, the number keys of a phone, the single primary row of
     * a kind, and the raw contact's display name and version.
     */
    private long writeData(SQLiteDatabase aDb, long aId, ContentValues aGiven, boolean aSync) {
        ContentValues v = new ContentValues();
        if (aId >= 0) {
            Cursor c = aDb.rawQuery("SELECT * FROM data WHERE _id=" + aId, null);
            if (c.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(c, v);
            }
            c.close();
            v.put("data_version", v.getAsInteger("data_version") + 1);
        }
        v.putAll(aGiven);
        if (v.containsKey("group_sourceid")) {
            v.put("data1", string("SELECT _id FROM groups WHERE sourceid=?",
                    v.getAsString("group_sourceid")));
            v.remove("group_sourceid");
        }
        String mime = v.getAsString("mimetype");
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
            fixName(v, aGiven);
        } else if (Phone.CONTENT_ITEM_TYPE.equals(mime) && !aGiven.containsKey("data4")) {
            // On a phone, data4 of a phone row (Phone.NORMALIZED_NUMBER) holds the number in E.164
            // form. Here it holds the normalized number reversed: 070-123 45 67 normalizes to
            // 0701234567 and is stored as 7654321070, unless the caller gave data4.
            v.put("data4", new StringBuilder(PhoneNumberUtils.normalizeNumber(str(v, "data1")))
                    .reverse().toString());
        }
        if (flag(v, "is_super_primary")) {
            v.put("is_primary", 1);
        }
        long id = aId;
        if (aId < 0) {
            id = aDb.insertOrThrow("data", null, v);
        } else {
            aDb.update("data", v, "_id=" + aId, null);
        }
        long rawId = v.getAsLong("raw_contact_id");
        String[] args = {mime, String.valueOf(id), String.valueOf(rawId)};
        if (flag(aGiven, "is_primary") || flag(aGiven, "is_super_primary")) {
            aDb.execSQL("UPDATE data SET is_primary=0, is_super_primary=0 WHERE mimetype=?"
                    + " AND _id<>? AND raw_contact_id=?", args);
        }
        if (flag(aGiven, "is_super_primary")) {
            aDb.execSQL("UPDATE data SET is_super_primary=0 WHERE mimetype=? AND _id<>?"
                    + " AND raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id="
                    + "(SELECT contact_id FROM raw_contacts WHERE _id=?))", args);
        }
        aDb.execSQL("DELETE FROM phone_lookup WHERE data_id=" + id);
        if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
            aDb.execSQL("INSERT INTO phone_lookup VALUES (?, ?, ?, ?)", new Object[] {id, rawId,
                    PhoneNumberUtils.normalizeNumber(str(v, "data1")), minMatch(str(v, "data1"))});
        }
        updateRawContact(aDb, rawId, aSync);
        return id;
    }

    /**
     * Completes a structured name: the full name (data1) from its parts when parts are given or
     * it has none, else the parts (given data2, middle data5, family data3) from the full name.
     */
    private static void fixName(ContentValues aValues, ContentValues aGiven) {
        boolean partsGiven = false;
        for (String key : new String[] {"data2", "data3", "data4", "data5", "data6"}) {
            partsGiven |= aGiven.containsKey(key);
        }
        if (partsGiven || TextUtils.isEmpty(str(aValues, "data1"))) {
            String full = join(str(aValues, "data4"), str(aValues, "data2"),
                    str(aValues, "data5"), str(aValues, "data3"), str(aValues, "data6"));
            aValues.put("data1", full.isEmpty() ? null : full);
        } else if (aGiven.containsKey("data1")) {
            String[] words = str(aValues, "data1").trim().split("\\s+");
            int n = words.length;
            // The platform splits a full name with a splitter that knows prefixes and suffixes.
            // This stub takes the first word as the given name, the last as the family name and
            // the rest as the middle name. So Dr. John Smith Jr. gives given Dr., middle John
            // Smith and family Jr., and the prefix and suffix are cleared.
            aValues.put("data2", words[0]);
            aValues.put("data5", n > 2 ? TextUtils.join(" ", Arrays.copyOfRange(words, 1, n - 1))
                    : null);
            aValues.put("data3", n > 1 ? words[n - 1] : null);
            aValues.putNull("data4");
            aValues.putNull("data6");
        }
    }

    /**
     * Recomputes a raw contact's display name from its best data row (structured name, then
     * nickname, organization, phone, e-mail), and counts the change in its version.
     */
    private void updateRawContact(SQLiteDatabase aDb, long aRawId, boolean aSync) {
        Cursor c = aDb.rawQuery("SELECT mimetype, data1, data2, data3, data4, data5, data7, data8,"
                + " data9, data11 FROM data WHERE raw_contact_id=" + aRawId
                + " ORDER BY is_super_primary DESC, is_primary DESC, _id", null);
        List<String> kinds = Arrays.asList(Email.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE,
                Organization.CONTENT_ITEM_TYPE, Nickname.CONTENT_ITEM_TYPE,
                StructuredName.CONTENT_ITEM_TYPE);
        int[] sources = {DisplayNameSources.EMAIL, DisplayNameSources.PHONE,
                DisplayNameSources.ORGANIZATION, DisplayNameSources.NICKNAME,
                DisplayNameSources.STRUCTURED_NAME};
        int best = DisplayNameSources.UNDEFINED;
        String name = null, alt = null, phonetic = null, style = null;
        while (c.moveToNext()) {
            int kind = kinds.indexOf(c.getString(0));
            // An organization without a company is named by its title.
            String value = kind == 2 && TextUtils.isEmpty(c.getString(1)) ? c.getString(4)
                    : c.getString(1);
            if (kind >= 0 && sources[kind] > best && !TextUtils.isEmpty(value)) {
                best = sources[kind];
                name = value;
                alt = value;
                phonetic = null;
                style = null;
                if (kind == 4) {
                    String given = join(c.getString(2), c.getString(5));
                    alt = given.isEmpty() || TextUtils.isEmpty(c.getString(3)) ? value
                            : c.getString(3) + ", " + given;
                    phonetic = join(c.getString(6), c.getString(7), c.getString(8));
                    phonetic = phonetic.isEmpty() ? null : phonetic;
                    style = c.getString(9);
                }
            }
        }
        c.close();
        // sort_key and sort_key_alt are set to the display names themselves. The platform derives
        // them per locale (phonetic or pinyin keys for Chinese and Japanese names), so such names
        // sort differently here than on a phone.
        aDb.execSQL("UPDATE raw_contacts SET display_name=?, display_name_alt=?,"
                + " display_name_source=?, phonetic_name=?, phonetic_name_style=?, sort_key=?,"
                + " sort_key_alt=?, version=version+1" + (aSync ? "" : ", dirty=1")
                + " WHERE _id=?", new Object[] {name, alt, best, phonetic, style, name, alt,
                aRawId});
    }

    /**
     * Sets the exception for a pair of raw contacts (TYPE_AUTOMATIC clears it) and aggregates
     * again. Returns the exception's row id, or -1 when cleared.
     */
    private long setException(SQLiteDatabase aDb, ContentValues aValues) {
        long a = aValues.getAsLong(AggregationExceptions.RAW_CONTACT_ID1);
        long b = aValues.getAsLong(AggregationExceptions.RAW_CONTACT_ID2);
        int type = aValues.getAsInteger(AggregationExceptions.TYPE);
        aDb.delete("agg_exceptions", "raw_contact_id1=" + Math.min(a, b) + " AND raw_contact_id2="
                + Math.max(a, b), null);
        long id = -1;
        if (type != AggregationExceptions.TYPE_AUTOMATIC) {
            ContentValues v = new ContentValues();
            v.put("type", type);
            v.put("raw_contact_id1", Math.min(a, b));
            v.put("raw_contact_id2", Math.max(a, b));
            id = aDb.insertOrThrow("agg_exceptions", null, v);
        }
        aggregate(aDb);
        return id;
    }

    /**
     * Puts the raw contacts not deleted into contacts: each on its own, except those tied by
     * TYPE_KEEP_TOGETHER and the profile's, which share one. A contact keeps its id while one
     * of its raw contacts stays in it; contacts left without raw contacts go.
     */
    private void aggregate(SQLiteDatabase aDb) {
        // Only TYPE_KEEP_TOGETHER exceptions and the profile join raw contacts here. The
        // platform's provider also joins them on its own when names, phone numbers or e-mail
        // addresses match, so two raw contacts with the same name stay two contacts in this stub
        // until an exception ties them. A TYPE_KEEP_SEPARATE exception unties a pair only by
        // replacing its KEEP_TOGETHER row in setException.
        Map<Long, Long> parent = new HashMap<Long, Long>();
        Map<Long, Long> current = new LinkedHashMap<Long, Long>();
        Set<Long> profile = new HashSet<Long>();
        Cursor c = aDb.rawQuery("SELECT _id, contact_id, raw_contact_is_user_profile"
                + " FROM raw_contacts WHERE deleted<>1 ORDER BY _id", null);
        while (c.moveToNext()) {
            long id = c.getLong(0);
            current.put(id, c.isNull(1) ? null : c.getLong(1));
            parent.put(id, c.getInt(2) == 1 && !profile.isEmpty() ? profile.iterator().next() : id);
            if (c.getInt(2) == 1) {
                profile.add(id);
            }
        }
        c.close();
        c = aDb.rawQuery("SELECT raw_contact_id1, raw_contact_id2 FROM agg_exceptions WHERE type="
                + AggregationExceptions.TYPE_KEEP_TOGETHER, null);
        while (c.moveToNext()) {
            if (parent.containsKey(c.getLong(0)) && parent.containsKey(c.getLong(1))) {
                parent.put(root(parent, c.getLong(1)), root(parent, c.getLong(0)));
            }
        }
        c.close();
        Map<Long, List<Long>> groups = new LinkedHashMap<Long, List<Long>>();
        for (long id : current.keySet()) {
            groups.computeIfAbsent(root(parent, id), k -> new ArrayList<Long>()).add(id);
        }
        Set<Long> used = new HashSet<Long>();
        for (List<Long> members : groups.values()) {
            Long contact = null;
            for (long m : members) {
                Long old = current.get(m);
                if (old != null && !used.contains(old) && (contact == null || old < contact)) {
                    contact = old;
                }
            }
            if (contact == null) {
                ContentValues v = new ContentValues();
                v.put("is_user_profile", profile.contains(members.get(0)) ? 1 : 0);
                // Profile contacts take their ids from the same sequence as other contacts, so
                // those ids stay small. On a phone, profile ids start at
                // ContactsContract.Profile.MIN_ID, so ContactsContract.isProfileId gives false for
                // the profile contacts of this stub.
                contact = aDb.insertOrThrow("contacts", null, v);
            }
            used.add(contact);
            for (long m : members) {
                if (!contact.equals(current.get(m))) {
                    aDb.execSQL("UPDATE raw_contacts SET contact_id=" + contact + " WHERE _id=" + m);
                }
            }
        }
        aDb.execSQL("UPDATE raw_contacts SET contact_id=NULL WHERE deleted=1");
        aDb.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts"
                + " WHERE contact_id IS NOT NULL)");
    }

    private static long root(Map<Long, Long> aParent, long aId) {
        while (aParent.get(aId) != aId) {
            aId = aParent.get(aId);
        }
        return aId;
    }

    /**
     * Tells observers of the written URI, of the contacts and of the whole authority (where the
     * provider's cursors listen) that something changed.
     */
    private void notifyChange(Uri aUri) {
        ContentResolver resolver = getContext().getContentResolver();
        // Every change is sent with syncToNetwork false. The platform's provider asks for a
        // network sync when the writer is not a sync adapter, so no sync is ever requested here.
        resolver.notifyChange(aUri, null, false);
        resolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null, false);
        resolver.notifyChange(ContactsContract.AUTHORITY_URI, null, false);
    }

    private static boolean isSyncAdapter(Uri aUri) {
        String value = aUri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    private static boolean flag(ContentValues aValues, String aKey) {
        String value = aValues.getAsString(aKey);
        return value != null && !"0".equals(value) && !"false".equals(value);
    }

    private static String str(ContentValues aValues, String aKey) {
        String value = aValues.getAsString(aKey);
        return value == null ? "" : value;
    }

    /** The non-empty parts, joined by spaces. */
    private static String join(String... aParts) {
        StringBuilder sb = new StringBuilder();
        for (String part : aParts) {
            if (!TextUtils.isEmpty(part)) {
                sb.append(sb.length() == 0 ? "" : " ").append(part);
            }
        }
        return sb.toString();
    }
}
