/*
 * Shows a multiple-choice dialog of groups passed in through the fragment arguments, with a footer
 * row for creating a new group. show packs the title id, the group list and a parcelable listener
 * into the arguments, and onCreateDialog unpacks them, fills the list and mirrors each row's check
 * state in mChecked. Clicking a row only updates mChecked. The Done button or the create-group
 * footer copies mChecked into the group items and reports them to the listener, while Cancel
 * leaves the items untouched. Creating a group first reports the current selection, then asks the
 * listener to create one, then dismisses.
 */
package com.sonyericsson.android.socialphonebook.group;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.ui.widget.GroupMembershipView;

import java.util.ArrayList;

/**
 * Group selection dialog fragment.
 */
public class GroupSelectionDialogFragment extends DialogFragment {
    private final static String ARG_TITLE_ID = "title_id";

    private final static String ARG_GROUP_LIST = "group_list";

    private final static String ARG_LISTENER = "listener";

    /**
     * Kept so createGroup can dismiss the dialog that onCreateDialog built.
     */
    private Dialog dialog;

    private ListView mList;

    private TextView mCreateGroup;

    private ArrayAdapter<GroupMembershipView.GroupSelectionItem> mAdapter;

    private ArrayList<GroupMembershipView.GroupSelectionItem> mGroups;

    private GroupMembershipView.GroupSelectDialogListener mListener;

    /**
     * Pending check state per group, indexed like mAdapter and mGroups; it reaches the group items
     * only when the selection is confirmed.
     */
    private boolean[] mChecked;

    /**
     * Listener for create or select group in this dialog fragment.
     */
    public interface selectGroupListener {
        /**
         * Called when selection is finished.
         * 
         * @param selectedGroups list of selected groups
         */
        void onSelectGroups(ArrayList<GroupMembershipView.GroupSelectionItem> selectedGroups);

        /**
         * Called when the new group button is clicked.
         */
        void onCreateGroup();
    }

    /**
     * Shows the group selection dialog fragment.
     * 
     * @param fm the global fragment manager
     * @param titleId title resource id to show
     * @param groups list of groups for selection
     * @param listener
     *            {@link GroupMembershipView.GroupSelectDialogListener} to get
     *            callbacks on group selection or creation
     */
    public static void show(FragmentManager fm,
            int titleId, ArrayList<GroupMembershipView.GroupSelectionItem> groups,
            GroupMembershipView.GroupSelectDialogListener listener) {
        GroupSelectionDialogFragment dialogFragment = new GroupSelectionDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_ID, titleId);
        args.putParcelableArrayList(ARG_GROUP_LIST, groups);
        // The listener travels as a Parcelable inside the arguments and is read back from there in
        // onCreateDialog.
        args.putParcelable(ARG_LISTENER, listener);
        dialogFragment.setArguments(args);
        dialogFragment.show(fm, "Select group");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.select_group_dialog, null);
        View footer = LayoutInflater.from(getActivity()).
                inflate(R.layout.create_group_footer, null);
        mList = (ListView) view.findViewById(R.id.group_list);
        mCreateGroup = (TextView) footer.findViewById(R.id.create_group);

        Bundle args = getArguments();

        mCreateGroup.setText("+"
                + getActivity().getResources().getString(R.string.spb_strings_create_group_label));

        mGroups = args.getParcelableArrayList(ARG_GROUP_LIST);
        mListener = args.getParcelable(ARG_LISTENER);

        mAdapter = new ArrayAdapter<GroupMembershipView.GroupSelectionItem>(getActivity(),
                R.layout.group_membership_list_item);
        for (GroupMembershipView.GroupSelectionItem item : mGroups) {
            mAdapter.add(item);
        }

        // Added before setAdapter, as some platform versions require for footer views; the footer
        // takes the position after the last group, so positions 0 to count-1 match mGroups.
        mList.addFooterView(mCreateGroup);
        mList.setAdapter(mAdapter);
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        int count = mAdapter.getCount();
        // mChecked is built only when it is null; because the instance is retained, a rebuilt
        // dialog keeps the pending selection instead of going back to the items' stored state.
        if (mChecked == null) {
            mChecked = new boolean[count];
            for (int i = 0; i < count; i++) {
                mChecked[i] = mAdapter.getItem(i).isChecked();
            }
        }
        // Restores the visible check marks from mChecked; for example, with three groups and
        // mChecked {true, false, true}, rows 0 and 2 show as checked.
        for (int i = 0; i < count; i++) {
            mList.setItemChecked(i, mChecked[i]);
        }
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView list = (ListView) parent;
                int count = mAdapter.getCount();

                // The footer row is recognised by its view id, and every other row is a group row
                // whose position indexes mChecked.
                switch (view.getId()) {
                    case R.id.create_group:
                        createGroup();
                        break;
                    default:
                        // The list has already toggled the check state of this row by now, so the
                        // pending state copies that new state.
                        mChecked[position] = list.isItemChecked(position);
                        break;
                }
            }
        });
        // The footer view also gets its own click listener, so a direct click on it reaches
        // createGroup as well.
        mCreateGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGroup();
            }
        });

        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.spb_strings_assign_group)
                .setView(view)
                .setPositiveButton(R.string.menu_done,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onGroupSelectionDone();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog = dlg;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mChecked, mGroups and mListener across configuration
        // changes.
        setRetainInstance(true);
    }

    private void onGroupSelectionDone() {
        // check if some of groups were selected or deselected and update the
        // model
        int count = mAdapter.getCount();
        // Writes the pending state into the same group objects that are then passed to the
        // listener.
        for (int i = 0; i < count; i++) {
            mGroups.get(i).setChecked(mChecked[i]);
        }
        mListener.onSelectGroups(mGroups);
    }

    private void createGroup() {
        // The current selection is reported before the create request, so choices made in this
        // dialog survive its dismissal.
        onGroupSelectionDone();
        mListener.onCreateGroup();
        dialog.dismiss();
    }
}
