package com.sonyericsson.android.socialphonebook;

import com.sonyericsson.android.socialphonebook.pim.vcard.ContactStruct;

/**
 * Implemented by callers that must know when processing a contact has finished.
 */
public interface ProgressShowerListener {
    /**
     * notify to listener that current process finished.
     */
    void onProgressShowerListenerFinished(ContactStruct contact, int saveState);
}
