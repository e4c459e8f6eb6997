/*
 * Checks the favourites grid of the Favourites/Groups tab: which contacts it shows, how a picked
 * contact is starred and added, and how a dragged cell keeps its new place. Contacts are inserted
 * with ContactsListActivityTest.insert and starred by updating their Contacts row. favouritesTab
 * then builds the launcher, switches tab and presses the favourites button, and grid reads the
 * pane adapter's items. mLauncher holds the latest launcher so a test can pause and stop it, after
 * which the dragged order is checked to survive.
 */
package com.sonyericsson.android.socialphonebook;

import static com.sonyericsson.android.socialphonebook.ContactsListActivityTest.idle;
import static com.sonyericsson.android.socialphonebook.ContactsListActivityTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.QuickContact;
import android.provider.ContactsContract.RawContacts;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.sonyericsson.android.socialphonebook.host.Platform;
import com.sonyericsson.android.socialphonebook.host.RealAsyncQueryHandlerShadow;
import com.sonyericsson.android.socialphonebook.util.Constants;
import com.sonyericsson.android.socialphonebook.util.PaneData;
import com.sonyericsson.android.socialphonebook.util.SharedPrefsUtil;
import com.sonyericsson.movablepanes.paneview.PaneView;
import com.sonyericsson.movablepanes.transfer.TransferView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The favourites grid of the launcher's Favourites/Groups tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandlerShadow.class)
public class FavoritesTest {

    private ContentResolver mResolver;

    /**
     * Replaced on every favouritesTab call, so it always refers to the most recent launcher.
     */
    private ActivityController<SocialPhonebookActivity> mLauncher;

    @Before
    public void setUp() {
        Platform.install();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The shared preferences are cleared so that nothing stored by an earlier test carries
        // over.
        SharedPrefsUtil.getSPBSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .clear().commit();
    }

    /**
     * insert returns a raw contact id, but starring and the pick flow work on contact ids, so this
     * reads the raw row's CONTACT_ID. The result of moveToFirst is not checked, so the row must
     * exist.
     */
    static long contactOf(ContentResolver resolver, long rawId) {
        Cursor c = resolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId),
                new String[] {RawContacts.CONTACT_ID}, null, null, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    private long starred(String name) {
        long contactId = contactOf(mResolver, insert(mResolver, name, null));
        // Starring is an update of STARRED on the contact's own URI; setStarred with 0 undoes it.
        setStarred(contactId, 1);
        return contactId;
    }

    private void setStarred(long contactId, int starred) {
        ContentValues values = new ContentValues();
        values.put(Contacts.STARRED, starred);
        mResolver.update(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), values,
                null, null);
    }

    /** Starts the launcher, opens its Favourites/Groups tab and there the favourites. */
    private GroupActivity favouritesTab() {
        mLauncher = Robolectric.buildActivity(SocialPhonebookActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        SocialPhonebookActivity launcher = mLauncher.get();
        launcher.getTabHost().setCurrentTab(Constants.TAB_IND_FAVORITES);
        // The tab's activity and its queries must settle before it is read.
        idle();
        GroupActivity groups = (GroupActivity) launcher.getLocalActivityManager()
                .getCurrentActivity();
        // The tab activity's parent is the launcher that hosts the tab.
        assertEquals(launcher, groups.getParent());
        // Pressing the favourites button shows the grid, and idling lets it load.
        groups.findViewById(R.id.btn_favorite).performClick();
        idle();
        return groups;
    }

    /** The grid's cells in order: the favourites' names, then null for the add cell. */
    private static List<String> grid(GroupActivity groups) {
        PaneView pane = (PaneView) groups.findViewById(R.id.favorites_pane_view);
        List<String> out = new ArrayList<String>();
        // Names are read from the adapter items; the final add cell has a null contact name.
        for (int i = 0; i < pane.getAdapter().getCount(); i++) {
            out.add(((PaneData) pane.getAdapter().getItem(i)).getContactName());
        }
        return out;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Long-presses the favourite in one cell of the first row and drags it to another. */
    private static void drag(GroupActivity groups, int fromColumn, int toColumn) {
        TransferView transfer = (TransferView) groups.findViewById(R.id.favorites_transfer_view);
        // Cells are equal slices of the transfer view's width, so column c's centre is at (c +
        // 0.5) cell widths. For a 600-pixel view with 3 columns, column 2's centre is at 500.
        float cellWidth = transfer.getWidth()
                / (float) groups.getResources().getInteger(R.integer.favorites_grid_column_num);
        // y is half a row height, the middle of the first row.
        float y = groups.getResources().getDimensionPixelSize(
                R.dimen.favorites_grid_column_height) / 2f;
        // The canvas only receives draw calls; its size plays no part in the touch positions.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1000, 2000, Bitmap.Config.ARGB_8888));
        touch(transfer, MotionEvent.ACTION_DOWN, cellWidth * (fromColumn + 0.5f), y);
        // Moving the clock past the long press timeout turns the press into a drag, and the view
        // must then be in transfer mode.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100,
                TimeUnit.MILLISECONDS);
        assertTrue(transfer.isInTransferMode());
        // The dragged view follows the finger as its renderer draws frames.
        for (int i = 1; i <= 5; i++) {
            // Five moves step evenly between the two centres. From column 0 to 2, i = 1 gives 0 +
            // 2 × 1/5 + 0.5 = 0.9 cell widths.
            touch(transfer, MotionEvent.ACTION_MOVE,
                    cellWidth * (fromColumn + (toColumn - fromColumn) * i / 5f + 0.5f), y);
            // Drawing before and after idle lets the renderer advance the dragged view by a frame
            // at each step.
            transfer.draw(canvas);
            idle();
            transfer.draw(canvas);
        }
        touch(transfer, MotionEvent.ACTION_UP, cellWidth * (toColumn + 0.5f), y);
        idle();
    }

    @Test
    public void favouritesTabShowsTheStarredContactsAndAnAddCell() {
        long bo = starred("Bo");
        insert(mResolver, "Cy", null);
        starred("Anna");
        GroupActivity groups = favouritesTab();
        // Only the starred contacts show, in the order they were inserted here rather than by
        // name, with the add cell last. The unstarred contact is left out.
        assertEquals(Arrays.asList("Bo", "Anna", null), grid(groups));
        assertEquals(View.GONE, groups.findViewById(R.id.emptyFavoriteList).getVisibility());

        // A tap on a favourite opens its quick contact.
        PaneView pane = (PaneView) groups.findViewById(R.id.favorites_pane_view);
        // Position 0 is the first favourite, so its quick contact carries that contact id.
        pane.performItemClick(pane.getChildAt(0), 0, pane.getItemIdAtPosition(0));
        Intent quick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QuickContact.ACTION_QUICK_CONTACT, quick.getAction());
        assertEquals(bo, ContentUris.parseId(quick.getData()));
    }

    @Test
    public void pickedContactIsStarredAndAddedToTheGrid() {
        long cy = contactOf(mResolver, insert(mResolver, "Cy", null));
        GroupActivity groups = favouritesTab();
        // With no starred contact, the empty-list view is visible.
        assertEquals(View.VISIBLE, groups.findViewById(R.id.emptyFavoriteList).getVisibility());

        groups.findViewById(R.id.addFavorite).performClick();
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(Contacts.CONTENT_TYPE, pick.getType());
        assertTrue(pick.getBooleanExtra("simAccountDisabled", false));
        assertEquals(ContactPickActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(pick, 0).activityInfo.name);

        // The picker's answer comes back to the tab's activity, which hands it to the grid.
        Uri picked = ContentUris.withAppendedId(Contacts.CONTENT_URI, cy);
        // The picker's result is delivered directly to the tab's activity with the pick token, as
        // the system would return it.
        groups.onActivityResult(FavoritesViewFragment.FAVORITES_ACTIVITY_PICK_CONTACT_TOKEN,
                Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        // The picked contact is starred and added, and the empty-list view hides again.
        assertEquals(Arrays.asList("Cy", null), grid(groups));
        assertEquals(View.GONE, groups.findViewById(R.id.emptyFavoriteList).getVisibility());
    }

    @Test
    public void draggedFavouriteKeepsItsNewPlaceAfterTheTabIsLeft() {
        starred("A");
        starred("B");
        long c = starred("C");
        GroupActivity groups = favouritesTab();
        assertEquals(Arrays.asList("A", "B", "C", null), grid(groups));

        drag(groups, 0, 2);
        // Dragging the first cell to column 2 puts it after the other two.
        assertEquals(Arrays.asList("B", "C", "A", null), grid(groups));

        // Leaving saves the order; favourites starred since go last, unstarred ones leave it.
        mLauncher.pause().stop();
        // After the launcher is paused and stopped, C is unstarred and D starred. The new tab
        // shows B and A in their saved order, leaves out C and puts D last.
        setStarred(c, 0);
        starred("D");
        assertEquals(Arrays.asList("B", "A", "D", null), grid(favouritesTab()));
    }
}
