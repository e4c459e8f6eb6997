package com.sonyericsson.android.socialphonebook.util;

import android.text.TextUtils;

import java.util.Arrays;

/**
 * Country codes utilities.
 */
public class CountryCodesUtil {

    /**
     * Length of the country calling code, indexed by the first two digits
     * of the number. 0 means no country code.
     */
    private static int[] sCountryCodesLength = {
        /* 0 */0, /* 1 */0, /* 2 */0, /* 3 */0, /* 4 */0,
        /* 5 */0, /* 6 */0, /* 7 */0, /* 8 */0, /* 9 */0,
        /* 10 */1, /* 11 */1, /* 12 */4, /* 13 */4, /* 14 */4,
        /* 15 */1, /* 16 */4, /* 17 */4, /* 18 */4, /* 19 */4,
        /* 20 */2, /* 21 */3, /* 22 */3, /* 23 */3, /* 24 */3,
        /* 25 */3, /* 26 */3, /* 27 */2, /* 28 */0, /* 29 */3,
        /* 30 */2, /* 31 */2, /* 32 */2, /* 33 */2, /* 34 */2,
        /* 35 */3, /* 36 */2, /* 37 */3, /* 38 */3, /* 39 */2,
        /* 40 */2, /* 41 */2, /* 42 */3, /* 43 */2, /* 44 */2,
        /* 45 */2, /* 46 */2, /* 47 */2, /* 48 */2, /* 49 */2,
        /* 50 */3, /* 51 */2, /* 52 */2, /* 53 */2, /* 54 */2,
        /* 55 */2, /* 56 */2, /* 57 */2, /* 58 */2, /* 59 */3,
        /* 60 */2, /* 61 */2, /* 62 */2, /* 63 */2, /* 64 */2,
        /* 65 */2, /* 66 */2, /* 67 */3, /* 68 */3, /* 69 */3,
        /* 70 */1, /* 71 */1, /* 72 */1, /* 73 */1, /* 74 */1,
        /* 75 */1, /* 76 */1, /* 77 */1, /* 78 */1, /* 79 */1,
        /* 80 */3, /* 81 */2, /* 82 */2, /* 83 */0, /* 84 */2,
        /* 85 */3, /* 86 */2, /* 87 */3, /* 88 */3, /* 89 */0,
        /* 90 */2, /* 91 */2, /* 92 */2, /* 93 */2, /* 94 */2,
        /* 95 */2, /* 96 */3, /* 97 */3, /* 98 */2, /* 99 */3,
    };

    /**
     * North American area codes that form their own country code. Kept
     * sorted because it is searched with Arrays.binarySearch.
     */
    private static int[] sNorthAmericanCountryCodes = {
        1242, 1246, 1264, 1268, 1284, 1340, 1345, 1441, 1473, 1649, 1664,
        1670, 1671, 1684, 1721, 1758, 1767, 1784, 1787, 1809, 1829, 1849,
        1868, 1869, 1876, 1939
    };

    /**
     * This method returns the country calling codes prefixed to the phone
     * number.
     *
     * @param aNumber The phone number.
     * @return The country code for the phone number. Returns null if
     *         could not get a country code for the number.
     *
     */
    public static String getCountryCodes(String aNumber) {
        int contryCode, len, size;
        char ch;
        String result = null;
        // Check if the phone number is empty.
        if (!TextUtils.isEmpty(aNumber) && TextUtils.isDigitsOnly(aNumber)) {
            len = aNumber.length();
            ch = aNumber.charAt(0);
            switch (ch) {
                // A leading '7' always gives "7", whatever the length of the number.
                case '7':
                    result = "7";
                    break;
                case '1':
                    // North American numbers may carry a four digit country code.
                    if (len >= 4) {
                        // For example "12425551234" gives "1242", found in the table, while
                        // "12125551234" falls through to "1".
                        contryCode = Integer.valueOf(aNumber
                                .substring(0, 4));
                        // Arrays.binarySearch needs sNorthAmericanCountryCodes sorted in ascending
                        // order.
                        if (Arrays.binarySearch(sNorthAmericanCountryCodes,
                                contryCode) >= 0) {
                            result = aNumber.substring(0, 4);
                            break;
                        }
                    }
                    result ="1";
                    break;
                default:
                    // Other countries
                    if (len >= 2) {
                        // The first two digits index the length table; for example "4420..." reads
                        // 44 with length 2 and gives "44". A leading '0' always maps to length 0
                        // and returns null.
                        contryCode = Integer.valueOf(aNumber.substring(0, 2));
                        size = sCountryCodesLength[contryCode];
                        // A number shorter than the code length returns null, as does a single
                        // digit other than '1' or '7'.
                        if (size > 0 && len >= size) {
                            result = aNumber.substring(0, size);
                        }
                    }
            }
        }
        return result;
    }
}
