/*
 * loadSettings clears two shared collections and fills them by running the same parse, first over
 * the default XML resource and then over the customization stream if one was set. Because parse
 * overwrites by name, a customization value replaces a default one. getString, getBoolean and
 * isContactFieldDisabled only read those collections, so they reflect the last loadSettings call.
 * The customization stream is used once: it is closed and dropped after being read, so later loads
 * see only the defaults unless setCustomizationXml is called again.
 */
package com.sonyericsson.android.socialphonebook;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import com.sonyericsson.android.socialphonebook.util.SpbLog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Reads the phonebook's settings: the defaults in res/xml/default_settings.xml, then a
 * customization XML of the same form, whose values override the defaults. The form is
 * {@code <settings>} holding {@code <setting name="..." value="..."/>} entries and
 * {@code <disabled-contact-field name="..."/>} entries.
 */
public class SettingsParser {

    private static final String TAG = "SettingsParser";

    private static final String TAG_SETTING = "setting";
    private static final String TAG_DISABLED_CONTACT_FIELD = "disabled-contact-field";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_VALUE = "value";

    /**
     * A setting with no value attribute is stored as an empty string.
     */
    private final HashMap<String, String> mValues = new HashMap<String, String>();
    /**
     * Entries are only added, so a customization XML cannot re-enable a field the defaults
     * disable.
     */
    private final HashSet<String> mDisabledContactFields = new HashSet<String>();

    private InputStream mCustomizationXml;

    /**
     * @param aDisabled true to read no customization from the phone's customization provider;
     *        this parser reads none from it either way, only a customization XML given to it
     */
    public void setCustomizationProviderDisabled(boolean aDisabled) {
    }

    /**
     * @param aXml a customization XML, read (and closed) by the next loadSettings
     */
    public void setCustomizationXml(InputStream aXml) {
        mCustomizationXml = aXml;
    }

    /**
     * Reads the defaults, then the customization XML if one was given. Earlier values are
     * dropped first.
     * @param aContext a context
     * @return false if an XML could not be read; the values read until then stay
     */
    public boolean loadSettings(Context aContext) {
        // Cleared so a reload keeps nothing from an earlier customization XML.
        mValues.clear();
        mDisabledContactFields.clear();
        XmlResourceParser defaults = aContext.getResources().getXml(R.xml.default_settings);
        try {
            parse(defaults);
        } catch (XmlPullParserException e) {
            SpbLog.e(TAG, "default settings not read", e);
            return false;
        } catch (IOException e) {
            SpbLog.e(TAG, "default settings not read", e);
            return false;
        } finally {
            defaults.close();
        }
        if (mCustomizationXml == null) {
            return true;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser work out the encoding from the stream itself.
            parser.setInput(mCustomizationXml, null);
            parse(parser);
            return true;
        } catch (XmlPullParserException e) {
            SpbLog.e(TAG, "customization settings not read", e);
            return false;
        } catch (IOException e) {
            SpbLog.e(TAG, "customization settings not read", e);
            return false;
        } finally {
            try {
                mCustomizationXml.close();
            } catch (IOException e) {
                SpbLog.w(TAG, "customization settings not closed", e);
            }
            // Dropped so the next loadSettings does not read a closed stream.
            mCustomizationXml = null;
        }
    }

    /**
     * @param aKey a setting's name
     * @return its value, or null if no XML sets it
     */
    public String getString(String aKey) {
        return mValues.get(aKey);
    }

    /**
     * @param aKey a setting's name
     * @param aDefault the value when no XML sets it
     * @return true if its value is "true" (in any case), false for any other value
     */
    public boolean getBoolean(String aKey, boolean aDefault) {
        String value = mValues.get(aKey);
        // Example: "TRUE" gives true, while "yes" and the empty string a value-less setting stores
        // both give false.
        return value == null ? aDefault : Boolean.parseBoolean(value);
    }

    /**
     * @param aName a contact field's name
     * @return true if an XML disables the field
     */
    public boolean isContactFieldDisabled(String aName) {
        return mDisabledContactFields.contains(aName);
    }

    /**
     * Walks every event without tracking depth, so matching elements count wherever they sit, even
     * outside settings. Elements without a name attribute are ignored, and for a repeated setting
     * name the last one read wins.
     */
    private void parse(XmlPullParser aParser) throws XmlPullParserException, IOException {
        int event = aParser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = aParser.getAttributeValue(null, ATTR_NAME);
                if (name != null && TAG_SETTING.equals(aParser.getName())) {
                    String value = aParser.getAttributeValue(null, ATTR_VALUE);
                    mValues.put(name, value != null ? value : "");
                } else if (name != null && TAG_DISABLED_CONTACT_FIELD.equals(aParser.getName())) {
                    mDisabledContactFields.add(name);
                }
            }
            event = aParser.next();
        }
    }
}
