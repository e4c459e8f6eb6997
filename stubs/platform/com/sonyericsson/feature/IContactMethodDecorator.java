/*
 * Stand-in for the vendor's contact method decorator interface
 * (com.sonyericsson.feature.IContactMethodDecorator), a platform class of the phone that no
 * registry serves. Only the members the phonebook calls.
 */
package com.sonyericsson.feature;

import android.content.Context;

import com.sonyericsson.model.ContactMethodDecoration;

import java.io.IOException;

/**
 * Decorates a way of reaching a contact (phone, SIP, ...) with the extension's own look.
 */
public interface IContactMethodDecorator {

    /**
     * @param context a context
     * @param type the type of communication (phone, SIP, ...)
     * @param address the contact's address of that type
     * @return the decoration, or null when there is none
     * @throws IOException when the decoration cannot be read
     */
    ContactMethodDecoration getDecoration(Context context, String type, String address)
            throws IOException;
}
