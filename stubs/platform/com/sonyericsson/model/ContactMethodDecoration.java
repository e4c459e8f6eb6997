/*
 * Stand-in for the vendor's contact method decoration
 * (com.sonyericsson.model.ContactMethodDecoration), a platform class of the phone that no
 * registry serves. Only the members the phonebook calls; an extension supplies the body.
 */
package com.sonyericsson.model;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * The look an extension gives to a way of reaching a contact: its icons by size.
 */
public abstract class ContactMethodDecoration {

    /**
     * @param type the size of the icon ("large", ...)
     * @return the icon of that size, or null when there is none
     * @throws IOException when the icon cannot be read
     */
    public abstract Bitmap getIcon(String type) throws IOException;
}
