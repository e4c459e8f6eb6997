/*
 * Stand-in for the phone's SIM phonebook service ("simphonebook", IIccPhoneBook), which
 * Robolectric lacks: it tells the size of the SIM's ADN records, as SimExportThread asks before
 * writing contacts to the card. The records themselves are IccProviderStub's.
 */
package com.sonyericsson.android.socialphonebook.host;

import com.android.internal.telephony.IIccPhoneBook;

/**
 * The SIM card's ADN file: IccProviderStub.CAPACITY records of RECORD_LENGTH bytes each.
 */
public class IccPhoneBookStub extends IIccPhoneBook.Default {

    /** The service's name. */
    public static final String SERVICE = "simphonebook";

    /** Bytes per ADN record: 14 for the name, 14 for the number and its flags. */
    public static final int RECORD_LENGTH = 28;

    /** The SIM's ADN elementary file. */
    private static final int EF_ADN = 0x6F3A;

    /**
     * For the ADN file: the record length, the file's size in bytes and its record count.
     */
    @Override
    public int[] getAdnRecordsSize(int efid) {
        if (efid != EF_ADN) {
            // Here any file other than ADN gives null, while the phone's service reads the record
            // sizes of whatever SIM file it is asked about.
            return null;
        }
        return new int[] {RECORD_LENGTH, RECORD_LENGTH * IccProviderStub.CAPACITY,
                IccProviderStub.CAPACITY};
    }
}
