package com.sonyericsson.android.socialphonebook;

/**
 * This class holds the information about one account.
 */
public class AccountInfo {

    /**
     * Both fields are set once by the constructor and never change; nulls are not rejected, so
     * either getter may return null.
     */
    private final String mAccountType;
    private final String mAccountName;

    /**
     * Create a new AccountInfo.
     *
     * @param aAccountType the account type for the account
     * @param aAccountName the account name for the account
     */
    public AccountInfo(final String aAccountType, final String aAccountName) {
        mAccountType = aAccountType;
        mAccountName = aAccountName;
    }

    /**
     * Get the account type.
     * @return The account type.
     */
    public String getAccountType() {
        return mAccountType;
    }

    /**
     * Get the account name.
     * @return The account name.
     */
    public String getAccountName() {
        return mAccountName;
    }

}
