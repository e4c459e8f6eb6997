package com.sonyericsson.android.socialphonebook;

/**
 * Operations for clearing and adding ADN entries on the SIM card.
 */
public interface SimCardAdnInserter {
    /**
     * Delete all ADN on sim card.
     */
    void deleteAllAdn();

    /**
     * Insert ADN to sim card.
     * @param name The contact name.
     * @param number The contact number.
     * @param number2 The secondary contact number.
     * @return true: insert success, false: insert fail
     */
    boolean insertAdn(String name, String number, String number2);
}
