package com.sonyericsson.android.socialphonebook.smartsearch;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.sonyericsson.android.socialphonebook.Configuration;

import java.util.Locale;

/**
 * Util for locale.
 */
public final class LocaleUtil {
    private static final String JAPANESE_NAME_SEPERATOR = "  / ";
    /**
     * Computed once at class load. getLocaleType returns the last computed value, which only
     * isJapanLocale and initLocaleType refresh.
     */
    private static int mLocaleType = initLocaleType();
    /**
     * Holds -1 until isJapanMarket first runs, then 1 or 0, so the brand is looked up only once
     * per process.
     */
    private static int sJpMarket = -1;

    /**
     * check whether is in Japan locale.
     * @return true: is in Japan locale.
     */
    public static boolean isJapanLocale() {
        // Recomputed on every call, so a locale change since class load is seen.
        mLocaleType = initLocaleType();
        return mLocaleType == 32;
    }
    /**
     * init type of locale from the default locale of the phone.
     * @return the type of locale.
     */
    public static int initLocaleType() {
        // ja_JP maps to 32 and zh_CN to 2. Every other locale, other Chinese variants included,
        // maps to 1.
        int type = 1;

        String locale = Locale.getDefault().toString();

        if (locale.equals("ja_JP")) {
            type = 32;
        } else if (locale.equals("zh_CN")) {
            type = 2;
        }

        mLocaleType = type;

        return mLocaleType;
    }

    /**
     * get type of locale.
     * @return the type of locale.
     */
    public static int getLocaleType() {
        return mLocaleType;
    }

    /**
     * get locale string of the phone.
     * @return the locale string.
     */
    public static String getLocaleString() {
        return Locale.getDefault().toString();
    }

    /**
     * get name to show, if have read yomigana, show it first, then show displayname.
     * @param contacts cursor to retrieve info.
     * @return name to show.
     */
    public static String getAvailableNameForJP(Cursor contacts) {
        // column 10: phonetic name, column 4: display name
        String availname = contacts.getString(10);
        // An empty reading falls back to the display name, which may itself be null. When both are
        // present, they are joined with the separator, spaces included.
        if (TextUtils.isEmpty(availname)) {
            availname = contacts.getString(4);
        } else {
            String name = contacts.getString(4);
            if (!TextUtils.isEmpty(name)) {
                availname = availname + JAPANESE_NAME_SEPERATOR + name;
            }
        }
        return availname;
    }

    /**
     * Check whether the device is JapaneseMarketVersion.
     * 
     * @param context Instance of android context
     * @return true If JapaneseMarketVersion. else false
     */
    public static boolean isJapanMarket(Context context) {
        boolean result = false;
        if (sJpMarket < 0) {
            Configuration option = Configuration.getInstance(context);
            String brand = option.getBrandName();
            result = "docomo".equals(brand)
                    || "kddi".equals(brand);
            sJpMarket = (result ? 1 : 0);
        } else {
            result = (sJpMarket == 1);
        }
        return result;
    }
    /**
     * Check whether the locale changed to or from Japanese.
     * 
     * @param lastLocal the last get locale string
     * @param currentLocal the current get locale string
     * @return true if exactly one of the two locales is Japanese, false otherwise.
     */
    public static boolean isJapaneseLocaleChanged(String lastLocal, String currentLocal) {
        boolean isLastJapanese = Locale.JAPAN.toString().equals(lastLocal);
        boolean isCurrentJapanse = Locale.JAPAN.toString().equals(currentLocal);

        // True only when exactly one side is ja_JP: "ja_JP" to "en_US" gives true, while "ja_JP"
        // to "ja_JP" gives false. A null argument counts as non-Japanese.
        return (isLastJapanese || isCurrentJapanse) && isLastJapanese != isCurrentJapanse;

    }

}
