/*
 * Describes one kind of contacts account: its type name, an optional data set, the packages its
 * resources and label come from, and the data kinds it holds. Subclasses fill the public fields
 * and call addKind in their constructors, and they decide through areContactsWritable whether
 * contacts of the type can be written. getDisplayLabel resolves titleRes, reading the text from
 * the label package when one is set and from this application's resources otherwise.
 */
package com.sonyericsson.android.socialphonebook.model;

import android.content.Context;

import java.util.ArrayList;

/**
 * The kind of an account that holds contacts: its type, the package its resources come from,
 * the data kinds it holds and whether its contacts can be written.
 */
public abstract class AccountType {

    /** The account type, as the account manager names it. */
    public String accountType;

    /** The data set of the account type, or null. */
    public String dataSet;

    /** The package the type's resources come from, or null for this application. */
    public String resPackageName;

    /** The package the type's label comes from, or null for this application. */
    public String summaryResPackageName;

    /** The resource id of the type's label, or -1. */
    public int titleRes = -1;

    /** The data kinds the type holds, in the order they were added. */
    private final ArrayList<DataKind> mKinds = new ArrayList<DataKind>();

    /**
     * Returns whether contacts of this type can be written.
     */
    public abstract boolean areContactsWritable();

    /**
     * Returns the label shown for this account type: its title from the label package, or the
     * account type itself when it has no title.
     * @param context The context.
     */
    public CharSequence getDisplayLabel(Context context) {
        CharSequence label = null;
        // A titleRes of -1 means there is no title, and the return below then falls back to the
        // account type string.
        if (titleRes != -1) {
            if (summaryResPackageName != null) {
                // The title id belongs to another package's resources, so it is resolved through
                // the package manager rather than this context; a null result from it also falls
                // back to accountType.
                label = context.getPackageManager().getText(summaryResPackageName, titleRes,
                        null);
            } else {
                label = context.getText(titleRes);
            }
        }
        // toString turns a styled label into plain text. For example, with titleRes -1 and
        // accountType "x.y", the result is "x.y".
        return label != null ? label.toString() : accountType;
    }

    /**
     * Adds a data kind to this type.
     * @param kind The kind.
     * @return The kind.
     */
    protected DataKind addKind(DataKind kind) {
        // Kinds keep their insertion order, and the list accepts the same kind twice.
        mKinds.add(kind);
        return kind;
    }

    /**
     * A type of value within a data kind, such as the protocol of an IM address.
     */
    public static class EditType {

        /** The value stored in the data row's type column. */
        public int rawValue;

        /**
         * Creates the edit type.
         * @param rawValue The value stored in the data row.
         */
        public EditType(int rawValue) {
            this.rawValue = rawValue;
        }
    }
}
