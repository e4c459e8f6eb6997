/*
 * Checks the group screens of the Favourites/Groups tab: the list with member counts, the detail
 * screen and its delete, and the create or edit screen. Groups and memberships are written
 * straight into the contacts provider. Saving and deleting are handed to ContactSaveService as a
 * started service. runSaveService takes that intent and runs it on the test thread, and stored()
 * then reads back the title and members. idle() lets background queries answer before a screen is
 * read.
 */
package com.sonyericsson.android.socialphonebook;

import static com.sonyericsson.android.socialphonebook.ContactsListActivityTest.idle;
import static com.sonyericsson.android.socialphonebook.ContactsListActivityTest.insert;
import static com.sonyericsson.android.socialphonebook.ContactsListActivityTest.texts;
import static com.sonyericsson.android.socialphonebook.FavoritesTest.contactOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.android.socialphonebook.group.GroupCreateOrEditActivity;
import com.sonyericsson.android.socialphonebook.group.GroupDetailActivity;
import com.sonyericsson.android.socialphonebook.host.Platform;
import com.sonyericsson.android.socialphonebook.host.RealAsyncQueryHandlerShadow;
import com.sonyericsson.android.socialphonebook.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The groups of the launcher's Favourites/Groups tab: browse, details, delete, create and edit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandlerShadow.class)
public class GroupsTest {

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        Platform.install();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Makes a group that is not read-only.
     */
    private long group(String title, long... rawContactIds) {
        return group(title, false, rawContactIds);
    }

    /**
     * Inserts a group in the phone's local account, then adds one group membership data row per
     * raw contact id, each pointing at the new group's id. A null title is stored as given.
     */
    private long group(String title, boolean readOnly, long... rawContactIds) {
        ContentValues values = new ContentValues();
        values.put(Groups.GROUP_IS_READ_ONLY, readOnly ? 1 : 0);
        values.put(Groups.ACCOUNT_TYPE, Platform.LOCAL_ACCOUNT_TYPE);
        values.put(Groups.ACCOUNT_NAME, Platform.LOCAL_ACCOUNT_NAME);
        values.put(Groups.TITLE, title);
        long groupId = ContentUris.parseId(mResolver.insert(Groups.CONTENT_URI, values));
        for (long rawId : rawContactIds) {
            values = new ContentValues();
            values.put(Data.RAW_CONTACT_ID, rawId);
            values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
            values.put(GroupMembership.GROUP_ROW_ID, groupId);
            mResolver.insert(Data.CONTENT_URI, values);
        }
        return groupId;
    }

    /** The group's title and its members' names in name order, or null when it is deleted. */
    private List<String> stored(long groupId) {
        // The group is read by id even after deletion; here the DELETED flag, not a missing row,
        // marks a deleted group. The result of moveToFirst is not checked, so the row must exist.
        Cursor c = mResolver.query(ContentUris.withAppendedId(Groups.CONTENT_URI, groupId),
                new String[] {Groups.TITLE, Groups.DELETED}, null, null, null);
        c.moveToFirst();
        if (c.getInt(1) == 1) {
            c.close();
            return null;
        }
        List<String> out = new ArrayList<String>();
        out.add(c.getString(0));
        c.close();
        // Members come from this group's membership rows, sorted by primary display name, so Bo
        // comes before Cy whatever order they joined in.
        c = mResolver.query(Data.CONTENT_URI, new String[] {Data.DISPLAY_NAME_PRIMARY},
                Data.MIMETYPE + "=? AND " + GroupMembership.GROUP_ROW_ID + "=?",
                new String[] {GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId)},
                Data.DISPLAY_NAME_PRIMARY);
        while (c.moveToNext()) {
            out.add(c.getString(0));
        }
        c.close();
        return out;
    }

    /**
     * Builds every row from the adapter instead of the list's children, so rows that were never
     * laid out are read too. Passing a null convertView makes a fresh view each time.
     */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    private GroupActivity groupsTab() {
        SocialPhonebookActivity launcher = Robolectric.buildActivity(SocialPhonebookActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        // Switching to this tab shows the groups list, and idling lets it load.
        launcher.getTabHost().setCurrentTab(Constants.TAB_IND_FAVORITES);
        idle();
        return (GroupActivity) launcher.getLocalActivityManager().getCurrentActivity();
    }

    /** Runs the group save the screen handed to ContactSaveService, as the service does. */
    private static void runSaveService() {
        // Takes the next started service intent, which must name ContactSaveService.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ContactSaveService.class.getName(), intent.getComponent().getClassName());
        // onHandleIntent is called directly after create, so the save finishes on the test thread
        // before stored() reads.
        Robolectric.buildService(ContactSaveService.class, intent).create().get()
                .onHandleIntent(intent);
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void groupsTabListsTheGroupsWithTheirMemberCountsAndOpensOne() {
        long bo = insert(mResolver, "Bo", null);
        long cy = insert(mResolver, "Cy", null);
        long work = group("Work", bo, cy);
        group("Choir", cy);
        long gone = group("Old", bo);
        // Deleting through the resolver flags the group as deleted, and a deleted group must not
        // be listed.
        mResolver.delete(ContentUris.withAppendedId(Groups.CONTENT_URI, gone), null, null);

        GroupActivity groups = groupsTab();
        ListView list = (ListView) groups.findViewById(R.id.group_list);
        // Groups are listed by title, Choir before Work, each followed by its member count text.
        // The deleted group Old is absent.
        assertEquals(Arrays.asList("Choir", "1 member", "Work", "2 members"), rows(list));

        // Child 1 is Work's row, so the detail intent carries Work's group URI.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent detail = nextStarted();
        assertEquals(GroupDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(ContentUris.withAppendedId(Groups.CONTENT_URI, work), detail.getData());
    }

    @Test
    public void groupDetailShowsTheTitleAndMembersAndDeletesTheGroup() {
        long bo = insert(mResolver, "Bo", null);
        long cy = insert(mResolver, "Cy", null);
        // Members are added as Cy then Bo, but they show in name order.
        long work = group("Work", cy, bo);
        GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class,
                new Intent().setData(ContentUris.withAppendedId(Groups.CONTENT_URI, work)))
                .setup().get();
        idle();
        assertEquals("Work", ((TextView) detail.findViewById(R.id.group_title)).getText());
        assertEquals("2 members",
                ((TextView) detail.findViewById(R.id.group_list_header)).getText().toString());
        assertEquals(Arrays.asList("Bo", "Cy"),
                rows((ListView) detail.findViewById(R.id.group_member_list)));

        // The delete item asks for confirmation, and only the dialog's positive button goes on.
        assertTrue(shadowOf(detail).clickMenuItem(R.id.menu_delete_group));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The detail screen finishes at once, before the save service has run.
        assertTrue(detail.isFinishing());
        runSaveService();
        // stored returns null because the group row is now flagged deleted.
        assertNull(stored(work));
        // The members stay as contacts.
        Cursor contacts = mResolver.query(Contacts.CONTENT_URI, null, null, null, null);
        assertEquals(2, contacts.getCount());
        contacts.close();
    }

    @Test
    public void newGroupIsSavedInThePhoneAccountWithThePickedMembers() {
        long bo = insert(mResolver, "Bo", null);
        long cy = insert(mResolver, "Cy", null);
        GroupActivity groups = groupsTab();
        // Selecting the create item starts the editor, whose intent is then taken from the queue
        // to build it.
        assertTrue(groups.onOptionsItemSelected(new RoboMenuItem(R.id.menu_create_group)));
        GroupCreateOrEditActivity editor = Robolectric.buildActivity(
                GroupCreateOrEditActivity.class, nextStarted()).setup().get();
        idle();
        // The SIM takes no groups, so the phone's own account is the only one and is not asked.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.groupedit).getVisibility());
        ((EditText) editor.findViewById(R.id.group_label)).setText(" Team ");

        editor.findViewById(R.id.add_members).performClick();
        Intent pick = nextStarted();
        assertEquals("vnd.android.cursor.item/group_membership", pick.getType());
        // The member picker is asked for group membership and told the local account type, the one
        // account the group will be saved in.
        assertEquals(Platform.LOCAL_ACCOUNT_TYPE, pick.getStringExtra("group_account_type"));
        ArrayList<Uri> picked = new ArrayList<Uri>(Arrays.asList(
                ContentUris.withAppendedId(Contacts.CONTENT_URI, contactOf(mResolver, bo)),
                ContentUris.withAppendedId(Contacts.CONTENT_URI, contactOf(mResolver, cy))));
        // The picked contacts come back, with request code 1, as contact URIs under the URIS
        // extra. The editor lists them by name.
        editor.onActivityResult(1, android.app.Activity.RESULT_OK, new Intent().putExtra(
                "com.sonyericsson.android.socialphonebook.intent.extra.URIS", picked));
        idle();
        assertEquals(Arrays.asList("Bo", "Cy"),
                rows((ListView) editor.findViewById(R.id.group_member_list)));

        editor.findViewById(R.id.btn_done).performClick();
        assertTrue(editor.isFinishing());
        runSaveService();
        // Exactly one group exists in the local account, and its title is saved trimmed: " Team "
        // becomes Team.
        Cursor c = mResolver.query(Groups.CONTENT_URI, new String[] {Groups._ID},
                Groups.ACCOUNT_TYPE + "=? AND " + Groups.ACCOUNT_NAME + "=?",
                new String[] {Platform.LOCAL_ACCOUNT_TYPE, Platform.LOCAL_ACCOUNT_NAME}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(Arrays.asList("Team", "Bo", "Cy"), stored(c.getLong(0)));
        c.close();
    }

    @Test
    public void editedGroupIsRenamedAndKeepsOnlyTheMembersLeftInTheEditor() {
        long bo = insert(mResolver, "Bo", null);
        long cy = insert(mResolver, "Cy", null);
        long work = group("Work", bo, cy);
        GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class,
                new Intent().setData(ContentUris.withAppendedId(Groups.CONTENT_URI, work)))
                .setup().get();
        idle();
        assertTrue(shadowOf(detail).clickMenuItem(R.id.menu_edit_group));
        GroupCreateOrEditActivity editor = Robolectric.buildActivity(
                GroupCreateOrEditActivity.class, nextStarted()).setup().get();
        idle();
        EditText label = (EditText) editor.findViewById(R.id.group_label);
        assertEquals("Work", label.getText().toString());
        ListView members = (ListView) editor.findViewById(R.id.group_member_list);
        assertEquals(Arrays.asList("Bo", "Cy"), rows(members));

        // Bo's remove button, then a new name.
        members.getAdapter().getView(0, null, members).findViewById(R.id.delete_member)
                .performClick();
        // The removed row at position 0 was Bo, the first in name order, so only Cy is saved with
        // the new name.
        label.setText("Office");
        editor.findViewById(R.id.btn_done).performClick();
        runSaveService();
        assertEquals(Arrays.asList("Office", "Cy"), stored(work));
    }

    @Test
    public void blankNameIsRefusedAndNothingIsSaved() {
        GroupCreateOrEditActivity editor = Robolectric.buildActivity(
                GroupCreateOrEditActivity.class, new Intent()).setup().get();
        idle();
        ((EditText) editor.findViewById(R.id.group_label)).setText("   ");
        // A title of spaces only counts as blank. The editor stays open, and no save service is
        // started.
        editor.findViewById(R.id.btn_done).performClick();
        assertFalse(editor.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /**
     * An editor intent that names the group by a group_uri extra instead of intent data.
     */
    private static Intent editIntent(long groupId) {
        return new Intent().putExtra("group_uri",
                ContentUris.withAppendedId(Groups.CONTENT_URI, groupId));
    }

    @Test
    public void readOnlyGroupCannotBeDeletedOrRenamedButItsMembersChange() {
        long bo = insert(mResolver, "Bo", null);
        long cy = insert(mResolver, "Cy", null);
        long family = group("Family", true, bo, cy);
        GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class,
                new Intent().setData(ContentUris.withAppendedId(Groups.CONTENT_URI, family)))
                .setup().get();
        idle();
        // For a read-only group the delete item is in the menu but hidden.
        assertFalse(shadowOf(detail).getOptionsMenu().findItem(R.id.menu_delete_group)
                .isVisible());

        GroupCreateOrEditActivity editor = Robolectric.buildActivity(
                GroupCreateOrEditActivity.class, editIntent(family)).setup().get();
        idle();
        ListView members = (ListView) editor.findViewById(R.id.group_member_list);
        // Position 1 is Cy, so Bo is the member left.
        members.getAdapter().getView(1, null, members).findViewById(R.id.delete_member)
                .performClick();
        ((EditText) editor.findViewById(R.id.group_label)).setText("Kin");
        editor.findViewById(R.id.btn_done).performClick();
        runSaveService();
        // The title stays Family although Kin was typed, while the member removal is saved.
        assertEquals(Arrays.asList("Family", "Bo"), stored(family));
    }

    @Test
    public void editorKeepsItsChangesWhenItIsRecreated() {
        long bo = insert(mResolver, "Bo", null);
        long cy = insert(mResolver, "Cy", null);
        long work = group("Work", bo, cy);
        ActivityController<GroupCreateOrEditActivity> first = Robolectric.buildActivity(
                GroupCreateOrEditActivity.class, editIntent(work)).setup();
        idle();
        ListView members = (ListView) first.get().findViewById(R.id.group_member_list);
        members.getAdapter().getView(0, null, members).findViewById(R.id.delete_member)
                .performClick();

        // The state goes through a parcel, as when the system recreates the activity.
        Bundle saved = new Bundle();
        // State is saved between pause and stop, and the first editor is destroyed before the
        // second is built.
        first.pause().saveInstanceState(saved).stop().destroy();
        Parcel parcel = Parcel.obtain();
        // A round trip through a parcel keeps only what the bundle can write, so it checks that
        // the editor's changes are parcelable.
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The editor's class loader is needed to rebuild any of its own types stored in the
        // bundle.
        Bundle restored = parcel.readBundle(GroupCreateOrEditActivity.class.getClassLoader());
        parcel.recycle();
        GroupCreateOrEditActivity editor = Robolectric.buildActivity(
                GroupCreateOrEditActivity.class, editIntent(work)).setup(restored).get();
        idle();
        assertEquals(Arrays.asList("Cy"),
                rows((ListView) editor.findViewById(R.id.group_member_list)));
        editor.findViewById(R.id.btn_done).performClick();
        runSaveService();
        assertEquals(Arrays.asList("Work", "Cy"), stored(work));
    }

    @Test
    public void pickerModeOpensThePickerOnceForTheTappedGroup() {
        long bo = insert(mResolver, "Bo", null);
        long cy = insert(mResolver, "Cy", null);
        group("Work", bo, cy);
        group("Choir", cy);
        // In MODE_CONVERSION a tap on a group opens the contact picker with that group's members.
        GroupActivity groups = Robolectric.buildActivity(GroupActivity.class, new Intent()
                .putExtra("com.sonyericsson.android.socialphonebook.intent.extra.MODE",
                        GroupActivity.MODE_CONVERSION)).setup().get();
        idle();
        ListView list = (ListView) groups.findViewById(R.id.group_list);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        idle();
        Intent pick = nextStarted();
        assertEquals(ContactPickActivity.class.getName(), pick.getComponent().getClassName());
        // Child 1 is Work, so the picker gets its two member ids.
        assertEquals(2, pick.getLongArrayExtra("group_member_ids").length);

        // A later change in the contacts does not open the picker again.
        insert(mResolver, "Di", null);
        // Inserting a contact changes the provider; nextStarted returning null shows no second
        // picker was started.
        idle();
        assertNull(nextStarted());
    }

    @Test
    public void editorOpensAGroupWithoutATitle() {
        long bo = insert(mResolver, "Bo", null);
        // A null title is inserted as given.
        long untitled = group(null, bo);
        GroupCreateOrEditActivity editor = Robolectric.buildActivity(
                GroupCreateOrEditActivity.class, editIntent(untitled)).setup().get();
        idle();
        // The missing title shows as an empty label, and the member list still loads.
        assertEquals("", ((EditText) editor.findViewById(R.id.group_label)).getText().toString());
        assertEquals(Arrays.asList("Bo"),
                rows((ListView) editor.findViewById(R.id.group_member_list)));
    }
}
