/*
 * Names one kind of contact data by the MIME type of its data rows, the value that
 * BaseAccountType's addDataKind methods register on an account type.
 */
package com.sonyericsson.android.socialphonebook.model;

/**
 * A kind of contact data that an {@link AccountType} can hold, named by its data MIME type.
 */
public class DataKind {

    /** The MIME type of the data rows of this kind. */
    public String mimeType;

    /**
     * Creates the kind.
     * @param mimeType The MIME type of the data rows.
     */
    public DataKind(String mimeType) {
        this.mimeType = mimeType;
    }
}
