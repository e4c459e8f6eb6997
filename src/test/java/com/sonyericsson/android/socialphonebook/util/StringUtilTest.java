package com.sonyericsson.android.socialphonebook.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void tellsSipAddressesFromPhoneNumbers() {
        assertTrue(StringUtil.isUriNumber("alice@example.com"));
        assertTrue(StringUtil.isUriNumber("alice%40example.com"));
        assertFalse(StringUtil.isUriNumber("+46 70 123 45 67"));
        assertFalse(StringUtil.isUriNumber(null));
    }

    @Test
    public void givesTheNamePartOfASipAddress() {
        assertEquals("alice", StringUtil.getUriName("alice@example.com"));
        assertEquals("bob", StringUtil.getUriName("bob%40example.com"));
        assertEquals("carol", StringUtil.getUriName("carol"));
    }
}
