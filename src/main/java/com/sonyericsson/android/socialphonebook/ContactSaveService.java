/*
 * Each intent is handled on the service's single worker thread, in the order the intents arrive,
 * and dispatched by its action to createGroup, updateGroup or deleteGroup. An intent with any
 * other action is ignored. The create* factories and the handlers share the EXTRA_ keys, so a key
 * renamed on one side must be renamed on the other. Membership changes go through addMembers and
 * removeMembers, which build one three-part selection on the data table: raw contact id,
 * group-membership mime type and group row id. Every write is a separate provider call, so a
 * failure part way through leaves the earlier writes in place.
 */
package com.sonyericsson.android.socialphonebook;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;

import com.sonyericsson.android.socialphonebook.model.AccountWithDataSet;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

/**
 * Writes groups to the contacts provider off the UI thread: creates a group with its first
 * members, renames a group and adds and removes its members, and deletes a group. The screens
 * build the service's intents with the create* methods and start it.
 * <p>
 * The callers name an activity and action to call back when done. Nothing in this program waits
 * for that callback (the group editor finishes as soon as it has started the service, and the
 * group screens reload from the provider), so the service sends none.
 */
public class ContactSaveService extends IntentService {

    private static final String TAG = "ContactSaveService";

    /**
     * Intent actions that onHandleIntent dispatches on.
     */
    public static final String ACTION_CREATE_GROUP = "createGroup";
    public static final String ACTION_UPDATE_GROUP = "updateGroup";
    public static final String ACTION_DELETE_GROUP = "deleteGroup";

    /**
     * Extra keys written by the create* factories and read back by the handlers; the raw contact
     * id arrays travel as long[] extras.
     */
    public static final String EXTRA_ACCOUNT_TYPE = "accountType";
    public static final String EXTRA_ACCOUNT_NAME = "accountName";
    public static final String EXTRA_DATA_SET = "dataSet";
    public static final String EXTRA_GROUP_ID = "groupId";
    public static final String EXTRA_GROUP_LABEL = "groupLabel";
    public static final String EXTRA_RAW_CONTACTS_TO_ADD = "rawContactsToAdd";
    public static final String EXTRA_RAW_CONTACTS_TO_REMOVE = "rawContactsToRemove";

    /**
     * Constructor.
     */
    public ContactSaveService() {
        // Name of the worker thread that IntentService runs onHandleIntent on.
        super(TAG);
    }

    /**
     * Creates the intent that creates a group in an account with its first members.
     *
     * @param context A context.
     * @param account The account the group belongs to.
     * @param label The group's title.
     * @param rawContactsToAdd Raw contacts to add as members, or null.
     * @param callbackActivity The activity that asks.
     * @param callbackAction The action it asks with.
     * @return The intent to start the service with.
     */
    public static Intent createNewGroupIntent(Context context, AccountWithDataSet account,
            String label, long[] rawContactsToAdd, Class<?> callbackActivity,
            String callbackAction) {
        final Intent intent = new Intent(context, ContactSaveService.class);
        intent.setAction(ACTION_CREATE_GROUP);
        // Type, name and data set together name the account that the group row is filed under.
        intent.putExtra(EXTRA_ACCOUNT_TYPE, account.type);
        intent.putExtra(EXTRA_ACCOUNT_NAME, account.name);
        intent.putExtra(EXTRA_DATA_SET, account.dataSet);
        intent.putExtra(EXTRA_GROUP_LABEL, label);
        // A null array is stored as it is, and addMembers then does nothing.
        intent.putExtra(EXTRA_RAW_CONTACTS_TO_ADD, rawContactsToAdd);
        return intent;
    }

    /**
     * Creates the intent that renames a group and adds and removes members.
     *
     * @param context A context.
     * @param groupId The group's id.
     * @param newLabel The new title, or null to keep the title.
     * @param rawContactsToAdd Raw contacts to add as members, or null.
     * @param rawContactsToRemove Raw contacts to remove from the group, or null.
     * @param callbackActivity The activity that asks.
     * @param callbackAction The action it asks with.
     * @return The intent to start the service with.
     */
    public static Intent createGroupUpdateIntent(Context context, long groupId, String newLabel,
            long[] rawContactsToAdd, long[] rawContactsToRemove, Class<?> callbackActivity,
            String callbackAction) {
        final Intent intent = new Intent(context, ContactSaveService.class);
        intent.setAction(ACTION_UPDATE_GROUP);
        // Stored as a long extra; updateGroup reads it back with -1 as the default for a missing
        // id.
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        // A null label is read back as null and leaves the title unchanged.
        intent.putExtra(EXTRA_GROUP_LABEL, newLabel);
        intent.putExtra(EXTRA_RAW_CONTACTS_TO_ADD, rawContactsToAdd);
        intent.putExtra(EXTRA_RAW_CONTACTS_TO_REMOVE, rawContactsToRemove);
        return intent;
    }

    /**
     * Creates the intent that deletes a group (its members stay, without the group).
     *
     * @param context A context.
     * @param groupId The group's id.
     * @return The intent to start the service with.
     */
    public static Intent createGroupDeletionIntent(Context context, long groupId) {
        final Intent intent = new Intent(context, ContactSaveService.class);
        intent.setAction(ACTION_DELETE_GROUP);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An unknown or null action matches none of the branches, so nothing is written.
        final String action = intent.getAction();
        if (ACTION_CREATE_GROUP.equals(action)) {
            createGroup(intent);
        } else if (ACTION_UPDATE_GROUP.equals(action)) {
            updateGroup(intent);
        } else if (ACTION_DELETE_GROUP.equals(action)) {
            deleteGroup(intent);
        }
    }

    private void createGroup(Intent intent) {
        final ContentResolver resolver = getContentResolver();
        final ContentValues values = new ContentValues();
        values.put(Groups.ACCOUNT_TYPE, intent.getStringExtra(EXTRA_ACCOUNT_TYPE));
        values.put(Groups.ACCOUNT_NAME, intent.getStringExtra(EXTRA_ACCOUNT_NAME));
        values.put(Groups.DATA_SET, intent.getStringExtra(EXTRA_DATA_SET));
        values.put(Groups.TITLE, intent.getStringExtra(EXTRA_GROUP_LABEL));
        // The provider returns the new group's Uri, whose last segment is the group id used for
        // the members.
        final Uri groupUri = resolver.insert(Groups.CONTENT_URI, values);
        // When the insert fails, no members are added and only a log line records it.
        if (groupUri == null) {
            SpbLog.e(TAG, "Couldn't create group with label "
                    + intent.getStringExtra(EXTRA_GROUP_LABEL));
            return;
        }
        addMembers(resolver, ContentUris.parseId(groupUri),
                intent.getLongArrayExtra(EXTRA_RAW_CONTACTS_TO_ADD));
    }

    private void updateGroup(Intent intent) {
        final ContentResolver resolver = getContentResolver();
        // -1 is the default for a missing extra, so a request without an id is refused before any
        // write.
        final long groupId = intent.getLongExtra(EXTRA_GROUP_ID, -1);
        if (groupId == -1) {
            SpbLog.e(TAG, "Invalid arguments for updateGroup request");
            return;
        }
        final String label = intent.getStringExtra(EXTRA_GROUP_LABEL);
        // The title is written only when a new label was given.
        if (label != null) {
            final ContentValues values = new ContentValues();
            values.put(Groups.TITLE, label);
            resolver.update(ContentUris.withAppendedId(Groups.CONTENT_URI, groupId), values,
                    null, null);
        }
        // Adding runs before removing, so an id found in both arrays ends up not being a member:
        // it is inserted, then deleted.
        addMembers(resolver, groupId, intent.getLongArrayExtra(EXTRA_RAW_CONTACTS_TO_ADD));
        removeMembers(resolver, groupId,
                intent.getLongArrayExtra(EXTRA_RAW_CONTACTS_TO_REMOVE));
    }

    private void deleteGroup(Intent intent) {
        // As in updateGroup, a missing id reads as -1 and nothing is deleted.
        final long groupId = intent.getLongExtra(EXTRA_GROUP_ID, -1);
        if (groupId == -1) {
            SpbLog.e(TAG, "Invalid arguments for deleteGroup request");
            return;
        }
        getContentResolver().delete(ContentUris.withAppendedId(Groups.CONTENT_URI, groupId),
                null, null);
    }

    /**
     * Adds a membership row for each raw contact that is not a member yet.
     */
    private static void addMembers(ContentResolver resolver, long groupId, long[] rawContactIds) {
        // A null array means there is nothing to add.
        if (rawContactIds == null) {
            return;
        }
        for (long rawContactId : rawContactIds) {
            // A raw contact that is already in the group is skipped, so repeating a request does
            // not create a second membership row.
            if (membershipCount(resolver, groupId, rawContactId) == 0) {
                final ContentValues values = new ContentValues();
                values.put(Data.RAW_CONTACT_ID, rawContactId);
                values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
                values.put(GroupMembership.GROUP_ROW_ID, groupId);
                // Each membership is one data row on the raw contact, with the group-membership
                // mime type and the group's row id.
                resolver.insert(Data.CONTENT_URI, values);
            }
        }
    }

    private static void removeMembers(ContentResolver resolver, long groupId,
            long[] rawContactIds) {
        if (rawContactIds == null) {
            return;
        }
        for (long rawContactId : rawContactIds) {
            // Deletes every matching membership row, duplicates included; an id that is not a
            // member deletes nothing.
            resolver.delete(Data.CONTENT_URI, MEMBERSHIP_SELECTION,
                    membershipArgs(groupId, rawContactId));
        }
    }

    /**
     * The placeholders take their arguments in this order: raw contact id, mime type, group id,
     * which is the order membershipArgs builds.
     */
    private static final String MEMBERSHIP_SELECTION = Data.RAW_CONTACT_ID + "=? AND "
            + Data.MIMETYPE + "=? AND " + GroupMembership.GROUP_ROW_ID + "=?";

    private static String[] membershipArgs(long groupId, long rawContactId) {
        return new String[] {String.valueOf(rawContactId), GroupMembership.CONTENT_ITEM_TYPE,
                String.valueOf(groupId)};
    }

    private static int membershipCount(ContentResolver resolver, long groupId,
            long rawContactId) {
        // Only _ID is projected, since only the row count is used.
        final Cursor c = resolver.query(Data.CONTENT_URI,
                new String[] {Data._ID}, MEMBERSHIP_SELECTION,
                membershipArgs(groupId, rawContactId), null);
        // A null cursor counts as no membership, so addMembers then inserts.
        if (c == null) {
            return 0;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
