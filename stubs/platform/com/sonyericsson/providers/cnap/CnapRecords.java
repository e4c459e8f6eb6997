/*
 * Stand-in for the vendor's CNAP record store (com.sonyericsson.providers.cnap.CnapRecords), a
 * platform class of the phone that no registry serves. Only the members the phonebook uses.
 * Without the vendor's CNAP feature the network never supplies a caller name that must be kept,
 * so every number is updatable and marking one changes nothing.
 */
package com.sonyericsson.providers.cnap;

import android.content.Context;

/**
 * Records of caller names given by the network (CNAP) that the call log must not overwrite.
 */
public final class CnapRecords {

    private CnapRecords() {
    }

    /**
     * @param context a context
     * @param number a phone number of the call log
     * @return true if the call log's cached name of the number may be replaced by a contact's
     */
    public static boolean isUpdatable(Context context, String number) {
        return true;
    }

    /**
     * Lets the call log's cached name of the number be replaced from now on.
     * @param context a context
     * @param number a phone number of the call log
     */
    public static void makeUpdatable(Context context, String number) {
        // Every number is already updatable without network-given names.
    }
}
