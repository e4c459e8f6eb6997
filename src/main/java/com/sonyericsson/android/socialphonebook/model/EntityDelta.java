/*
 * Holds one raw contact as read through an Entity and tracks edits to it without touching the
 * provider. fromBefore wraps the raw contact's own values and every data row in ValuesDelta
 * objects, grouping the rows by MIME type. Each ValuesDelta keeps the values read and a separate
 * set of edits, and a read prefers an edited value over the one read. Whether each set of values
 * is null decides whether the row is inserted, deleted, updated or left alone, and buildDiff turns
 * that state into one insert, delete or update builder.
 */
package com.sonyericsson.android.socialphonebook.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Entity;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One raw contact as read from the contacts provider, with the changes made to it since: the
 * raw contact's own values and its data rows by MIME type, each as a {@link ValuesDelta}.
 */
public class EntityDelta {

    /**
     * Set by fromBefore; an EntityDelta built with the default constructor has none.
     */
    private ValuesDelta mValues;

    /** The data rows of the raw contact, by MIME type. */
    private final HashMap<String, ArrayList<ValuesDelta>> mEntries =
            new HashMap<String, ArrayList<ValuesDelta>>();

    /**
     * Builds the delta of a raw contact as read, with no changes yet.
     * @param before The raw contact and its data rows.
     */
    public static EntityDelta fromBefore(Entity before) {
        final EntityDelta entity = new EntityDelta();
        entity.mValues = ValuesDelta.fromBefore(before.getEntityValues());
        // Every data row goes into the map under its MIME type; a row with no MIME type is stored
        // under the null key.
        for (Entity.NamedContentValues child : before.getSubValues()) {
            entity.addEntry(ValuesDelta.fromBefore(child.values));
        }
        return entity;
    }

    /**
     * Returns the raw contact's own values.
     */
    public ValuesDelta getValues() {
        return mValues;
    }

    /**
     * Returns the data rows by MIME type; changes to the map change this delta.
     */
    public HashMap<String, ArrayList<ValuesDelta>> getEntries() {
        return mEntries;
    }

    /**
     * Returns the data rows of the MIME type, or null if there are none.
     * @param mimeType The MIME type.
     */
    public ArrayList<ValuesDelta> getMimeEntries(String mimeType) {
        return mEntries.get(mimeType);
    }

    /**
     * Returns the data row with the given id, or null.
     * @param childId The data row id.
     */
    public ValuesDelta getEntry(Long childId) {
        // A new row has no id, so a null id returns null here instead of matching a new row.
        if (childId == null) {
            return null;
        }
        // Searches every MIME type's list in turn, so the cost grows with the number of data rows.
        for (ArrayList<ValuesDelta> entries : mEntries.values()) {
            for (ValuesDelta entry : entries) {
                if (childId.equals(entry.getId())) {
                    return entry;
                }
            }
        }
        return null;
    }

    private void addEntry(ValuesDelta entry) {
        final String mimeType = entry.getMimetype();
        // Lists are created on first use, so addEntry never leaves an empty list in the map.
        ArrayList<ValuesDelta> entries = mEntries.get(mimeType);
        if (entries == null) {
            entries = new ArrayList<ValuesDelta>();
            mEntries.put(mimeType, entries);
        }
        entries.add(entry);
    }

    /**
     * One row's values as read ("before") and the values set since ("after"). A row read and
     * not changed has no after values set; a row marked deleted has none at all; a new row has
     * no before values.
     */
    public static class ValuesDelta {
        /**
         * The values read; null only for a new row.
         */
        private ContentValues mBefore;
        /**
         * The edits: empty after fromBefore, and null once markDeleted runs.
         */
        private ContentValues mAfter;

        private ValuesDelta() {
        }

        /**
         * Builds the delta of a row as read.
         * @param before The row's values.
         */
        public static ValuesDelta fromBefore(ContentValues before) {
            final ValuesDelta entry = new ValuesDelta();
            entry.mBefore = before;
            // An empty set of edits marks the row as read and unchanged rather than deleted.
            entry.mAfter = new ContentValues();
            return entry;
        }

        /**
         * Builds the delta of a new row.
         * @param after The new row's values.
         */
        public static ValuesDelta fromAfter(ContentValues after) {
            final ValuesDelta entry = new ValuesDelta();
            entry.mBefore = null;
            entry.mAfter = after;
            return entry;
        }

        /**
         * Returns the values as read, or null for a new row.
         */
        public ContentValues getBefore() {
            return mBefore;
        }

        /**
         * An edited key wins over its read value, even when the edit is null. For example, with
         * before {data1: "a"} and after {data1: null}, the after set is returned and the value
         * read is null.
         */
        private ContentValues current(String key) {
            if (mAfter != null && mAfter.containsKey(key)) {
                return mAfter;
            }
            // Falls back to the values read, which are null for a new row, so the getters below
            // then return null.
            return mBefore;
        }

        public String getAsString(String key) {
            final ContentValues values = current(key);
            return values != null ? values.getAsString(key) : null;
        }

        public Long getAsLong(String key) {
            final ContentValues values = current(key);
            return values != null ? values.getAsLong(key) : null;
        }

        public Integer getAsInteger(String key) {
            final ContentValues values = current(key);
            return values != null ? values.getAsInteger(key) : null;
        }

        /**
         * Returns the row id, or null for a new row.
         */
        public Long getId() {
            return getAsLong(BaseColumns._ID);
        }

        public String getMimetype() {
            return getAsString(Data.MIMETYPE);
        }

        /**
         * Returns whether the row is its raw contact's primary row of its kind.
         */
        public boolean isPrimary() {
            final Long isPrimary = getAsLong(Data.IS_PRIMARY);
            // Any non-zero value counts as primary; a missing column counts as not primary.
            return isPrimary != null && isPrimary != 0;
        }

        public void put(String key, String value) {
            // Putting a value on a deleted row creates a new set of edits, which undoes the
            // deletion: the row then counts as read and edited.
            ensureAfter();
            mAfter.put(key, value);
        }

        public void put(String key, int value) {
            ensureAfter();
            mAfter.put(key, value);
        }

        private void ensureAfter() {
            if (mAfter == null) {
                mAfter = new ContentValues();
            }
        }

        /**
         * Marks the row to be deleted; a new row is then not inserted at all.
         */
        public void markDeleted() {
            // With no edits, a read row reports isDelete. A new row then has neither before nor
            // after values, so it is no insert, delete or update, and buildDiff returns null for
            // it.
            mAfter = null;
        }

        public boolean isInsert() {
            return mBefore == null && mAfter != null;
        }

        public boolean isDelete() {
            return mBefore != null && mAfter == null;
        }

        /**
         * Returns whether a row as read has values set that differ from those read.
         */
        public boolean isUpdate() {
            // The values are compared because put may set a value equal to the one read, and such
            // a row produces no operation.
            return mBefore != null && mAfter != null && getChanges().size() > 0;
        }

        /**
         * The after values that differ from the before values.
         */
        private ContentValues getChanges() {
            // Starts from a copy of all the edits and removes those equal to the values read.
            final ContentValues changes = new ContentValues(mAfter);
            for (String key : mAfter.keySet()) {
                final Object value = mAfter.get(key);
                final Object old = mBefore.get(key);
                // Values compare by their string form, so a Long 5 read equals an Integer 5 put. A
                // key read as null equals a null edit, while a key absent from the values read
                // always counts as changed.
                if (mBefore.containsKey(key) && (value == null ? old == null
                        : old != null && value.toString().equals(old.toString()))) {
                    changes.remove(key);
                }
            }
            return changes;
        }

        /**
         * Builds the operation that brings the row in the provider in line with this delta: an
         * insert of a new row, a delete of a row marked deleted, or an update of the values that
         * changed; null when nothing changed.
         * @param targetUri The table of the row.
         */
        public ContentProviderOperation.Builder buildDiff(Uri targetUri) {
            ContentProviderOperation.Builder builder = null;
            if (isInsert()) {
                builder = ContentProviderOperation.newInsert(targetUri);
                // An insert writes every edited value, including any nulls.
                builder.withValues(mAfter);
            } else if (isDelete()) {
                builder = ContentProviderOperation.newDelete(targetUri);
                // Deletes and updates address the row only by its _ID in the target table.
                builder.withSelection(BaseColumns._ID + "=?",
                        new String[] { String.valueOf(getId()) });
            } else if (isUpdate()) {
                builder = ContentProviderOperation.newUpdate(targetUri);
                builder.withSelection(BaseColumns._ID + "=?",
                        new String[] { String.valueOf(getId()) });
                builder.withValues(getChanges());
            }
            // Null for an unchanged row, for a new row marked deleted, and for an update whose
            // edits all match the values read, so callers must check the result before adding it
            // to a batch.
            return builder;
        }
    }
}
