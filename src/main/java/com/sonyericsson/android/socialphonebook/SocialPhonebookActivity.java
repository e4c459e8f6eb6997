/*
 * onCreate adds the three tabs and then runs resolveIntent on the starting intent; onNewIntent
 * runs it again for each later intent. resolveIntent keeps the dial Uri or the filter text in a
 * field and switches tabs. The children pull those fields through getAndClearDialUri and
 * getAndClearFilterText, so each value reaches only the first reader. onNewIntent also stores the
 * intent with EXTRA_FROM_NEW_INTENT so the children can tell a fresh intent from the original one.
 */
package com.sonyericsson.android.socialphonebook;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.sonyericsson.android.socialphonebook.legacy.ContactsConstant;
import com.sonyericsson.android.socialphonebook.util.Constants;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

/**
 * The phonebook's launcher: a tab host with the Contacts, Dialer and Favorites tabs
 * (Constants.TAB_IND_*). It takes the dial and filter intents, brings the matching tab to the
 * front and hands the dial Uri and the filter text to the tab's child, each once. The dialer's
 * call button (R.id.call_button) is in its layout.
 */
public class SocialPhonebookActivity extends TabActivity implements TabHost.TabContentFactory {

    private static final String TAG = "SocialPhonebookActivity";

    /**
     * Set on the intent by onNewIntent; the children read it from here and reset it.
     */
    private static final String EXTRA_FROM_NEW_INTENT = "from-new-intent";

    private String mFilterText;

    private Uri mDialUri;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_phonebook_tab_view);
        setTabWidgetSize();

        // In the order of Constants.TAB_IND_*. A tab whose activity is not given shows nothing.
        addNewTab(R.string.contactsIconLabel, R.drawable.spb_button_home_contacts,
                ContactsListActivity.class);
        addNewTab(R.string.dialerIconLabel, R.drawable.spb_button_home_dialer,
                SmartSearchActivity.class);
        addNewTab(R.string.contactsFavoritesLabel, R.drawable.spb_button_home_favorites,
                GroupActivity.class);

        // Runs after the tabs exist, because setCurrentTab needs them.
        resolveIntent(getIntent());
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        resolveIntent(intent);
        // Children clear their search box once for a new intent, unless it hands a filter text.
        intent.putExtra(EXTRA_FROM_NEW_INTENT, mFilterText == null);
        // Stored so that getIntent, as the children see it, returns this intent and its extra.
        setIntent(intent);
    }

    /**
     * Returns the filter text handed to the Contacts tab and clears it.
     *
     * @return The filter text, or null when there is none or it was taken already.
     */
    public String getAndClearFilterText() {
        final String filterText = mFilterText;
        mFilterText = null;
        return filterText;
    }

    /**
     * Returns the Uri the Dialer tab was asked to dial and clears it.
     *
     * @return The dial Uri, or null when there is none or it was taken already.
     */
    public Uri getAndClearDialUri() {
        final Uri dialUri = mDialUri;
        mDialUri = null;
        return dialUri;
    }

    /**
     * Keeps what the intent hands the children and brings the tab that takes it to the front.
     */
    private void resolveIntent(final Intent intent) {
        final String action = intent.getAction();
        final Uri data = intent.getData();
        SpbLog.i(TAG, "resolveIntent(): " + intent);
        // ACTION_DIAL matches with any data, even null; VIEW matches only a tel Uri. Example: VIEW
        // tel:123 stores tel:123 and shows the Dialer tab. Any other intent changes neither field
        // nor the current tab.
        if (Intent.ACTION_DIAL.equals(action)
                || (Intent.ACTION_VIEW.equals(action) && data != null
                        && "tel".equals(data.getScheme()))) {
            mDialUri = data;
            getTabHost().setCurrentTab(Constants.TAB_IND_DIALER);
        } else if (ContactsConstant.UI.FILTER_CONTACTS_ACTION.equals(action)) {
            // Null when the intent has no filter-text extra.
            mFilterText = intent.getStringExtra(ContactsConstant.UI.FILTER_TEXT_EXTRA_KEY);
            getTabHost().setCurrentTab(Constants.TAB_IND_CONTACTS);
        }
    }

    private void addNewTab(final int labelId, final int iconId,
            final Class<? extends Activity> childClass) {
        final TabHost tabHost = getTabHost();
        final Resources res = getResources();
        final String label = res.getString(labelId);
        // The label also serves as the tab's tag.
        final TabHost.TabSpec spec = tabHost.newTabSpec(label)
                .setIndicator(label, res.getDrawable(iconId));
        if (childClass != null) {
            spec.setContent(new Intent(this, childClass));
        } else {
            // With no activity class, this factory supplies the tab's content, which is
            // createTabContent's empty view.
            spec.setContent(this);
        }
        tabHost.addTab(spec);
    }

    /**
     * The content of a tab whose activity is not given: an empty view.
     */
    public View createTabContent(final String tag) {
        return new View(this);
    }

    /**
     * Sizes the tab bar from the screen width: its height in portrait, its width in landscape.
     */
    private void setTabWidgetSize() {
        final Resources res = getResources();
        final int screenWidth = res.getDisplayMetrics().widthPixels;
        final ViewGroup.LayoutParams params = getTabWidget().getLayoutParams();
        // getFraction multiplies the fraction by the screen width, which is passed as both bases.
        // Example: 12% of a 480 px width is 57.6, which the cast truncates to 57.
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.width = (int) res.getFraction(R.fraction.tab_width_screen_width_percentage,
                    screenWidth, screenWidth);
        } else {
            params.height = (int) res.getFraction(R.fraction.tab_height_screen_width_percentage,
                    screenWidth, screenWidth);
        }
    }
}
