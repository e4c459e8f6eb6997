/*
 * Hosts a group detail fragment that loads the group named by the launching intent's data URI. An
 * intent whose action is saveCompleted is treated as a save result. In onCreate the activity just
 * finishes, while in onNewIntent the URI is passed on to the existing fragment.
 */
package com.sonyericsson.android.socialphonebook.group;

import android.content.Intent;
import android.os.Bundle;

import com.sonyericsson.android.socialphonebook.ContactsActivity;
import com.sonyericsson.android.socialphonebook.R;

/**
 * Group detail activity.
 */
public class GroupDetailActivity extends ContactsActivity {

    public static final String ACTION_SAVE_COMPLETED = "saveCompleted";

    private GroupDetailFragment mFragment;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String action = getIntent().getAction();
        if (ACTION_SAVE_COMPLETED.equals(action)) {
            // No fragment is set up on this path, so mFragment stays null and onNewIntent ignores
            // any later intents.
            finish();
        } else {
            setContentView(R.layout.group_detail_activity);
            mFragment = (GroupDetailFragment) getFragmentManager().findFragmentById(
                    R.id.group_detail_fragment);
            mFragment.loadGroup(getIntent().getData());
            mFragment.closeActivityAfterDelete(true);
            mFragment.setRetainInstance(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mFragment != null) {
            String action = intent.getAction();
            if (ACTION_SAVE_COMPLETED.equals(action)) {
                mFragment.onSaveCompleted(true, intent.getData());
            }
        }
    }
}
