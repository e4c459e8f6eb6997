/*
 * Loads raw contacts with their data rows from the raw-contacts entity view, either the regular
 * one or the user's profile, and keeps each one as an EntityDelta in this list. Both factories
 * share one query helper. It sorts by raw contact id unless told otherwise and lets the platform's
 * entity iterator join consecutive rows of one raw contact into a single Entity. The list can then
 * be searched by raw contact id.
 */
package com.sonyericsson.android.socialphonebook.model;

import android.content.ContentResolver;
import android.content.Entity;
import android.content.EntityIterator;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;

import java.util.ArrayList;

/**
 * The raw contacts that a selection names, each with its data rows, as {@link EntityDelta}s.
 */
public class EntitySet extends ArrayList<EntityDelta> {

    /**
     * Reads the raw contacts that the selection names.
     * @param resolver The content resolver.
     * @param selection A selection on raw contacts.
     * @param selectionArgs The selection's arguments.
     * @param sortOrder The order of the raw contacts, or null for their ids' order.
     */
    public static EntitySet fromQuery(ContentResolver resolver, String selection,
            String[] selectionArgs, String sortOrder) {
        return query(resolver, RawContactsEntity.CONTENT_URI, selection, selectionArgs,
                sortOrder);
    }

    /**
     * Reads the raw contacts of the user's profile that the selection names.
     * @param resolver The content resolver.
     * @param selection A selection on raw contacts.
     * @param selectionArgs The selection's arguments.
     * @param sortOrder The order of the raw contacts, or null for their ids' order.
     */
    public static EntitySet fromQueryProfile(ContentResolver resolver, String selection,
            String[] selectionArgs, String sortOrder) {
        return query(resolver, RawContactsEntity.PROFILE_CONTENT_URI, selection, selectionArgs,
                sortOrder);
    }

    private static EntitySet query(ContentResolver resolver, Uri uri, String selection,
            String[] selectionArgs, String sortOrder) {
        final EntitySet set = new EntitySet();
        // The rows of one raw contact must come together for the iterator to join them.
        final Cursor cursor = resolver.query(uri, null, selection, selectionArgs,
                sortOrder != null ? sortOrder : RawContacts._ID);
        // A null cursor from the resolver yields an empty set.
        if (cursor != null) {
            // Closing the iterator in the finally block also closes the cursor, even when building
            // a delta throws.
            final EntityIterator iterator = RawContacts.newEntityIterator(cursor);
            try {
                while (iterator.hasNext()) {
                    // Each Entity becomes an unchanged delta, so buildDiff on a freshly read set
                    // yields no operations.
                    set.add(EntityDelta.fromBefore(iterator.next()));
                }
            } finally {
                iterator.close();
            }
        }
        return set;
    }

    /**
     * Returns the raw contact with the given id, or null.
     * @param rawContactId The raw contact id.
     */
    public EntityDelta getByRawContactId(Long rawContactId) {
        for (EntityDelta entity : this) {
            // A raw contact read without an _ID gives null and is skipped, so a null rawContactId
            // matches nothing.
            final Long id = entity.getValues().getId();
            if (id != null && id.equals(rawContactId)) {
                return entity;
            }
        }
        return null;
    }
}
