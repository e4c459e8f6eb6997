package com.sonyericsson.android.socialphonebook.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.sonyericsson.appextensions.ApplicationExtensionFactory;
import com.sonyericsson.feature.IContactMethodDecorator;
import com.sonyericsson.model.ContactMethodDecoration;

import java.io.IOException;

/**
 * Provides icon for call dialog.
 */
public class CallIcon {

    private static final String TAG = "CallIcon";

    private static final String TYPE = "large";

    /**
     * Once this is set it is shared across all calls and contexts, and nothing here clears it.
     */
    private static IContactMethodDecorator mContactMethodDecoratorInstance;

    /**
     * Get call icon
     * @param aContext - context
     * @param aType - type of communication (phone, SIP ...)
     * @param aAddress - address of contact
     *
     * @return - icon bitmap
     */
    public static Bitmap get(Context aContext, String aType, String aAddress) {
        Bitmap callIcon = null;

        // With no decorator the result is null. Because a null lookup is not stored, it is tried
        // again on the next call.
        if (!haveDecoratorInstance(aContext)) {
            return callIcon;
        }

        try {
            ContactMethodDecoration decorator =
                    mContactMethodDecoratorInstance.getDecoration(
                            aContext, aType, aAddress);
            if (decorator != null) {
                // This always asks for the "large" icon. A null decoration leaves the result null.
                callIcon = decorator.getIcon(TYPE);
            }
        } catch (IOException e) {
            // No icon available, callIcon will not be assigned.
            Log.e(TAG, "Exception in fetching icon for " + aType + " " + aAddress);
        } catch (final NullPointerException e) {
            // A null pointer raised while fetching is logged and swallowed, so the caller gets
            // null just as on the IOException path.
            Log.e(TAG, "NullPointerException in fetching icon for " + aType + " " + aAddress);
        }
        return callIcon;
    }

    /**
     * @param aContext Context
     * @return True if decorator instance is not null
     */
    private static synchronized boolean haveDecoratorInstance(Context aContext) {
        // Synchronized so only one caller runs the factory lookup at a time and the static field
        // is assigned once when the lookup succeeds.
        if (mContactMethodDecoratorInstance == null) {
        mContactMethodDecoratorInstance =
            ApplicationExtensionFactory.
                getContactMethodDecorator(aContext);
        }
        return mContactMethodDecoratorInstance != null;
    }
}
