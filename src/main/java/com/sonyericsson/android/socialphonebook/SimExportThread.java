package com.sonyericsson.android.socialphonebook;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Log;

import com.android.internal.telephony.EncodeException;
import com.android.internal.telephony.GsmAlphabet;
import com.android.internal.telephony.IIccPhoneBook;
import com.android.internal.telephony.TelephonyProperties;

/**
 * Writes the indexed contact bundles to SIM ADN records on its own thread, clearing the card first
 * when replace is set.
 */
public class SimExportThread extends Thread {
    private static final String TAG = "SimExportThread";

    private SimExportThreadListener mListener;

    private Bundle meExportBundle;
    private boolean mReplace;
    private boolean mCanceled;
    private boolean mDeleteErr;

    private Cursor mSimCursor;
    private ContentResolver mContentResolver;

    private DefaultSimCardAdnInserter mAdnInserter;

    /**
     * Callbacks from the export thread. exportFinished receives one of the INSERT_ codes.
     */
    public interface SimExportThreadListener {
        public static final int INSERT_ALLNG = 0;
        public static final int INSERT_ALLOK = 1;
        public static final int INSERT_PARTOK = 2;
        public static final int INSERT_FULL = 3;

        public void incrementProgressBy(int inc);
        public void sweepFinished();      // delete phase in exporting is finished.
        public void exportFinished(int resultCode);
    }

    public SimExportThread(ContentResolver aContentResolver,
                           Bundle exportBundle, boolean replace,
                           SimExportThreadListener listener) {
        super("SimExportThread");
        mContentResolver = aContentResolver;
        meExportBundle = exportBundle;
        mReplace = replace;
        mListener = listener;
        mAdnInserter = new DefaultSimCardAdnInserter(mContentResolver);
    }

    @Override
    public void run() {

        int result;

        mCanceled = false;
        mDeleteErr = false;

        if (mReplace) {
            // Delete if replace specified
            try {
                mAdnInserter.deleteAllAdn();
                // A cancel during the delete returns without calling exportFinished.
                if (mCanceled) {
                    return; // discard result already canceled
                }

                if (mListener != null) {
                    mListener.sweepFinished();
                }

            } catch (Exception e) {
                // The export still runs. The flag only keeps the result from being INSERT_ALLOK.
                mDeleteErr = true; // delete error occurred but ignore it.
            }
        }

        result = simExport(mAdnInserter);

        if (mListener != null) {
            mListener.exportFinished(result);
        }
    }

    /**
     * Existing SIM entries, whose count reduces the free slots when not replacing. Only takes
     * effect if set before the thread runs.
     */
    public void setSimCursor(Cursor aSimCursor) {
        mSimCursor = aSimCursor;
    }

    public void cancel() {
        mCanceled = true;
    }

    public DefaultSimCardAdnInserter getAdnInserter() {
        return mAdnInserter;
    }

    private int simExport(DefaultSimCardAdnInserter aAdnInserter) {
        int iCnt;
        int iSimMax;
        int iBundleSize;
        int result;
        boolean successflg;
        boolean errflg;
        boolean fullflg;

        errflg = mDeleteErr;
        result = 0;
        successflg = false;
        fullflg = false;
        iBundleSize = meExportBundle.size();
        iSimMax = aAdnInserter.getSimSize();
        // Free slots are the capacity minus existing entries, unless those entries are wiped
        // first. For example, 250 records with 240 in use gives 10, so a failed insert at index 10
        // or later counts as a full card and stops the loop.
        if ((mSimCursor != null) && (!mReplace)) {
            iSimMax -= mSimCursor.getCount();
        }

        // The loop stops before the next entry once cancel() is called. exportFinished is still
        // reported with the outcome so far.
        for (iCnt = 0; (mCanceled == false) && (iCnt < iBundleSize); iCnt++) {
            boolean inserted = false;
            Bundle bundle = meExportBundle.getBundle(Integer.toString(iCnt));
            if (bundle != null) {
                inserted = aAdnInserter.insertAdn(bundle.getString(DefaultSimCardAdnInserter.NAME),
                        bundle.getString("type"),
                        bundle.getString(DefaultSimCardAdnInserter.NUMBER));
            }

            if (!inserted) {
                Log.e(TAG, "SIM Insert error " + bundle);
                errflg = true;
                // A failure before the free slots run out is only recorded as an error, and the
                // loop goes on.
                if (iCnt >= iSimMax) {
                    Log.d(TAG,
                            "Maximum number of SIM card saved. count=" + Integer.toString(iCnt));
                    fullflg = true;
                    break;
                }
            } else {
                successflg = true;
            }

            // Progress advances once per processed entry, but not for the entry that stops the
            // loop on a full card.
            if (mListener != null) {
                mListener.incrementProgressBy(1);
            }
        }

        // Any success with no error gives ALLOK. Successes with errors, but no full card, give
        // PARTOK. A full card gives FULL even after some successes. Nothing inserted, including an
        // empty bundle, leaves 0, which is INSERT_ALLNG. A delete error alone is enough to lose
        // ALLOK.
        if (successflg && (!errflg)) {
            result = SimExportThreadListener.INSERT_ALLOK;
        } else if (successflg && (!fullflg)) {
            result = SimExportThreadListener.INSERT_PARTOK;
        } else if (fullflg) {
            result = SimExportThreadListener.INSERT_FULL;
        }

        return result;
    }

    /**
     * Encapsulate the functionality required to interact with the sim card.
     */
    static class DefaultSimCardAdnInserter implements SimCardAdnInserter {
        private ContentResolver mResolver;
        private boolean mAlphaTagSizeKnown = false;
        private int mAlphaTagSize = 0;
        private boolean mSimSizeKnown = false;
        private int mSimSize = 0;
        private IIccPhoneBook mSimPhoneBook = null;

        private static final int MAX_NUMBER_LENGTH = 20;
        private static final Uri ADN_URI = Uri.parse("content://icc/adn");
        private static final int MINIMUM_NUMBER_OF_BYTES_TO_ADD_TYPE = 3;
        private static final String NAME = "tag";
        private static final String NUMBER = "number";
        private static final int ADN_FOOTER_SIZE = 14;
        /** The SIM's ADN elementary file id (the platform's IccConstants.EF_ADN). */
        private static final int EF_ADN = 0x6F3A;

        public DefaultSimCardAdnInserter(ContentResolver resolver) {
            mResolver = resolver;
            try {
                // If the lookup fails, mSimPhoneBook stays null and both sizes report 0.
                mSimPhoneBook = IIccPhoneBook.Stub.asInterface(ServiceManager.getService("simphonebook"));
            } catch (Exception e) {
                // do nothing
            }
        }

        public int getSimSize() {
            if (!mSimSizeKnown && (mSimPhoneBook != null)) {
                try {
                    // Get Information of ADN
                    int[] aReturnData = mSimPhoneBook.getAdnRecordsSize(
                                                    EF_ADN);

                    if ((aReturnData != null) && (aReturnData.length >= 3)) {
                        // Index 2 of the returned array is used as the record count. Without the
                        // phone book service or a usable array the size stays 0.
                        mSimSize = aReturnData[2];
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            return mSimSize;
        }

        @Override
        public void deleteAllAdn() {
            // The empty selection removes every ADN record.
            mResolver.delete(ADN_URI, "", null);
        }

        /**
         * Keeps only digits and the characters * # , N +, dropping all others. A null number gives
         * "".
         */
        private String checkNumber(String number) {
            char c;
            StringBuilder sb = new StringBuilder();

            if (number != null) {
                for (int i = 0; i < number.length(); i++) {
                    c = number.charAt(i);
                    if (c >= '0' && c <= '9') {
                        sb.append(c);
                    } else if (c == '*') {
                        sb.append(c);
                    } else if (c == '#') {
                        sb.append(c);
                    } else if (c == ',') {
                        sb.append(c);
                    } else if (c == 'N') {
                        sb.append(c);
                    } else if (c == '+') {
                        sb.append(c);
                    }
                }
            }
            return sb.toString();
        }

        @Override
        public boolean insertAdn(String alphaTag, String type, String number) {
            boolean ret = false;
            number = checkNumber(number);

            // checkNumber never returns null, so these null checks always pass. For example, "+1
            // (555) 123-4567" becomes "+15551234567". More than 20 kept characters fails. A number
            // that filters to nothing reports success without writing a record.
            if ((number != null)
                    && (number.length() > MAX_NUMBER_LENGTH)) {
                ret = false;
            } else if ((number != null)
                    && (number.length() == 0)) {
                ret = true;
            } else {
                ContentValues cv = new ContentValues();
                if (alphaTag != null) {
                    if (type == null) {
                        type = "";
                    }
                    // Only a non-null name is trimmed to the record's name size, with the type
                    // suffix when room allows.
                    alphaTag = subStringThatFits(alphaTag, type, getAlphaTagSize());
                }
                cv.put(NAME, alphaTag);
                cv.put(NUMBER, number);
                Uri result = mResolver.insert(ADN_URI, cv);
                ret = (result != null);
            }
            return ret;
        }

        /**
         * Returns the maximum substring of <parameter>name</parameter> that can
         * be saved to the SIM card taking into account possible append of the
         * <parameter>type</parameter>.
         *
         * Should only (and always) be applied to tag (alphaTag).
         *
         * @param name
         *            the string to be truncated
         * @param type
         *            the string that may need to be appended to the result
         * @param numberOfBytes
         *            max number of bytes that can be used
         * @return truncated (only if needed) name or name+type
         */
        private static String subStringThatFits(String name, String type, int numberOfBytes) {
            final int numOfCharsName = name.length();

            // Encoded UCS2 with flag byte '0x80' gives: 2 bytes / char + 1 byte
            // flag
            int nameMaxCharsLength = (numberOfBytes - 1) / 2;
            // For example, 14 bytes allow (14-1)/2 = 6 UCS2 characters.
            int computedNameMaxCharsLength = Math.min(nameMaxCharsLength, numOfCharsName);

            int typeLength = 0;
            // Below 3 bytes the type is dropped entirely.
            if (numberOfBytes >= MINIMUM_NUMBER_OF_BYTES_TO_ADD_TYPE) {
                // Make room for type, not safe yet if name is empty
                typeLength = type.length();
            }

            // ! Following assumes that UCS2 is the encoding type used when
            // storing on SIM !
            // -------------------------------------------------------------------------

            int bitsUsed = 0;
            if (!isKoreanRegion()) {
                int lengthInitialSubstringPossibleTo8BitEncode =
                    lengthOfInitialSubstringPossibleTo8BitEncode(name, numberOfBytes);

                if (computedNameMaxCharsLength > lengthInitialSubstringPossibleTo8BitEncode) {
                    // a) UCS2 needed
                    // -------------------

                    // Trim and/or remove type depending on how much we can
                    // trim (else branch)
                    bitsUsed = nameMaxCharsLength - (computedNameMaxCharsLength + typeLength);
                } else {
                    // b) 8bit coding possible
                    // -------------------------------

                    // Even whole name (and type) might fit...
                    // Trim and/or remove type depending on how much we can
                    // trim (else branch)
                    bitsUsed = numberOfBytes - (lengthInitialSubstringPossibleTo8BitEncode + typeLength);
                }

                // In the 8-bit case the name may keep as many characters as the encodable prefix,
                // which can exceed the UCS2 limit.
                computedNameMaxCharsLength = Math.max(computedNameMaxCharsLength,
                        lengthInitialSubstringPossibleTo8BitEncode);
            } else {
                // Korean characters won't fit standard 8 bit encoding.
                // Force using UCS2 characters as well as force name not to fit whole.
                bitsUsed = nameMaxCharsLength - (computedNameMaxCharsLength + typeLength);
            }
            // bitsUsed is the room left over, and a negative value is how many characters the name
            // overruns. Take 14 bytes, type "/M" and a 20-char GSM name: the 8-bit prefix is 14,
            // min(6,20) is 6 and the spare is 14-(14+2)=-2. max(6,14)=14 then shrinks to 12,
            // giving 12 chars plus "/M". A 5-char name starting with a non-GSM char has a prefix
            // of 0 and a spare of 6-(5+2)=-1, giving 4 chars plus "/M", 13 bytes in UCS2.
            if (bitsUsed < 0) {
                computedNameMaxCharsLength = computedNameMaxCharsLength + bitsUsed;
            }

            return name.substring(0, computedNameMaxCharsLength)
                    + type.substring(0, typeLength);
        }

        private static boolean isKoreanRegion() {
            String sPlmnId = SystemProperties.get(TelephonyProperties.PROPERTY_ICC_OPERATOR_NUMERIC, null);
            String sKOR = String.valueOf(450);

            if (sPlmnId == null || sPlmnId.length() < 3) {
                return false;
            }
            // The first three digits of the operator numeric are the mobile country code. Only
            // "450" selects the Korean branch, and a missing or shorter value gives false.
            sPlmnId = sPlmnId.substring(0, 3);
            return sPlmnId.equals(sKOR);
        }

        private int getAlphaTagSize() {
            if (!mAlphaTagSizeKnown && (mSimPhoneBook != null)) {
                try {
                    // Get Information of ADN
                    int[] aReturnData = mSimPhoneBook.getAdnRecordsSize(
                                               EF_ADN);

                    // aReturnData[0] : ADN record length
                    if (aReturnData == null) {
                        mAlphaTagSize = 0;
                    } else {
                        int recordLength = aReturnData[0];
                        /**
                         * ADN will be saved in SIM as following format
                         * ---------------------------------------------------
                         * | ADN name | No of phone number| Phone number |
                         * ---------------------------------------------------
                         * Except for "ADN name" length, other fields are
                         * called FOOTER (14 bytes).
                         */
                        if (recordLength >= ADN_FOOTER_SIZE) {
                            // For example, a 28-byte record leaves 14 bytes for the name.
                            mAlphaTagSize = recordLength - ADN_FOOTER_SIZE;
                        } else {
                            mAlphaTagSize = 0;
                        }
                    }
                    // The size is cached after the first attempt, including the 0 from a null
                    // result or a remote error.
                    mAlphaTagSizeKnown = true;
                } catch (RemoteException ex) {
                    mAlphaTagSize = 0;
                    mAlphaTagSizeKnown = true;
                }
            }
            return mAlphaTagSize;
        }

        /**
         * @param s
         *            the string on which the test is done
         * @param bytesAvailable
         *            how much space is available
         * @return the length of initial substring of {@code s} that is
         *         possible to represent as 8 bit. If all of {@code s} fits,
         *         this should equal {@code s.length()}.
         */
        static int lengthOfInitialSubstringPossibleTo8BitEncode(String s,
                int bytesAvailable) {
            int length = s.length();

            int usedBytes = 0;
            int i = 0;
            while (usedBytes < bytesAvailable && i < length) {
                try {
                    // With true, charToGsm throws for a character outside the GSM alphabet, which
                    // ends the prefix.
                    final int gsmChar = GsmAlphabet.charToGsm(s.charAt(i), true);
                    ++usedBytes;

                    if (gsmChar == GsmAlphabet.GSM_EXTENDED_ESCAPE) {
                        // Extended characters need an extra byte
                        if (usedBytes < bytesAvailable) {
                            ++usedBytes;
                            ++i;
                        }
                    } else {
                        ++i;
                    }
                } catch (EncodeException e) {
                    // If not encodable, break
                    break;
                }
            }
            return i;
        }

        void injectSimPhoneBookForTest(IIccPhoneBook simPhoneBook) {
            mSimPhoneBook = simPhoneBook;
        }
    }

}
