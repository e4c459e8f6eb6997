package com.sonyericsson.android.socialphonebook.model;

/**
 * ContactsSource for the TMO Community source.
 */

public class TMOCommunitySource extends BaseAccountType {
    /**
     * The account type of the TMO Community source.
     */
    public static final String ACCOUNT_TYPE =
        "vnd.android.cursor.item/vnd.sonyericsson.community.sync.account";

    /**
     * Creates a TMOCommunitySource object.
     *
     * @param resPackageName The resource package
     */
    public TMOCommunitySource(final String resPackageName) {
        this.accountType = ACCOUNT_TYPE;
        // Only the summary resources come from the given package; resPackageName is always left
        // null here.
        this.resPackageName = null;
        this.summaryResPackageName = resPackageName;
    }
}
