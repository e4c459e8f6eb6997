/*
 * Stand-in for the vendor's application extension factory
 * (com.sonyericsson.appextensions.ApplicationExtensionFactory), a platform class of the phone
 * that no registry serves. Only the members the phonebook calls. No extension is installed, as on
 * a phone without them: the factory hands out none, and callers go without call icons.
 */
package com.sonyericsson.appextensions;

import android.content.Context;

import com.sonyericsson.feature.IContactMethodDecorator;

/**
 * Hands out the extensions that other applications install into the phonebook.
 */
public final class ApplicationExtensionFactory {

    private ApplicationExtensionFactory() {
    }

    /**
     * @param context a context
     * @return the decorator of contact methods, or null when no extension provides one
     */
    public static IContactMethodDecorator getContactMethodDecorator(Context context) {
        return null;
    }
}
