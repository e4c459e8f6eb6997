/*
 * Holds brand-specific settings and photo sizes, read once from a SettingsParser and shared across
 * the app through a lazily built singleton. getInstance creates the parser, adjusts the large
 * photo size to the screen density and loads the settings, only logging a failed load. The public
 * constructor instead loads from a given customization XML stream with the provider disabled, and
 * throws if parsing fails. Most getters just look up a key in the parser. The IM check compares a
 * protocol number against a comma-separated list of disabled protocols.
 */
package com.sonyericsson.android.socialphonebook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.util.DisplayMetrics;
import android.util.Log;

import com.sonyericsson.android.socialphonebook.model.AccountType;
import com.sonyericsson.android.socialphonebook.model.DataKind;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.io.InputStream;

/**
 *
 * <p>
 * Brand specific feature. <br>
 * A class retaining brand specific features and settings.
 * </p>
 */
public final class Configuration {

    public static final String BRAND_NAME_DOCOMO = "docomo";

    public static final String BRAND_NAME_ATT = "att";

    public static final String BRAND_NAME_KDDI = "kddi";

    public static final int FAVORITES_STARRED = 1;

    public static final int FAVORITES_FREQUENT = 2;

    public static final int FAVORITES_STREQUENT = 3;

    private static final String TAG = "Configuration";

    /**
     * Shared instance built on the first getInstance call; testSetConfiguration can replace it,
     * including with null, which makes the next getInstance build a new one.
     */
    private static Configuration sSelf = null;

    private int mFavoriteMode = FAVORITES_STARRED;

    private int mSmallPhotoHeight = 96;

    private int mSmallPhotoWidth = 96;

    /**
     * Default large photo size; initLargePhotoMetrics raises it to 900 on extra-high density
     * screens.
     */
    private int mLargePhotoHeight = 675;

    private int mLargePhotoWidth = 675;

    private static final int EXTRA_LARGE_PHOTO_WIDTH = 900;

    private static final int EXTRA_LARGE_PHOTO_HEIGHT = 900;

    private static final int LARGE_PHOTO_WIDTH = 675;

    private static final int LARGE_PHOTO_HEIGHT = 675;

    private static final int SMALL_PHOTO_HEIGHT = 96;

    private static final int SMALL_PHOTO_WIDTH = 96;

    /** provide configuration info */
    private final SettingsParser mSettingsParser;

    /**
     * The parser must exist before initLargePhotoMetrics and loadSetting use it. A failed load is
     * only logged, so the getters then return whatever the parser holds.
     */
    Configuration(final Context context) {
        this.mSettingsParser = new SettingsParser();
        this.initLargePhotoMetrics(context);
        this.loadSetting(context);
    }

    /**
     * Creates a configuration from the given customization XML only.
     *
     * @param context
     * @param customizationXml
     */
    public Configuration(final Context context, final InputStream customizationXml) {
        this.mSettingsParser = new SettingsParser();
        this.initLargePhotoMetrics(context);
        // Both parser options are set before loadSettings, which is the call that uses them.
        this.mSettingsParser.setCustomizationProviderDisabled(true);
        this.mSettingsParser.setCustomizationXml(customizationXml);
        final boolean parseOk = this.mSettingsParser.loadSettings(context);
        // Unlike the singleton path, a failed parse here is fatal to construction.
        if (!parseOk) {
            throw new IllegalArgumentException("Could not loadSettings()");
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the context of the
     * first call is kept and later contexts are ignored.
     */
    public static synchronized Configuration getInstance(final Context aContext) {
        if (sSelf == null) {
            sSelf = new Configuration(aContext);
        }
        return sSelf;
    }

    /**
     * {@hide} For Test only.
     *
     * @param aInstance to test
     */
    public static synchronized void testSetConfiguration(final Configuration aInstance) {
        sSelf = aInstance;
    }

    /**
     * {@hide} Checks whether ContactsImport is installed.
     *
     * @param context the Context
     * @return boolean if ContactsImport is valid
     */
    public static boolean checkContactsImportExist(final Context context) {
        boolean isContactsImportExist = false;
        try {
            // The GET_UNINSTALLED_PACKAGES flag also lets the lookup succeed for a package that
            // was uninstalled with its data kept; an unknown package throws NameNotFoundException,
            // which is reported as false.
            context.getPackageManager().getApplicationInfo("com.sonyericsson.android.contactsimport", PackageManager.GET_UNINSTALLED_PACKAGES);
            isContactsImportExist = true;
        } catch (PackageManager.NameNotFoundException e) {
            isContactsImportExist = false;
        }
        return isContactsImportExist;
    }

    private void initLargePhotoMetrics(final Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Only an exact DENSITY_XHIGH match switches to 900x900; every other density, higher ones
        // included, keeps 675x675.
        if (dm.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            this.mLargePhotoHeight = EXTRA_LARGE_PHOTO_HEIGHT;
            this.mLargePhotoWidth = EXTRA_LARGE_PHOTO_WIDTH;
        }
    }

    private void loadSetting(final Context aContext) {
        final boolean parseOk = this.mSettingsParser.loadSettings(aContext);
        SpbLog.d(TAG, "  parseOk=" + parseOk);
        if (!parseOk) {
            SpbLog.e(TAG, "failed to load default/customization settings!!! ");
        }
    }

    public String getBrandName() {
        return this.mSettingsParser.getString("brand");
    }

    public boolean getEnableFacebook(final boolean def) {
        return this.mSettingsParser.getBoolean("facebook", def);
    }

    public boolean getEnableTwitter(final boolean def) {
        return this.mSettingsParser.getBoolean("twitter", def);
    }

    public boolean getEnableSpeedDial(final boolean def) {
        return this.mSettingsParser.getBoolean("enable-speed-dial", def);
    }

    public boolean getEnableSmartSearch(final boolean def) {
        return this.mSettingsParser.getBoolean("enable-smart-search", def);
    }

    private boolean getImServiceDisabled(final int imProtocol) {
        boolean disabled = false;

        // Expected to be a comma-separated list of IM protocol numbers, e.g. "0,5"; a missing key
        // leaves disabled false.
        final String disabledProtocols = this.mSettingsParser.getString("disabled-im-services");

        String[] disabledProtocolsList = null;
        if (disabledProtocols != null) {
            try {
                disabledProtocolsList = disabledProtocols.split(",");
            } catch (final Exception e) {
                Log.w(TAG, "Failed to split im protocol types!");
            }
        }

        // Entries are compared to the decimal string of the protocol as they are, without
        // trimming. With protocol 5 and the list "0,5", the second entry "5" matches and the
        // method returns true.
        String protocolType = String.valueOf(imProtocol);

        if (disabledProtocolsList != null && protocolType != null && protocolType.length() > 0) {

            if (disabledProtocolsList.length > 0) {
                for (int i = 0; i < disabledProtocolsList.length; ++i) {
                    if (disabledProtocolsList[i].equalsIgnoreCase(protocolType)) {
                        disabled = true;
                        break;
                    }
                }
            }
        }
        return disabled;
    }

    public String getImportGuideURL() {
        return this.mSettingsParser.getString("contacts-tutorial-url");
    }

    public String getSdContactsPath() {
        return this.mSettingsParser.getString("contacts");
    }

    public boolean getDisableIntegratedAppPresence(final boolean def) {
        return this.mSettingsParser.getBoolean("disable-integrated-app-presence", def);
    }

    public boolean getDisabledVoicemail() {
        return this.mSettingsParser.getBoolean("disabled-voicemail", false);
    }

    public boolean getHideSimContacts() {
        return this.mSettingsParser.getBoolean("hide_sim_contacts", false);
    }

    public int getFavoriteMode() {
        return this.mFavoriteMode;
    }

    public int getSmallPhotoHeight() {
        return this.mSmallPhotoHeight;
    }

    public int getSmallPhotoWidth() {
        return this.mSmallPhotoWidth;
    }

    public int getLargePhotoHeight() {
        return this.mLargePhotoHeight;
    }

    public int getLargePhotoWidth() {
        return this.mLargePhotoWidth;
    }

    /**
     * Returns whether the given IM edit type is disabled by the settings.
     */
    public boolean isForbidden(final DataKind kind, final AccountType.EditType editType) {
        boolean disabled = false;
        if (kind != null && editType != null) {
            // Only IM data kinds are checked; any other kind, or a null argument, is never
            // forbidden.
            if (Im.CONTENT_ITEM_TYPE.equalsIgnoreCase(kind.mimeType)) {
                disabled = this.getImServiceDisabled(editType.rawValue);
            }
        }
        return disabled;
    }

    public boolean isContactFieldDisabled(final String name) {
        boolean disabled = false;
        // A null or empty name is reported as enabled without asking the parser.
        if (name != null && name.length() > 0) {
            disabled = this.mSettingsParser.isContactFieldDisabled(name);
        }
        return disabled;
    }

    /**
     * Returns null when the key is absent; otherwise the value is split on commas, e.g. "a,b"
     * gives {"a", "b"}.
     */
    public String[] getPresetProrityAccounts() {
        String[] names = null;
        final String value = this.mSettingsParser.getString("account-types");
        if (value != null) {
            names = value.split(",");
        }
        return names;
    }

    public boolean isDisplayOrderDisabled() {
        return this.mSettingsParser.getBoolean("disabled-display-order", false);
    }

    public boolean isSortOrderDisabled() {
        return this.mSettingsParser.getBoolean("disabled-sort-order", false);
    }

}
