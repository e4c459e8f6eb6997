/*
 * Asks BannedAction.readActions for the banned actions in the configuration of Robolectric's test
 * application, and checks that the GAL action bans exactly the one account type listed while the
 * import action maps to null.
 */
package com.sonyericsson.android.socialphonebook.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class BannedActionTest {

    @Test
    public void readsTheBannedAccountTypesOfEachActionFromTheConfiguration() {
        HashMap<String, ArrayList<String>> actions =
                BannedAction.readActions(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("com.sonyericsson.adncontacts"),
                actions.get(BannedAction.ACTION_GAL));
        assertNull(actions.get(BannedAction.ACTION_IMPORT));
    }
}
