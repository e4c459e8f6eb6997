package com.sonyericsson.android.socialphonebook.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 */
public class ContactsProviderStub extends ContentProvider {

    private static final String AUTH = ContactsContract.AUTHORITY;
    private static final String MEMBERSHIP = GroupMembership.CONTENT_ITEM_TYPE;

    private static final int CONTACTS = 1, CONTACTS_ID = 2, CONTACTS_DATA = 3,
            CONTACTS_PHOTO = 4, CONTACTS_ENTITIES = 5, CONTACTS_SUGGESTIONS = 6,
            CONTACTS_FILTER = 7, CONTACTS_STREQUENT = 8, CONTACTS_STREQUENT_FILTER = 9,
            CONTACTS_GROUP = 10, CONTACTS_LOOKUP = 11, CONTACTS_LOOKUP_ID = 12,
            CONTACTS_LOOKUP_DATA = 13, CONTACTS_LOOKUP_ID_DATA = 14,
            RAW_CONTACTS = 20, RAW_CONTACTS_ID = 21, RAW_CONTACTS_DATA = 22,
            RAW_CONTACTS_ENTITY = 23, RAW_CONTACT_ENTITIES = 24,
            DATA = 30, DATA_ID = 31, DATA_FILTER = 32, PHONES = 33, PHONES_ID = 34,
            PHONES_FILTER = 35, EMAILS = 36, EMAILS_ID = 37, EMAILS_FILTER = 38,
            POSTALS = 39, POSTALS_ID = 40,
            GROUPS = 50, GROUPS_ID = 51, GROUPS_SUMMARY = 52, AGG_EXCEPTIONS = 53,
            STATUS_UPDATES = 54, SETTINGS = 55, PHONE_LOOKUP = 56, DIRECTORIES = 57,
            DIRECTORIES_ID = 58,
            PROFILE = 60, PROFILE_DATA = 61, PROFILE_ENTITIES = 62, PROFILE_RAW_CONTACTS = 63,
            PROFILE_RAW_CONTACTS_ID = 64, PROFILE_RAW_CONTACTS_DATA = 65,
            PROFILE_RAW_CONTACTS_ENTITY = 66, PROFILE_RAW_CONTACT_ENTITIES = 67;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        Object[] paths = {
            "contacts", CONTACTS, "contacts/#", CONTACTS_ID, "contacts/#/data", CONTACTS_DATA,
            "contacts/#/photo", CONTACTS_PHOTO, "contacts/#/entities", CONTACTS_ENTITIES,
            "contacts/#/suggestions", CONTACTS_SUGGESTIONS,
            "contacts/#/suggestions/*", CONTACTS_SUGGESTIONS,
            "contacts/filter", CONTACTS_FILTER, "contacts/filter/*", CONTACTS_FILTER,
            "contacts/strequent", CONTACTS_STREQUENT,
            "contacts/strequent/filter/*", CONTACTS_STREQUENT_FILTER,
            "contacts/group/*", CONTACTS_GROUP, "contacts/lookup/*", CONTACTS_LOOKUP,
            "contacts/lookup/*/#", CONTACTS_LOOKUP_ID, "contacts/lookup/*/data",
            CONTACTS_LOOKUP_DATA, "contacts/lookup/*/#/data", CONTACTS_LOOKUP_ID_DATA,
            "raw_contacts", RAW_CONTACTS, "raw_contacts/#", RAW_CONTACTS_ID,
            "raw_contacts/#/data", RAW_CONTACTS_DATA, "raw_contacts/#/entity",
            RAW_CONTACTS_ENTITY, "raw_contact_entities", RAW_CONTACT_ENTITIES,
            "data", DATA, "data/#", DATA_ID, "data/filter/*", DATA_FILTER,
            "data/phones", PHONES, "data/phones/#", PHONES_ID, "data/phones/filter",
            PHONES_FILTER, "data/phones/filter/*", PHONES_FILTER, "data/emails", EMAILS,
            "data/emails/#", EMAILS_ID, "data/emails/filter", EMAILS_FILTER,
            "data/emails/filter/*", EMAILS_FILTER, "data/postals", POSTALS,
            "data/postals/#", POSTALS_ID, "groups", GROUPS, "groups/#", GROUPS_ID,
            "groups_summary", GROUPS_SUMMARY, "aggregation_exceptions", AGG_EXCEPTIONS,
            "status_updates", STATUS_UPDATES, "settings", SETTINGS,
            "phone_lookup/*", PHONE_LOOKUP, "directories", DIRECTORIES,
            "directories/#", DIRECTORIES_ID, "profile", PROFILE, "profile/data", PROFILE_DATA,
            "profile/entities", PROFILE_ENTITIES, "profile/raw_contacts", PROFILE_RAW_CONTACTS,
            "profile/raw_contacts/#", PROFILE_RAW_CONTACTS_ID,
            "profile/raw_contacts/#/data", PROFILE_RAW_CONTACTS_DATA,
            "profile/raw_contacts/#/entity", PROFILE_RAW_CONTACTS_ENTITY,
            "profile/raw_contact_entities", PROFILE_RAW_CONTACT_ENTITIES,
        };
        for (int i = 0; i < paths.length; i += 2) {
            MATCHER.addURI(AUTH, (String) paths[i], (Integer) paths[i + 1]);
        }
    }

    /** Contact-level columns that an update through a contacts URI writes to its raw contacts. */
    private static final String[] CONTACT_WRITABLE = {"starred", "custom_ringtone",
            "send_to_voicemail", "times_contacted", "last_time_contacted"};

    private static final String[] SCHEMA = {
        "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " is_user_profile INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT,"
                + " version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,"
                + " deleted INTEGER NOT NULL DEFAULT 0,"
                + " aggregation_mode INTEGER NOT NULL DEFAULT 0,"
                + " aggregation_needed INTEGER NOT NULL DEFAULT 1, custom_ringtone TEXT,"
                + " send_to_voicemail INTEGER NOT NULL DEFAULT 0,"
                + " times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER,"
                + " starred INTEGER NOT NULL DEFAULT 0, display_name TEXT, display_name_alt TEXT,"
                + " display_name_source INTEGER NOT NULL DEFAULT 0, phonetic_name TEXT,"
                + " phonetic_name_style TEXT, sort_key TEXT, sort_key_alt TEXT,"
                + " name_verified INTEGER NOT NULL DEFAULT 0,"
                + " raw_contact_is_read_only INTEGER NOT NULL DEFAULT 0,"
                + " raw_contact_is_user_profile INTEGER NOT NULL DEFAULT 0,"
                + " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, res_package TEXT,"
                + " is_read_only INTEGER NOT NULL DEFAULT 0,"
                + " is_primary INTEGER NOT NULL DEFAULT 0,"
                + " is_super_primary INTEGER NOT NULL DEFAULT 0,"
                + " data_version INTEGER NOT NULL DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT,"
                + " data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT,"
                + " data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT,"
                + " data15 TEXT, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT,"
                + " data_sync4 TEXT)",
        "CREATE TABLE phone_lookup (data_id INTEGER PRIMARY KEY, raw_contact_id INTEGER,"
                + " normalized_number TEXT, min_match TEXT)",
        "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, data_set TEXT, sourceid TEXT,"
                + " version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,"
                + " title TEXT, title_res INTEGER, res_package TEXT, notes TEXT, system_id TEXT,"
                + " deleted INTEGER NOT NULL DEFAULT 0, group_visible INTEGER NOT NULL DEFAULT 0,"
                + " should_sync INTEGER NOT NULL DEFAULT 1, auto_add INTEGER NOT NULL DEFAULT 0,"
                + " favorites INTEGER NOT NULL DEFAULT 0,"
                + " group_is_read_only INTEGER NOT NULL DEFAULT 0,"
                + " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)",
        "CREATE TABLE agg_exceptions (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER,"
                + " raw_contact_id1 INTEGER, raw_contact_id2 INTEGER,"
                + " UNIQUE (raw_contact_id1, raw_contact_id2))",
        "CREATE TABLE status_updates (presence_data_id INTEGER PRIMARY KEY, mode INTEGER,"
                + " chat_capability INTEGER NOT NULL DEFAULT 0, status TEXT, status_ts INTEGER,"
                + " status_res_package TEXT, status_label INTEGER, status_icon INTEGER)",
        "CREATE TABLE settings (account_name TEXT, account_type TEXT, data_set TEXT,"
                + " ungrouped_visible INTEGER NOT NULL DEFAULT 0,"
                + " should_sync INTEGER NOT NULL DEFAULT 1)",
        "CREATE TABLE directories (_id INTEGER PRIMARY KEY AUTOINCREMENT, packageName TEXT,"
                + " authority TEXT, typeResourceId INTEGER, displayName TEXT, accountType TEXT,"
                + " accountName TEXT, exportSupport INTEGER NOT NULL DEFAULT 0,"
                + " shortcutSupport INTEGER NOT NULL DEFAULT 0,"
                + " photoSupport INTEGER NOT NULL DEFAULT 0)",
        // The platform's own two directories: the local contacts and the hidden local ones.
        "INSERT INTO directories VALUES (0, 'com.android.providers.contacts',"
                + " 'com.android.contacts', 0, NULL, NULL, NULL, 0, 2, 3)",
        "INSERT INTO directories VALUES (1, 'com.android.providers.contacts',"
                + " 'com.android.contacts', 0, NULL, NULL, NULL, 0, 2, 3)",
        "CREATE TRIGGER raw_contacts_deleted AFTER DELETE ON raw_contacts BEGIN"
                + " DELETE FROM data WHERE raw_contact_id=old._id;"
                + " DELETE FROM agg_exceptions WHERE raw_contact_id1=old._id"
                + " OR raw_contact_id2=old._id; END",
        "CREATE TRIGGER data_deleted AFTER DELETE ON data BEGIN"
                + " DELETE FROM phone_lookup WHERE data_id=old._id;"
                + " DELETE FROM status_updates WHERE presence_data_id=old._id; END",
        "CREATE VIEW view_status AS SELECT s.*, d.raw_contact_id AS raw_contact_id,"
                + " r.contact_id AS contact_id FROM status_updates s"
                + " JOIN data d ON d._id=s.presence_data_id"
                + " JOIN raw_contacts r ON r._id=d.raw_contact_id",
        "CREATE VIEW view_contacts AS SELECT c._id AS _id, c.is_user_profile AS is_user_profile,"
                + " n._id AS name_raw_contact_id, " + cols("n", "display_name",
                "display_name_alt", "display_name_source", "phonetic_name", "phonetic_name_style",
                "sort_key", "sort_key_alt") + ", " + cols("a", "starred", "times_contacted",
                "last_time_contacted", "custom_ringtone", "send_to_voicemail", "lookup",
                "has_phone_number", "in_visible_group")
                + ", p._id AS photo_id, NULL AS photo_file_id,"
                + " CASE WHEN p._id IS NULL THEN NULL ELSE 'content://" + AUTH + "/contacts/'"
                + " || c._id || '/photo' END AS photo_uri,"
                + " CASE WHEN p._id IS NULL THEN NULL ELSE 'content://" + AUTH + "/contacts/'"
                + " || c._id || '/photo' END AS photo_thumb_uri,"
                + " (SELECT max(mode) FROM view_status WHERE contact_id=c._id)"
                + " AS contact_presence, (SELECT max(chat_capability) FROM view_status"
                + " WHERE contact_id=c._id) AS contact_chat_capability,"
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
                // Visible: ungrouped contacts of an account shown by its settings (shown when
                // it has none), or members of a visible group.
                + " max(IFNULL((SELECT ungrouped_visible FROM settings s"
                + " WHERE s.account_name IS r.account_name AND s.account_type IS r.account_type),"
                + " 1) OR EXISTS (SELECT 1 FROM data d JOIN groups g ON g._id=d.data1"
                + " WHERE d.raw_contact_id=r._id AND d.mimetype='" + MEMBERSHIP + "'"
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
                + " LEFT JOIN groups g ON d.mimetype='" + MEMBERSHIP + "' AND g._id=d.data1",
        "CREATE VIEW view_entities AS SELECT r._id AS _id, " + cols("r", "contact_id",
                "account_name", "account_type", "data_set", "sourceid", "version", "dirty",
                "deleted", "starred", "name_verified", "raw_contact_is_read_only",
                "raw_contact_is_user_profile", "sync1", "sync2", "sync3", "sync4")
                + ", d._id AS data_id, " + cols("d", "mimetype", "res_package", "is_read_only",
                "is_primary", "is_super_primary", "data_version", "data1", "data2", "data3",
                "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data11",
                "data12", "data13", "data14", "data15", "data_sync1", "data_sync2", "data_sync3",
                "data_sync4") + ", g.sourceid AS group_sourceid"
                + " FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id=r._id"
                + " LEFT JOIN groups g ON d.mimetype='" + MEMBERSHIP + "' AND g._id=d.data1",
        "CREATE VIEW view_contact_entities AS SELECT e.contact_id AS _id, e._id AS raw_contact_id,"
                + " e.*, " + cols("c", "display_name", "display_name_alt", "display_name_source",
                "phonetic_name", "sort_key", "sort_key_alt", "name_raw_contact_id", "lookup",
                "photo_id", "photo_uri", "photo_thumb_uri", "in_visible_group",
                "has_phone_number", "times_contacted", "last_time_contacted", "custom_ringtone",
                "send_to_voicemail", "contact_presence", "contact_status", "contact_status_ts",
                "contact_status_res_package", "contact_status_label", "contact_status_icon",
                "is_user_profile") + ", " + cols("s", "mode", "chat_capability", "status",
                "status_ts", "status_res_package", "status_label", "status_icon")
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
                + " JOIN raw_contacts r ON r._id=d.raw_contact_id WHERE d.mimetype='"
                + MEMBERSHIP + "' AND d.data1=g._id) AS summ_count,"
                + " (SELECT count(DISTINCT r.contact_id) FROM data d JOIN raw_contacts r"
                + " ON r._id=d.raw_contact_id WHERE d.mimetype='" + MEMBERSHIP + "'"
                + " AND d.data1=g._id AND r.contact_id IN (SELECT _id FROM view_contacts"
                + " WHERE has_phone_number)) AS summ_phones FROM groups g",
    };

    private SQLiteOpenHelper mHelper;

    /** "t.a AS a, t.b AS b" for the given table alias and columns. */
    private static String cols(String alias, String... names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            sb.append(sb.length() == 0 ? "" : ", ").append(alias).append('.').append(n)
                    .append(" AS ").append(n);
        }
        return sb.toString();
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS: case CONTACTS_FILTER: case CONTACTS_STREQUENT: case PROFILE:
                return ContactsContract.Contacts.CONTENT_TYPE;
            case CONTACTS_ID: case CONTACTS_LOOKUP: case CONTACTS_LOOKUP_ID:
                return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
            case RAW_CONTACTS: case PROFILE_RAW_CONTACTS:
                return ContactsContract.RawContacts.CONTENT_TYPE;
            case RAW_CONTACTS_ID: case PROFILE_RAW_CONTACTS_ID:
                return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
            case PHONES: case PHONES_FILTER:
                return Phone.CONTENT_TYPE;
            case EMAILS: case EMAILS_FILTER:
                return Email.CONTENT_TYPE;
            case POSTALS:
                return StructuredPostal.CONTENT_TYPE;
            case DATA_ID: case PHONES_ID: case EMAILS_ID: case POSTALS_ID:
                return queryString("SELECT mimetype FROM data WHERE _id=?",
                        uri.getLastPathSegment());
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- query

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String directory = uri.getQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY);
        if (directory != null && !"0".equals(directory) && !"1".equals(directory)) {
            // A remote directory is asked through its own provider, as the platform does.
            String authority = queryString("SELECT authority FROM directories WHERE _id=?",
                    directory);
            if (authority == null || AUTH.equals(authority)) {
                return null;
            }
            return getContext().getContentResolver().query(uri.buildUpon()
                    .authority(authority).build(), projection, selection, selectionArgs,
                    sortOrder);
        }
        List<String> args = new ArrayList<String>();
        String where;
        String view;
        int match = MATCHER.match(uri);
        List<String> seg = uri.getPathSegments();
        switch (match) {
            case CONTACTS:
            case CONTACTS_FILTER:
            case CONTACTS_STREQUENT:
            case CONTACTS_STREQUENT_FILTER:
            case CONTACTS_GROUP:
                view = "view_contacts";
                where = "is_user_profile=0";
                if (match == CONTACTS_FILTER || match == CONTACTS_STREQUENT_FILTER) {
                    where += " AND " + filterWhere("_id", seg.size() > 2
                            ? uri.getLastPathSegment() : "", args, false);
                }
                if (match == CONTACTS_STREQUENT || match == CONTACTS_STREQUENT_FILTER) {
                    where += " AND (starred=1 OR times_contacted>0)";
                    if (sortOrder == null) {
                        sortOrder = "starred DESC, CASE WHEN starred=1 THEN display_name END,"
                                + " times_contacted DESC, display_name";
                    }
                }
                if (match == CONTACTS_GROUP) {
                    where += " AND _id IN (SELECT r.contact_id FROM raw_contacts r"
                            + " JOIN data d ON d.raw_contact_id=r._id JOIN groups g"
                            + " ON g._id=d.data1 WHERE d.mimetype=? AND g.title=?)";
                    args.add(MEMBERSHIP);
                    args.add(uri.getLastPathSegment());
                }
                break;
            case CONTACTS_ID: case CONTACTS_LOOKUP: case CONTACTS_LOOKUP_ID:
                view = "view_contacts";
                where = "_id=" + contactId(uri, match);
                break;
            case CONTACTS_DATA: case CONTACTS_LOOKUP_DATA: case CONTACTS_LOOKUP_ID_DATA:
                view = "view_data";
                where = "contact_id=" + contactId(uri, match);
                break;
            case CONTACTS_PHOTO:
                view = "view_data";
                where = "_id=(SELECT photo_id FROM view_contacts WHERE _id=" + contactId(uri, match)
                        + ")";
                break;
            case CONTACTS_ENTITIES:
                view = "view_contact_entities";
                where = "_id=" + contactId(uri, match);
                break;
            case CONTACTS_SUGGESTIONS:
                view = "view_contacts";
                where = suggestionsWhere(contactId(uri, match), args);
                break;
            case PROFILE:
                view = "view_contacts";
                where = "is_user_profile=1";
                break;
            case RAW_CONTACTS: case PROFILE_RAW_CONTACTS:
                view = "raw_contacts";
                where = "raw_contact_is_user_profile=" + (match == PROFILE_RAW_CONTACTS ? 1 : 0);
                break;
            case RAW_CONTACTS_ID: case PROFILE_RAW_CONTACTS_ID:
                view = "raw_contacts";
                where = "_id=" + idSegment(uri, match);
                break;
            case RAW_CONTACTS_DATA: case PROFILE_RAW_CONTACTS_DATA:
                view = "view_data";
                where = "raw_contact_id=" + idSegment(uri, match);
                break;
            case RAW_CONTACTS_ENTITY: case PROFILE_RAW_CONTACTS_ENTITY:
                view = "view_entities";
                where = "_id=" + idSegment(uri, match);
                break;
            case RAW_CONTACT_ENTITIES: case PROFILE_RAW_CONTACT_ENTITIES:
                view = "view_entities";
                where = "raw_contact_is_user_profile="
                        + (match == PROFILE_RAW_CONTACT_ENTITIES ? 1 : 0);
                break;
            case PROFILE_ENTITIES:
                view = "view_contact_entities";
                where = "is_user_profile=1";
                break;
            case DATA: case PROFILE_DATA:
                view = "view_data";
                where = "raw_contact_is_user_profile=" + (match == PROFILE_DATA ? 1 : 0);
                break;
            case DATA_ID: case PHONES_ID: case EMAILS_ID: case POSTALS_ID:
                view = "view_data";
                where = "_id=" + idSegment(uri, match);
                break;
            case DATA_FILTER:
                view = "view_data";
                where = "raw_contact_is_user_profile=0 AND (" + filterWhere("contact_id",
                        uri.getLastPathSegment(), args, false) + " OR data1 LIKE ?)";
                args.add(uri.getLastPathSegment() + "%");
                break;
            case PHONES: case PHONES_FILTER: case EMAILS: case EMAILS_FILTER: case POSTALS:
                view = "view_data";
                where = "raw_contact_is_user_profile=0 AND mimetype=?";
                args.add(match == PHONES || match == PHONES_FILTER ? Phone.CONTENT_ITEM_TYPE
                        : match == POSTALS ? StructuredPostal.CONTENT_ITEM_TYPE
                        : Email.CONTENT_ITEM_TYPE);
                if (match == PHONES_FILTER || match == EMAILS_FILTER) {
                    String filter = seg.size() > 3 ? uri.getLastPathSegment() : "";
                    where += " AND (" + filterWhere("contact_id", filter, args,
                            match == PHONES_FILTER) + (match == EMAILS_FILTER
                            ? " OR data1 LIKE ?)" : ")");
                    if (match == EMAILS_FILTER) {
                        args.add(filter + "%");
                    }
                }
                break;
            case GROUPS: case GROUPS_SUMMARY:
                view = "view_groups";
                where = null;
                break;
            case GROUPS_ID:
                view = "view_groups";
                where = "_id=" + idSegment(uri, match);
                break;
            case AGG_EXCEPTIONS:
                view = "agg_exceptions";
                where = null;
                break;
            case STATUS_UPDATES:
                view = "status_updates";
                where = null;
                break;
            case SETTINGS:
                view = "settings";
                where = null;
                break;
            case PHONE_LOOKUP:
                view = "view_phone_lookup";
                where = "min_match=?";
                args.add(minMatch(uri.getLastPathSegment()));
                break;
            case DIRECTORIES:
                view = "directories";
                where = null;
                break;
            case DIRECTORIES_ID:
                view = "directories";
                where = "_id=" + idSegment(uri, match);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (!TextUtils.isEmpty(selection)) {
            where = (where == null ? "" : where + " AND ") + "(" + selection + ")";
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        Cursor c = mHelper.getReadableDatabase().query(view, projection, where,
                args.toArray(new String[0]), null, null, sortOrder,
                uri.getQueryParameter(ContactsContract.LIMIT_PARAM_KEY));
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return c;
    }

    // ---------------------------------------------------------------- writes

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues v = new ContentValues(values);
        boolean sync = isSyncAdapter(uri);
        int match = MATCHER.match(uri);
        long id;
        switch (match) {
            case RAW_CONTACTS: case PROFILE_RAW_CONTACTS:
                v.remove("contact_id");
                v.put("raw_contact_is_user_profile", match == PROFILE_RAW_CONTACTS ? 1 : 0);
                if (!sync) {
                    v.put("dirty", 1);
                }
                id = db.insertOrThrow("raw_contacts", null, v);
                aggregate(db);
                break;
            case RAW_CONTACTS_DATA: case PROFILE_RAW_CONTACTS_DATA:
                v.put("raw_contact_id", idSegment(uri, match));
                // fall through
            case DATA: case PROFILE_DATA:
                id = writeData(db, -1, v, sync);
                uri = ContactsContract.Data.CONTENT_URI;
                break;
            case GROUPS:
                if (!sync) {
                    v.put("dirty", 1);
                }
                id = db.insertOrThrow("groups", null, v);
                break;
            case AGG_EXCEPTIONS:
                id = setException(db, v);
                break;
            case STATUS_UPDATES:
                id = writeStatus(db, v);
                break;
            case SETTINGS: case DIRECTORIES:
                id = db.insertOrThrow(match == SETTINGS ? "settings" : "directories", null, v);
                break;
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        notifyChange(uri);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        boolean sync = isSyncAdapter(uri);
        int match = MATCHER.match(uri);
        List<Long> ids = match == AGG_EXCEPTIONS || match >= STATUS_UPDATES && match < PROFILE
                ? null : ids(uri, selection, selectionArgs);
        ContentValues v = new ContentValues(values);
        switch (match) {
            case CONTACTS: case CONTACTS_ID: case CONTACTS_LOOKUP: case CONTACTS_LOOKUP_ID:
            case PROFILE:
                // Contact-level values are kept by the raw contacts the contact is made of.
                v = new ContentValues();
                for (String key : CONTACT_WRITABLE) {
                    if (values.containsKey(key)) {
                        v.putObject(key, values.get(key));
                    }
                }
                for (long id : ids) {
                    if (v.size() > 0) {
                        db.update("raw_contacts", v, "contact_id=" + id, null);
                    }
                }
                break;
            case RAW_CONTACTS: case RAW_CONTACTS_ID: case PROFILE_RAW_CONTACTS:
            case PROFILE_RAW_CONTACTS_ID:
                v.remove("contact_id");
                for (long id : ids) {
                    db.update("raw_contacts", v, "_id=" + id, null);
                    db.execSQL("UPDATE raw_contacts SET version=version+1" + (sync ? ""
                            : ", dirty=1") + " WHERE _id=" + id);
                }
                aggregate(db);
                break;
            case DATA: case DATA_ID: case PHONES: case PHONES_ID: case EMAILS: case EMAILS_ID:
            case POSTALS: case POSTALS_ID: case PROFILE_DATA: case RAW_CONTACTS_DATA:
            case PROFILE_RAW_CONTACTS_DATA: case CONTACTS_DATA:
                for (long id : ids) {
                    writeData(db, id, v, sync);
                }
                break;
            case GROUPS: case GROUPS_ID:
                if (!sync) {
                    v.put("dirty", 1);
                }
                for (long id : ids) {
                    db.update("groups", v, "_id=" + id, null);
                }
                break;
            case AGG_EXCEPTIONS:
                setException(db, v);
                notifyChange(uri);
                return 1;
            case STATUS_UPDATES: case SETTINGS: case DIRECTORIES: case DIRECTORIES_ID:
                int count = db.update(table(match), v, where(uri, match, selection),
                        selectionArgs);
                if (count > 0) {
                    notifyChange(uri);
                }
                return count;
            default:
                throw new IllegalArgumentException("Cannot update " + uri);
        }
        if (!ids.isEmpty()) {
            notifyChange(uri);
        }
        return ids.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        boolean sync = isSyncAdapter(uri);
        int match = MATCHER.match(uri);
        List<Long> ids = match == AGG_EXCEPTIONS || match >= STATUS_UPDATES && match < PROFILE
                ? null : ids(uri, selection, selectionArgs);
        switch (match) {
            case CONTACTS: case CONTACTS_ID: case CONTACTS_LOOKUP: case CONTACTS_LOOKUP_ID:
                List<Long> raw = new ArrayList<Long>();
                for (long id : ids) {
                    raw.addAll(longs(db, "SELECT _id FROM raw_contacts WHERE contact_id=" + id));
                }
                deleteRawContacts(db, raw, sync);
                break;
            case RAW_CONTACTS: case RAW_CONTACTS_ID: case PROFILE_RAW_CONTACTS:
            case PROFILE_RAW_CONTACTS_ID:
                deleteRawContacts(db, ids, sync);
                break;
            case DATA: case DATA_ID: case PHONES: case PHONES_ID: case EMAILS: case EMAILS_ID:
            case POSTALS: case POSTALS_ID: case PROFILE_DATA: case RAW_CONTACTS_DATA:
            case PROFILE_RAW_CONTACTS_DATA:
                for (long id : ids) {
                    List<Long> rawId = longs(db, "SELECT raw_contact_id FROM data WHERE _id=" + id);
                    db.delete("data", "_id=" + id, null);
                    updateRawContact(db, rawId.get(0), sync);
                }
                break;
            case GROUPS: case GROUPS_ID:
                for (long id : ids) {
                    // A deleted group loses its members; only a sync adapter removes the row.
                    db.delete("data", "mimetype=? AND data1=?",
                            new String[] {MEMBERSHIP, String.valueOf(id)});
                    if (sync) {
                        db.delete("groups", "_id=" + id, null);
                    } else {
                        db.execSQL("UPDATE groups SET deleted=1, dirty=1 WHERE _id=" + id);
                    }
                }
                break;
            case AGG_EXCEPTIONS: case STATUS_UPDATES: case SETTINGS: case DIRECTORIES:
            case DIRECTORIES_ID:
                int count = db.delete(table(match), where(uri, match, selection), selectionArgs);
                if (count > 0) {
                    notifyChange(uri);
                }
                return count;
            default:
                throw new IllegalArgumentException("Cannot delete " + uri);
        }
        if (!ids.isEmpty()) {
            notifyChange(uri);
        }
        return ids.size();
    }

    private static String table(int aMatch) {
        return aMatch == AGG_EXCEPTIONS ? "agg_exceptions" : aMatch == STATUS_UPDATES
                ? "status_updates" : aMatch == SETTINGS ? "settings" : "directories";
    }

    private static String where(Uri aUri, int aMatch, String aSelection) {
        String byId = aMatch == DIRECTORIES_ID ? "_id=" + idSegment(aUri, aMatch) : null;
        return byId == null ? aSelection : TextUtils.isEmpty(aSelection) ? byId
                : byId + " AND (" + aSelection + ")";
    }

    /** Row ids that a URI and selection name, as its query would list them. */
    private List<Long> ids(Uri aUri, String aSelection, String[] aArgs) {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = query(aUri, new String[] {"_id"}, aSelection, aArgs, null);
        while (c != null && c.moveToNext()) {
            if (!ids.contains(c.getLong(0))) {
                ids.add(c.getLong(0));
            }
        }
        if (c != null) {
            c.close();
        }
        return ids;
    }

    private static List<Long> longs(SQLiteDatabase aDb, String aSql) {
        List<Long> list = new ArrayList<Long>();
        Cursor c = aDb.rawQuery(aSql, null);
        while (c.moveToNext()) {
            list.add(c.getLong(0));
        }
        c.close();
        return list;
    }

    /**
     * Removes raw contacts as the platform does: a sync adapter's call or a raw contact of no
     * account removes the row and its data; otherwise it is marked deleted, left for its sync
     * adapter, and leaves its contact.
     */
    private void deleteRawContacts(SQLiteDatabase aDb, List<Long> aIds, boolean aSync) {
        for (long id : aIds) {
            aDb.execSQL(aSync ? "DELETE FROM raw_contacts WHERE _id=" + id
                    : "DELETE FROM raw_contacts WHERE _id=" + id
                    + " AND account_name IS NULL AND account_type IS NULL");
            aDb.execSQL("UPDATE raw_contacts SET deleted=1, dirty=1, contact_id=NULL,"
                    + " aggregation_mode=3 WHERE _id=" + id);
        }
        aggregate(aDb);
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
        }
        v.putAll(aGiven);
        String sourceId = v.getAsString("group_sourceid");
        v.remove("group_sourceid");
        if (sourceId != null) {
            v.put("data1", queryString("SELECT _id FROM groups WHERE sourceid=?", sourceId));
        }
        String mime = v.getAsString("mimetype");
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
            fixName(v, aGiven);
        } else if (Phone.CONTENT_ITEM_TYPE.equals(mime) && !aGiven.containsKey("data4")) {
            String number = PhoneNumberUtils.normalizeNumber(str(v, "data1"));
            v.put("data4", new StringBuilder(number).reverse().toString());
        }
        if (flag(v, "is_super_primary")) {
            v.put("is_primary", 1);
        }
        long id = aId;
        if (aId < 0) {
            id = aDb.insertOrThrow("data", null, v);
        } else {
            v.put("data_version", v.getAsInteger("data_version") + 1);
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
            String number = str(v, "data1");
            aDb.execSQL("INSERT INTO phone_lookup VALUES (?, ?, ?, ?)", new Object[] {id, rawId,
                    PhoneNumberUtils.normalizeNumber(number), minMatch(number)});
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
        if (partsGiven || !aGiven.containsKey("data1") && TextUtils.isEmpty(str(aValues, "data1"))) {
            String full = join(" ", str(aValues, "data4"), str(aValues, "data2"),
                    str(aValues, "data5"), str(aValues, "data3"), str(aValues, "data6"));
            aValues.put("data1", full.isEmpty() ? null : full);
        } else if (aGiven.containsKey("data1")) {
            String[] words = str(aValues, "data1").trim().split("\\s+");
            int n = words.length;
            aValues.put("data2", words[0].isEmpty() ? null : words[0]);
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
        int best = DisplayNameSources.UNDEFINED;
        String name = null, alt = null, phonetic = null, style = null;
        while (c.moveToNext()) {
            String mime = c.getString(0);
            String value = Organization.CONTENT_ITEM_TYPE.equals(mime)
                    && TextUtils.isEmpty(c.getString(1)) ? c.getString(4) : c.getString(1);
            int source = StructuredName.CONTENT_ITEM_TYPE.equals(mime)
                    ? DisplayNameSources.STRUCTURED_NAME : Nickname.CONTENT_ITEM_TYPE.equals(mime)
                    ? DisplayNameSources.NICKNAME : Organization.CONTENT_ITEM_TYPE.equals(mime)
                    ? DisplayNameSources.ORGANIZATION : Phone.CONTENT_ITEM_TYPE.equals(mime)
                    ? DisplayNameSources.PHONE : Email.CONTENT_ITEM_TYPE.equals(mime)
                    ? DisplayNameSources.EMAIL : DisplayNameSources.UNDEFINED;
            if (source > best && !TextUtils.isEmpty(value)) {
                best = source;
                name = value;
                alt = value;
                phonetic = null;
                style = null;
                if (source == DisplayNameSources.STRUCTURED_NAME) {
                    String given = join(" ", c.getString(2), c.getString(5));
                    if (!given.isEmpty() && !TextUtils.isEmpty(c.getString(3))) {
                        alt = c.getString(3) + ", " + given;
                    }
                    phonetic = join(" ", c.getString(6), c.getString(7), c.getString(8));
                    phonetic = phonetic.isEmpty() ? null : phonetic;
                    style = c.getString(9);
                }
            }
        }
        c.close();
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
        String pair = "raw_contact_id1=" + Math.min(a, b) + " AND raw_contact_id2=" + Math.max(a, b);
        aDb.delete("agg_exceptions", pair, null);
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
     * Puts the raw contacts into contacts: each one on its own, except those tied by
     * TYPE_KEEP_TOGETHER and the profile's, which share one. A contact keeps its id while any of
     * its raw contacts stays in it; contacts left without raw contacts go.
     */
    private void aggregate(SQLiteDatabase aDb) {
        Map<Long, Long> parent = new HashMap<Long, Long>();
        Map<Long, Long> current = new HashMap<Long, Long>();
        Set<Long> profile = new HashSet<Long>();
        Cursor c = aDb.rawQuery("SELECT _id, contact_id, raw_contact_is_user_profile"
                + " FROM raw_contacts WHERE deleted<>1 ORDER BY _id", null);
        Long firstProfile = null;
        while (c.moveToNext()) {
            long id = c.getLong(0);
            parent.put(id, id);
            current.put(id, c.isNull(1) ? null : c.getLong(1));
            if (c.getInt(2) == 1) {
                profile.add(id);
                firstProfile = firstProfile == null ? id : firstProfile;
                parent.put(id, firstProfile);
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
        Map<Long, List<Long>> groups = new java.util.LinkedHashMap<Long, List<Long>>();
        for (long id : current.keySet().stream().sorted().toArray(Long[]::new)) {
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
     * Writes presence and status for a data row, named by presence_data_id or by the IM protocol
     * and handle of an IM row. Values not given stay as they were.
     */
    private long writeStatus(SQLiteDatabase aDb, ContentValues aValues) {
        Long dataId = aValues.getAsLong("presence_data_id");
        if (dataId == null) {
            String found = queryString("SELECT _id FROM data WHERE mimetype=? AND data5=?"
                    + " AND data1=?", ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
                    str(aValues, "protocol"), str(aValues, "im_handle"));
            if (found == null) {
                return -1;
            }
            dataId = Long.parseLong(found);
        }
        ContentValues v = new ContentValues();
        for (String key : new String[] {"mode", "chat_capability", "status", "status_ts",
                "status_res_package", "status_label", "status_icon"}) {
            if (aValues.containsKey(key)) {
                v.putObject(key, aValues.get(key));
            }
        }
        if (v.containsKey("status") && !v.containsKey("status_ts")) {
            v.put("status_ts", System.currentTimeMillis());
        }
        aDb.execSQL("INSERT OR IGNORE INTO status_updates (presence_data_id) VALUES (" + dataId
                + ")");
        if (v.size() > 0) {
            aDb.update("status_updates", v, "presence_data_id=" + dataId, null);
        }
        return dataId;
    }

    /**
     * Tells observers of the written URI, of the contacts and of the whole authority (where the
     * provider's cursors listen) that something changed.
     */
    private void notifyChange(Uri aUri) {
        android.content.ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(aUri, null, false);
        resolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null, false);
        resolver.notifyChange(ContactsContract.AUTHORITY_URI, null, false);
    }

    private static boolean isSyncAdapter(Uri aUri) {
        String value = aUri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    private static boolean flag(ContentValues aValues, String aKey) {
        Object value = aValues.get(aKey);
        return value instanceof Boolean ? (Boolean) value
                : value != null && !"0".equals(value.toString()) && !"false".equals(value.toString());
    }

    private static String str(ContentValues aValues, String aKey) {
        String value = aValues.getAsString(aKey);
        return value == null ? "" : value;
    }

    private static String join(String aSeparator, String... aParts) {
        StringBuilder sb = new StringBuilder();
        for (String part : aParts) {
            if (!TextUtils.isEmpty(part)) {
                sb.append(sb.length() == 0 ? "" : aSeparator).append(part);
            }
        }
        return sb.toString();
    }

    /**
     * SQL picking rows whose contact (column aColumn) matches a filter: every word of it begins a
     * word of a raw contact's name, or the whole of it begins a nickname, organization, e-mail or
     * (if aPhonesOnly or it holds digits) a phone number. An empty filter matches nothing.
     */
    private static String filterWhere(String aColumn, String aFilter, List<String> aArgs,
            boolean aNumberOnOwnRow) {
        String filter = aFilter == null ? "" : aFilter.trim();
        if (filter.isEmpty()) {
            return "0";
        }
        StringBuilder names = new StringBuilder();
        for (String word : filter.split("\\s+")) {
            names.append(names.length() == 0 ? "" : " AND ")
                    .append("(display_name LIKE ? OR display_name LIKE ?"
                    + " OR phonetic_name LIKE ? OR phonetic_name LIKE ?)");
            aArgs.addAll(Arrays.asList(word + "%", "% " + word + "%", word + "%",
                    "% " + word + "%"));
        }
        StringBuilder sb = new StringBuilder(aColumn).append(" IN (SELECT contact_id FROM"
                + " raw_contacts WHERE ").append(names).append(" OR _id IN (SELECT raw_contact_id"
                + " FROM data WHERE mimetype IN (?, ?, ?) AND data1 LIKE ?))");
        aArgs.addAll(Arrays.asList(Nickname.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE,
                Email.CONTENT_ITEM_TYPE, filter + "%"));
        String digits = PhoneNumberUtils.normalizeNumber(filter);
        if (!digits.isEmpty()) {
            // For phone rows the number must be the row's own; for contacts any of theirs.
            sb.append(aNumberOnOwnRow ? " OR _id IN" : " OR " + aColumn + " IN (SELECT r.contact_id"
                    + " FROM raw_contacts r WHERE r._id IN").append(" (SELECT ").append(
                    aNumberOnOwnRow ? "data_id" : "raw_contact_id").append(" FROM phone_lookup"
                    + " WHERE normalized_number LIKE ?)").append(aNumberOnOwnRow ? "" : ")");
            aArgs.add(digits + "%");
        }
        return "(" + sb + ")";
    }

    /**
     * Contacts to suggest joining with aContactId: other contacts sharing a name word, a phone
     * number or an e-mail address with it, unless kept apart by an exception.
     */
    private String suggestionsWhere(long aContactId, List<String> aArgs) {
        StringBuilder names = new StringBuilder();
        Cursor c = mHelper.getReadableDatabase().rawQuery("SELECT display_name FROM raw_contacts"
                + " WHERE contact_id=? AND display_name IS NOT NULL",
                new String[] {String.valueOf(aContactId)});
        Set<String> words = new HashSet<String>();
        while (c.moveToNext()) {
            words.addAll(Arrays.asList(c.getString(0).toLowerCase().split("\\s+")));
        }
        c.close();
        for (String word : words) {
            names.append(" OR display_name LIKE ? OR display_name LIKE ? OR display_name LIKE ?"
                    + " OR display_name LIKE ?");
            aArgs.addAll(Arrays.asList(word, word + " %", "% " + word, "% " + word + " %"));
        }
        String id = String.valueOf(aContactId);
        return "is_user_profile=0 AND _id<>" + id + " AND _id NOT IN (SELECT r2.contact_id"
                + " FROM agg_exceptions e JOIN raw_contacts r1 ON r1._id IN (e.raw_contact_id1,"
                + " e.raw_contact_id2) JOIN raw_contacts r2 ON r2._id IN (e.raw_contact_id1,"
                + " e.raw_contact_id2) WHERE e.type=" + AggregationExceptions.TYPE_KEEP_SEPARATE
                + " AND r1.contact_id=" + id + ") AND (0" + names
                + " OR _id IN (SELECT r.contact_id FROM phone_lookup p JOIN raw_contacts r"
                + " ON r._id=p.raw_contact_id WHERE p.min_match IN (SELECT p2.min_match"
                + " FROM phone_lookup p2 JOIN raw_contacts r2 ON r2._id=p2.raw_contact_id"
                + " WHERE r2.contact_id=" + id + "))"
                + " OR _id IN (SELECT contact_id FROM view_data WHERE mimetype='"
                + Email.CONTENT_ITEM_TYPE + "' AND data1 IN (SELECT data1 FROM view_data"
                + " WHERE mimetype='" + Email.CONTENT_ITEM_TYPE + "' AND contact_id=" + id
                + ")))";
    }

    /** The contact id a contacts URI names, resolving a lookup key to its current contact. */
    private long contactId(Uri aUri, int aMatch) {
        List<String> seg = aUri.getPathSegments();
        if (aMatch != CONTACTS_LOOKUP && aMatch != CONTACTS_LOOKUP_ID
                && aMatch != CONTACTS_LOOKUP_DATA && aMatch != CONTACTS_LOOKUP_ID_DATA) {
            return Long.parseLong(seg.get(1));
        }
        String key = seg.get(2);
        if (seg.size() > 3 && TextUtils.isDigitsOnly(seg.get(3))) {
            String id = seg.get(3);
            if (key.equals(queryString("SELECT lookup FROM view_contacts WHERE _id=?", id))) {
                return Long.parseLong(id);
            }
        }
        String found = queryString("SELECT _id FROM view_contacts WHERE lookup=?", key);
        // A contact joined or split since the key was read is found through its raw contacts.
        for (String piece : key.split("\\.")) {
            if (found == null && piece.matches("r\\d+")) {
                found = queryString("SELECT contact_id FROM raw_contacts WHERE _id=?",
                        piece.substring(1));
            }
        }
        return found == null ? -1 : Long.parseLong(found);
    }

    /** The row id in a URI: the segment after "raw_contacts", "data", "groups" and the like. */
    private static long idSegment(Uri aUri, int aMatch) {
        List<String> seg = aUri.getPathSegments();
        int index = aMatch >= PROFILE ? 2 : aMatch == PHONES_ID || aMatch == EMAILS_ID
                || aMatch == POSTALS_ID ? 2 : 1;
        return Long.parseLong(seg.get(index));
    }

    private String queryString(String aSql, String... aArgs) {
        return DatabaseUtils.stringForQuery(mHelper.getReadableDatabase(),
                "SELECT (" + aSql + ")", aArgs);
    }

    /** The last seven digits of a number, reversed: the key two numbers match on. */
    private static String minMatch(String aNumber) {
        String digits = PhoneNumberUtils.normalizeNumber(aNumber == null ? "" : aNumber)
                .replace("+", "");
        return new StringBuilder(digits.substring(Math.max(0, digits.length() - 7))).reverse()
                .toString();
    }
}
