/*
 * Extends an Account with a data set name, so that accounts differing only in their data set
 * compare unequal. equals and hashCode both add the data set to the Account's own name-and-type
 * comparison.
 */
package com.sonyericsson.android.socialphonebook.model;

import android.accounts.Account;
import android.text.TextUtils;

/**
 * An account together with the data set that its contacts are kept in; the data set is null
 * for the account's own contacts.
 */
public class AccountWithDataSet extends Account {

    /** The data set within the account, or null. */
    public final String dataSet;

    /**
     * Creates the account.
     * @param name The account name.
     * @param type The account type.
     * @param dataSet The data set, or null.
     */
    public AccountWithDataSet(String name, String type, String dataSet) {
        super(name, type);
        this.dataSet = dataSet;
    }

    @Override
    public boolean equals(Object o) {
        // TextUtils.equals treats two null data sets as equal and a null data set as unequal to
        // any non-null one.
        return (o instanceof AccountWithDataSet) && super.equals(o)
                && TextUtils.equals(dataSet, ((AccountWithDataSet) o).dataSet);
    }

    @Override
    public int hashCode() {
        // Computes 31 times the account's hash plus the data set's hash (0 for a null data set),
        // so equal objects hash alike.
        return 31 * super.hashCode() + (dataSet == null ? 0 : dataSet.hashCode());
    }
}
