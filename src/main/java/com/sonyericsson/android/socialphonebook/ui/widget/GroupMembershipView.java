/*
 * Carries group choices between a contact and the group selection dialog. Each GroupSelectionItem
 * pairs a fixed group id and title with a checked flag the dialog toggles. Items are Parcelable so
 * that lists of them travel in a Bundle, and the listener is Parcelable for the same reason. The
 * listener gets the whole offered list back, not just the checked groups.
 */
package com.sonyericsson.android.socialphonebook.ui.widget;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The groups a contact belongs to, as the group selection dialog offers and returns them.
 */
public class GroupMembershipView {

    /**
     * A group in the selection dialog, checked when the contact is a member.
     */
    public static class GroupSelectionItem implements Parcelable {

        private final long mGroupId;

        private final String mTitle;

        /**
         * The only mutable field; the id and title are fixed at construction.
         */
        private boolean mChecked;

        /**
         * Constructor.
         *
         * @param groupId The group's id.
         * @param title The group's title as shown.
         * @param checked Whether the contact is a member.
         */
        public GroupSelectionItem(long groupId, String title, boolean checked) {
            mGroupId = groupId;
            mTitle = title;
            mChecked = checked;
        }

        public boolean isChecked() {
            return mChecked;
        }

        public void setChecked(boolean checked) {
            mChecked = checked;
        }

        /**
         * The title is what the dialog's list shows.
         */
        @Override
        public String toString() {
            return mTitle;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order long, string, int must match createFromParcel below; changing one
            // side alone misreads every field after the change.
            dest.writeLong(mGroupId);
            dest.writeString(mTitle);
            // The flag travels as an int, 1 or 0.
            dest.writeInt(mChecked ? 1 : 0);
        }

        public static final Parcelable.Creator<GroupSelectionItem> CREATOR =
                new Parcelable.Creator<GroupSelectionItem>() {
            @Override
            public GroupSelectionItem createFromParcel(Parcel in) {
                // The arguments are read in the order they were written; any nonzero int reads as
                // checked.
                return new GroupSelectionItem(in.readLong(), in.readString(), in.readInt() != 0);
            }

            @Override
            public GroupSelectionItem[] newArray(int size) {
                return new GroupSelectionItem[size];
            }
        };
    }

    /**
     * Hears the selection dialog's result; kept in the dialog's arguments, so it is Parcelable.
     */
    public interface GroupSelectDialogListener extends Parcelable {
        /**
         * Called when selection is finished.
         *
         * @param selectedGroups The offered groups, each checked as the user left it.
         */
        void onSelectGroups(ArrayList<GroupSelectionItem> selectedGroups);

        /**
         * Called when the user asks for a new group.
         */
        void onCreateGroup();
    }
}
