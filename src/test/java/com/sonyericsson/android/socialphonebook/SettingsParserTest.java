/*
 * Builds a Configuration from an in-memory XML customization and checks three things: its settings
 * and disabled contact fields override the bundled defaults only where they are given, a key no
 * XML sets falls back to the caller's default, and malformed XML makes construction throw.
 */
package com.sonyericsson.android.socialphonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SettingsParserTest {

    /**
     * Encodes the XML as UTF-8 bytes and hands them to Configuration with the Robolectric
     * application context, so each test reads its own customization and needs no file on disk.
     */
    private static Configuration configuration(String xml) {
        Context context = RuntimeEnvironment.getApplication();
        return new Configuration(context,
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void customizationOverridesTheDefaultsAndDisablesFields() {
        Configuration config = configuration("<settings>"
                + "<setting name=\"enable-smart-search\" value=\"false\"/>"
                + "<setting name=\"disabled-im-services\" value=\"1,5\"/>"
                + "<disabled-contact-field name=\"nickname\"/>"
                + "</settings>");
        // The customization says false, so false wins even though the caller passes true as the
        // default.
        assertFalse(config.getEnableSmartSearch(true));
        // Defaults of res/xml/default_settings.xml stay where the customization is silent.
        assertTrue(config.getEnableSpeedDial(false));
        assertFalse(config.getHideSimContacts());
        assertEquals("/sdcard/contacts", config.getSdContactsPath());
        // Only names listed with disabled-contact-field are disabled; any other field, such as
        // note, stays enabled.
        assertTrue(config.isContactFieldDisabled("nickname"));
        assertFalse(config.isContactFieldDisabled("note"));
        // A key no XML sets gives the caller's default.
        assertTrue(new SettingsParser().getBoolean("facebook", true));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aBrokenCustomizationFailsTheLoad() {
        // The XML stops inside the setting tag, so parsing fails and the expected
        // IllegalArgumentException comes out of the Configuration constructor.
        configuration("<settings><setting name=\"brand\"");
    }
}
