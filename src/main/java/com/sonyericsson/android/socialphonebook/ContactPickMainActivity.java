/*
 * Tab activity for picking contacts. It always adds two ContactPickActivity tabs, for all contacts
 * and favorites, each launched with a copy of the incoming intent and an is_favorite flag. A
 * groups tab with a mode extra is added only for email-pick or conversation-target actions. A
 * touch that lands on the tab strip while the current tab's sliding drawer is open closes the
 * drawer and is not passed on. On destroy, the recipient store shared with the pick tabs is
 * released for this activity.
 */
package com.sonyericsson.android.socialphonebook;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.SlidingDrawer;
import android.widget.TabHost;
import android.widget.TabWidget;

/**
 * This is an activity for Contacts Pick.
 *
 */
public class ContactPickMainActivity extends TabActivity {

    private static final String TAG = "ContactPickMainActivity";

    /**
     * -1 means the bound is unused in the current orientation; touch coordinates are never below
     * -1, so that axis never matches.
     */
    private int mTabWidgetBottom = -1;

    private int mTabWidgetRight = -1;

    /**
     * Constructor.
     *
     */
    public ContactPickMainActivity() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.contact_pick_tab_view);

        this.addNewTab(R.string.contactsIconLabel, R.drawable.spb_button_home_contacts, false);
        this.addNewTab(R.string.contactsFavoritesLabel, R.drawable.spb_button_home_favorites, true);

        this.setupGroupsTab();

    }

    @Override
    protected void onDestroy() {
        // Drops the recipient store tied to this activity before the normal teardown.
        ContactPickActivity.RecipientStoreFactory.getInstance().removeRecipientItemStore(this);
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Recomputed on every touch-down so the bounds follow orientation changes.
            this.calculateTabWidgetBottom();
            // Example: in portrait, with a visible frame top of 50 and a tab widget height of 80,
            // the bound is 130; a touch at y=100 closes an open drawer.
            if (ev.getY() < this.mTabWidgetBottom || ev.getX() < this.mTabWidgetRight) {
                final SlidingDrawer drawer = (SlidingDrawer)this.getTabHost().getCurrentView()
                        .findViewById(R.id.slidingdrawer);
                if (drawer != null) {
                    if (drawer.isOpened()) {
                        drawer.animateClose();
                        // The touch is consumed, so it neither reaches the tab strip nor switches
                        // tabs.
                        return true;
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void calculateTabWidgetBottom() {
        final TabWidget tabWidget = this.getTabHost().getTabWidget();
        final Rect r = new Rect();
        // The window's visible frame gives the offset (top or left) that is added to the widget's
        // size.
        tabWidget.getWindowVisibleDisplayFrame(r);
        if (this.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            // Portrait compares only the vertical position against the strip's bottom edge;
            // landscape compares only the horizontal position against its right edge.
            this.mTabWidgetBottom = r.top + tabWidget.getHeight();
            this.mTabWidgetRight = -1;
        } else {
            this.mTabWidgetBottom = -1;
            this.mTabWidgetRight = r.left + tabWidget.getWidth();
        }
    }

    private void addNewTab(final int aIndicatorResourceId, final int aIconResourceId, final boolean isFavorite) {
        final TabHost tabHost = this.getTabHost();
        final String title = this.getResources().getString(aIndicatorResourceId);

        final Intent intent = this.getIntent();
        // cloneFilter copies action, data, type and categories but not extras, so the extras are
        // copied separately.
        final Intent newIntent = intent.cloneFilter();
        newIntent.putExtras(intent);

        newIntent.putExtra("is_favorite", isFavorite);
        newIntent.setClass(this, ContactPickActivity.class);

        tabHost.addTab(tabHost.newTabSpec(title)
                .setIndicator(title, this.getResources().getDrawable(aIconResourceId))
                .setContent(newIntent));
    }

    private void setupGroupsTab() {
        final Intent intent = this.getIntent();
        if (intent != null) {
            final String action = intent.getAction();
            int mode = -1;

            /* Check for PICK with mail mime type */
            if (((Intent.ACTION_PICK.equals(action))
                    || ("com.sonyericsson.android.socialphonebook.action.PICK".equals(action))
                    || ("com.sonyericsson.android.socialphonebook.PICK".equals(action)))
                    && "vnd.android.cursor.dir/email_v2".equals(intent.resolveType(this))) {
                // Mode 2 marks an email pick and mode 1 a conversation-target pick; GroupActivity
                // receives the value in the MODE extra.
                mode = 2;
            } else if ("com.sonyericsson.android.socialphonebook.action.PICK_CONVERSATIONS_TARGET".equals(action)
                    || "com.sonyericsson.contacts.PICK_CONVERSATIONS_TARGET".equals(action)) {
                mode = 1;
            } else {
                /* We are not interested in other intents */
                return;
            }

            // Always true here, since every other action has already returned.
            if (mode > 0) {

                final TabHost tabHost = this.getTabHost();

                final String title = this.getResources().getString(R.string.spb_strings_groups);

                final Intent newIntent = new Intent(this, GroupActivity.class);
                newIntent.putExtras(intent);
                newIntent.putExtra("com.sonyericsson.android.socialphonebook.intent.extra.MODE", mode);

                tabHost.addTab(tabHost.newTabSpec(title)
                        .setIndicator(title,
                                this.getResources().getDrawable(
                                        R.drawable.spb_button_home_background_group_normal_icn))
                        .setContent(newIntent));
            }
        }
    }

}
