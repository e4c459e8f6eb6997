/*
 * Launches SocialPhonebookActivity with different intents and checks which tab it shows and what
 * it passes on to its child screens. Dial and view tel intents select the dialer tab and leave
 * their URI to be taken once through getAndClearDialUri. The filter contacts intent selects the
 * contacts tab and leaves its text for getAndClearFilterText. A new intent replaces the stored one
 * and carries a from-new-intent flag, which is true for a dial intent and false for a filter
 * intent. On resume, the contacts child uses that flag to clear or fill its search box.
 */
package com.sonyericsson.android.socialphonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.sonyericsson.android.socialphonebook.host.Platform;
import com.sonyericsson.android.socialphonebook.host.RealAsyncQueryHandlerShadow;
import com.sonyericsson.android.socialphonebook.legacy.ContactsConstant;
import com.sonyericsson.android.socialphonebook.ui.widget.CallButtonView;
import com.sonyericsson.android.socialphonebook.util.Constants;
import com.sonyericsson.android.socialphonebook.widget.SearchBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandlerShadow.class)
public class SocialPhonebookActivityTest {

    /**
     * Installs the host Platform before every launch, so each test starts from the same setup.
     */
    @Before
    public void setUp() {
        Platform.install();
    }

    /**
     * Only builds the controller, so each test chooses how far to drive the lifecycle: setup for a
     * shown activity, or create when only the intent handling matters.
     */
    private static ActivityController<SocialPhonebookActivity> launch(final Intent intent) {
        return Robolectric.buildActivity(SocialPhonebookActivity.class, intent);
    }

    /**
     * Reads the label of the tab at the given index from the title TextView inside that tab's
     * indicator view.
     */
    private static String indicator(final SocialPhonebookActivity activity, final int index) {
        final TabWidget tabs = activity.getTabWidget();
        return ((TextView) tabs.getChildTabViewAt(index).findViewById(android.R.id.title))
                .getText().toString();
    }

    @Test
    public void launcherShowsItsThreeTabsAndAHiddenCallButton() {
        final SocialPhonebookActivity activity = launch(new Intent(Intent.ACTION_MAIN))
                .setup().get();
        // The three indices come from Constants, so these checks hold whatever positions those
        // constants name.
        assertEquals(3, activity.getTabWidget().getTabCount());
        assertEquals(activity.getString(R.string.contactsIconLabel),
                indicator(activity, Constants.TAB_IND_CONTACTS));
        assertEquals(activity.getString(R.string.dialerIconLabel),
                indicator(activity, Constants.TAB_IND_DIALER));
        assertEquals(activity.getString(R.string.contactsFavoritesLabel),
                indicator(activity, Constants.TAB_IND_FAVORITES));
        // A plain launcher intent leaves the contacts tab selected.
        assertEquals(Constants.TAB_IND_CONTACTS, activity.getTabHost().getCurrentTab());
        final CallButtonView callButton = (CallButtonView) activity.findViewById(R.id.call_button);
        // The call button starts both logically hidden and GONE, so it takes no layout space.
        assertFalse(callButton.isVisible());
        assertEquals(View.GONE, callButton.getVisibility());
    }

    @Test
    public void dialAndViewTelIntentsBringTheDialerAndHandTheirUriOnce() {
        final Uri uri = Uri.parse("tel:0123456");
        // Both actions carry the same tel URI and must behave alike; a fresh activity is built for
        // each, and create alone is enough to reach the tab choice and the stored URI.
        for (String action : new String[] {Intent.ACTION_DIAL, Intent.ACTION_VIEW}) {
            final SocialPhonebookActivity activity = launch(new Intent(action, uri)).create().get();
            assertEquals(Constants.TAB_IND_DIALER, activity.getTabHost().getCurrentTab());
            assertEquals(uri, activity.getAndClearDialUri());
            // The second call returns null, which shows the getter clears the URI it hands out, so
            // a child can take it at most once.
            assertNull(activity.getAndClearDialUri());
            // A dial intent leaves no filter text behind.
            assertNull(activity.getAndClearFilterText());
        }
    }

    @Test
    public void filterIntentBringsTheContactsAndHandsItsTextOnce() {
        final Intent intent = new Intent(ContactsConstant.UI.FILTER_CONTACTS_ACTION)
                .putExtra(ContactsConstant.UI.FILTER_TEXT_EXTRA_KEY, "ann");
        final SocialPhonebookActivity activity = launch(intent).create().get();
        assertEquals(Constants.TAB_IND_CONTACTS, activity.getTabHost().getCurrentTab());
        assertEquals("ann", activity.getAndClearFilterText());
        // The filter text is cleared after its first read, and a filter intent leaves no dial URI.
        assertNull(activity.getAndClearFilterText());
        assertNull(activity.getAndClearDialUri());
    }

    @Test
    public void newIntentReplacesTheIntentAndMarksItForTheChildren() {
        final ActivityController<SocialPhonebookActivity> controller =
                launch(new Intent(Intent.ACTION_MAIN)).setup().pause();
        final SocialPhonebookActivity activity = controller.get();

        final Uri uri = Uri.parse("tel:555");
        controller.newIntent(new Intent(Intent.ACTION_DIAL, uri));
        assertEquals(Constants.TAB_IND_DIALER, activity.getTabHost().getCurrentTab());
        // The new intent replaces the launch one, so getIntent now returns the dial URI.
        assertEquals(uri, activity.getIntent().getData());
        // The flag is added to the stored intent so the child screens can tell a re-delivered
        // intent from the launch intent.
        assertTrue(activity.getIntent().getBooleanExtra("from-new-intent", false));
        assertEquals(uri, activity.getAndClearDialUri());

        // A new filter intent hands its text over, so the search box is not cleared.
        controller.newIntent(new Intent(ContactsConstant.UI.FILTER_CONTACTS_ACTION)
                .putExtra(ContactsConstant.UI.FILTER_TEXT_EXTRA_KEY, "bo"));
        assertEquals(Constants.TAB_IND_CONTACTS, activity.getTabHost().getCurrentTab());
        // Passing true as the default means this check passes only if the extra is present and set
        // to false.
        assertFalse(activity.getIntent().getBooleanExtra("from-new-intent", true));
        assertEquals("bo", activity.getAndClearFilterText());
    }

    @Test
    public void contactsTabTakesTheFilterTextOnceAndClearsItsSearchForANewIntent() {
        final ActivityController<SocialPhonebookActivity> controller = launch(
                new Intent(ContactsConstant.UI.FILTER_CONTACTS_ACTION)
                        .putExtra(ContactsConstant.UI.FILTER_TEXT_EXTRA_KEY, "ann")).setup();
        final SocialPhonebookActivity activity = controller.get();
        // The contacts screen runs as the current child of the local activity manager, with this
        // activity as its parent.
        final Activity child = activity.getLocalActivityManager().getCurrentActivity();
        assertSame(activity, child.getParent());
        final SearchBox searchBox = (SearchBox) child.findViewById(R.id.search_box);
        // The child took the filter text into its search box during setup, which is why the
        // parent's copy is already gone on the next line.
        assertEquals("ann", searchBox.getTextFilter());
        assertNull(activity.getAndClearFilterText());

        // A plain main intent delivered between pause and resume makes the child clear its search
        // box on resume.
        controller.pause().newIntent(new Intent(Intent.ACTION_MAIN)).resume();
        assertEquals("", searchBox.getTextFilter());
        assertFalse(activity.getIntent().getBooleanExtra("from-new-intent", true));

        controller.pause().newIntent(new Intent(ContactsConstant.UI.FILTER_CONTACTS_ACTION)
                .putExtra(ContactsConstant.UI.FILTER_TEXT_EXTRA_KEY, "bo")).resume();
        // A filter intent instead puts its own text into the box, replacing the cleared text.
        assertEquals("bo", searchBox.getTextFilter());
    }
}
