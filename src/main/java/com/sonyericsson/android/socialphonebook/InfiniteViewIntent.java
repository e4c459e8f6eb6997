/*
 * Builds ACTION_VIEW intents for a contact, each carrying a boolean IS_GAL extra that defaults to
 * false when only a URI is given.
 */
package com.sonyericsson.android.socialphonebook;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

public final class InfiniteViewIntent {
    private static final String EXTRA_GAL_CONTACT = "com.sonyericsson.android.socialphonebook.intent.extra.IS_GAL";
    private static final String TAG = "InfiniteViewIntent";
    
    public static Intent getIntent(final long aId, final boolean aIsGal) {
        Uri uri;
        // An id of -1 selects the user's own profile; any other id is appended to the contacts
        // URI, so 42 becomes that URI with "/42" added.
        if (aId == -1) {
            uri = ContactsContract.Profile.CONTENT_URI;
        } else {
            uri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, aId);
        }
        return getIntent(uri, aIsGal);
    }

    public static Intent getIntent(final Uri uri) {
        return getIntent(uri, false);
    }

    public static Intent getIntent(final Uri uri, final boolean aIsGal) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.putExtra(EXTRA_GAL_CONTACT, aIsGal);
        return intent;
    }
}
