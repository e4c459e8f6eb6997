package com.sonyericsson.android.socialphonebook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Toast;

import com.sonyericsson.android.socialphonebook.model.ContactsStatusMgr;
import com.sonyericsson.android.socialphonebook.model.ContactsStatusMgr.ServiceInfo;
import com.sonyericsson.android.socialphonebook.util.ImageUtil;
import com.sonyericsson.android.socialphonebook.util.IntentFactory;
import com.sonyericsson.android.socialphonebook.util.SharedPrefsUtil;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.util.Collection;

/**
 * Shows list of preferences, handles saving/restoring state and interacts with calling activity
 */
public class SpbPreferenceActivity extends PreferenceActivity {
    /**
     * Key of display sns names preference. The value is the package of the selected status service.
     */
    public static final String DISPLAY_SNS_NAMES_KEY =
            "display_sns_names";

    /**
     * Preference value meaning that status updates from all services are displayed.
     */
    public static final String SELECT_ALL
            = "com.sonyericsson.android.socialphonebook.SpbPreferenceActivity.SELECT_ALL";

    private static final String TAG = "SpbPreferenceActivity";

    @Override
    protected final void onCreate(final Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        // The whole screen is built in code each time the activity is created, not inflated from
        // XML.
        setPreferenceScreen(createPreferenceHierarchy());
    }

    /**
     * Restore the value of {@link SpbPreferenceActivity#DISPLAY_SNS_NAMES_KEY} to
     * the {@link ContactsStatusMgr}
     * @param aContext application context
     */
    public static void restoreSnsPreference(Context aContext) {
        // Same as the two-argument form with aNotify set to true. That flag only reaches the log.
        restoreSnsPreference(aContext, true);
    }

    /**
     * Restore the value of {@link SpbPreferenceActivity#DISPLAY_SNS_NAMES_KEY} to
     * the {@link ContactsStatusMgr}
     * @param aContext application context
     * @param aNotify only logged
     */
    public static void restoreSnsPreference(Context aContext, boolean aNotify) {
        SpbLog.i(TAG, "restoreSnsPreference aNotify" + aNotify);

        // When the key has never been written, the default SELECT_ALL is used.
        SharedPreferences privateSp = SharedPrefsUtil.getSPBSharedPreferences(aContext);

        // Get selected sns in SPB
        String displaySns = privateSp.getString(DISPLAY_SNS_NAMES_KEY, SELECT_ALL);
        boolean found = false;

        // An empty value is the "Off" entry written by prepareDisplayStatusEntries. Any other
        // value must match an available service to be kept.
        if ((displaySns != null) && (displaySns.length() > 0)) {
            if (!found) {
                // A stored SELECT_ALL matches no service package unless a service reports that
                // exact string. It therefore also reaches the fallback below, which re-applies and
                // re-stores the same SELECT_ALL.
                Collection<ServiceInfo> services =
                        ContactsStatusMgr.getAvailableStatusServices();
                for (ServiceInfo service : services) {
                    if (displaySns.equals(service.getPackage())) {
                        ContactsStatusMgr.setDisplayServicePackage(service.getPackage());
                        found = true;
                        break;
                    }
                }
            }
        } else {
            // Status updates are turned off
            ContactsStatusMgr.setDisplayServicePackage(null);
            found = true;
        }

        // The stored package is not among the available services, so both ContactsStatusMgr and
        // the stored value are reset to SELECT_ALL.
        if (!found) {
            // If the previous Account was deleted, revert the Spb display
            // account setting to SELECT_ALL
            ContactsStatusMgr.setDisplayServicePackage(SELECT_ALL);
            SharedPreferences publicSp = SharedPrefsUtil.getSPBSharedPreferences(aContext);
            SharedPreferences.Editor editor = publicSp.edit();
            editor.putString(DISPLAY_SNS_NAMES_KEY, SELECT_ALL);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
            SharedPreferences.Editor privateSpEditor = privateSp.edit();
            privateSpEditor.putString(DISPLAY_SNS_NAMES_KEY, SELECT_ALL);
            privateSpEditor.apply();
        }

        SpbLog.method(TAG);
    }

    /**
     * Create preference hierarchy from application config
     * @return preference screen
     */
    private PreferenceScreen createPreferenceHierarchy() {

        // Get the root of hierarchy
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        // Some of the values are here just for display purposes, and creation of the view is
        // implemented in code here.
        PreferenceScreen intentPref = getPreferenceManager().createPreferenceScreen(this);
        // The first entry only launches the accounts and sync settings screen. It stores no value
        // of its own.
        Intent intent = IntentFactory.getAccountsAndSyncSettingsIntent();
        intentPref.setTitle(R.string.spb_strings_settings_accounts_and_sync_main_txt);
        intentPref.setIntent(intent);
        root.addPreference(intentPref);

        // Update status services
        // Get SNS, which status provider can be selected in the Preferences.
        restoreSnsPreference(this);
        Collection<ServiceInfo> services = ContactsStatusMgr.getAvailableStatusServices();

        // Create need date to displays status update availability
        ImageListPreference listPref = new ImageListPreference(this);

        // If no status updatable accounts, disable the status updater
        if (services.size() > 0) {
            // Entries are only set when there is at least one service. Otherwise the list stays
            // disabled, so its dialog never opens without entries.
            prepareDisplayStatusEntries(services, listPref);
        } else {
            listPref.setEnabled(false);
        }

        // Initialize the "display status from" preference filed
        listPref.setDialogTitle(R.string.spb_strings_display_status_update_title_txt);
        // This is the same key that storePreferenceForPublic and restoreSnsPreference use.
        listPref.setKey(DISPLAY_SNS_NAMES_KEY);
        listPref.setTitle(R.string.spb_strings_settings_display_status_update_txt);

        listPref.setSummary(R.string.spb_strings_settings_status_update_view_filtering_sub_txt);
        // A layout resource of 0 means no widget is shown beside the title.
        listPref.setWidgetLayoutResource(0);
        root.addPreference(listPref);

        // Add intent for SDN contacts only if SDN contacts are allowed to be shown
        if (!Configuration.getInstance(this).getHideSimContacts()) {
            // Create an intent for SDN contacts selection dialog
            Intent sdnIntent = new Intent(getApplicationContext(), SdnContactsListActivity.class);

            PreferenceScreen sdnIntentPref = getPreferenceManager().createPreferenceScreen(this);
            sdnIntentPref.setTitle(R.string.spb_strings_sdn_txt);
            sdnIntentPref.setIntent(sdnIntent);
            root.addPreference(sdnIntentPref);
        }

        // Add intent for speeddialNumber
        if (Configuration.getInstance(this).getEnableSpeedDial(false)) {
            // Create an intent for speeddial number list
            PreferenceScreen speeddialPref = getPreferenceManager().createPreferenceScreen(this);
            Intent speeddialIntent = new Intent(getApplicationContext(),
                    SpeedDialNumberlistActivity.class);

            speeddialPref.setIntent(speeddialIntent);
            speeddialPref.setTitle(R.string.speed_dial_setting_title_txt);
            root.addPreference(speeddialPref);
        }

        return root;
    }

    /**
     * Collect data about display status from
     * @param aServices list of accounts installed
     * @param aListPref list preference object to be updated
     */
    private void prepareDisplayStatusEntries(Collection<ServiceInfo> aServices,
            ImageListPreference aListPref) {
        Resources r = getResources();

        // Create entries, values and icons for "display status from" selection
        final int size = aServices.size() + 2;
        String[] listEnties = new String[size];
        String[] listValues = new String[size];
        Drawable[] listDrawables = new Drawable[size];
        int pos = 0;

        // Add all update services enabled in SPB
        for (ServiceInfo sns : aServices) {
            String displayname = sns.getDisplayName(this);
            String packagename = sns.getPackage();

            // A service without a display name is listed by its package name and gets no icon.
            if (displayname == null) {
                displayname = packagename;
                listDrawables[pos] = null;
            } else {
                listDrawables[pos] = sns.getIcon(this);
            }

            listEnties[pos] = displayname;
            listValues[pos] = packagename;

            pos++;
        }

        // Add "all" option
        listEnties[pos] = r.getString(R.string.spb_strings_gen_all_txt);
        listValues[pos] = SELECT_ALL;
        listDrawables[pos] = null;
        pos++;

        // add "off" option
        listEnties[pos] = r.getString(R.string.spb_strings_gen_off_txt);
        // The empty value means "Off". restoreSnsPreference turns it into a null display package.
        listValues[pos] = "";
        listDrawables[pos] = null;

        // The three arrays are index-aligned. ImageListAdapter looks up the icon by list position.
        aListPref.setEntries(listEnties);
        aListPref.setEntryValues(listValues);
        aListPref.setDrawables(listDrawables);
    }

    /**
     * Store value to {@link SpbPreferenceActivity#DISPLAY_SNS_NAMES_KEY} preference.
     * @param aVal value to be stored
     */
    private void storePreferenceForPublic(String aVal) {
        SharedPreferences.Editor sp = SharedPrefsUtil.getSPBSharedPreferences(this).edit();
        sp.putString(DISPLAY_SNS_NAMES_KEY, aVal);
        sp.apply();
        // ContactsStatusMgr is updated immediately, not only on the next restoreSnsPreference.
        ContactsStatusMgr.setDisplayServicePackage(aVal);
        // aVal must be non-null. Values come from the entry values, which are never null here.
        if (aVal.equals(SELECT_ALL)) {
            final int msgId = R.string.spb_strings_display_status_update_all_confirmation_txt;
            AlertDialog dlg = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.spb_strings_gen_all_txt)
                    .setMessage(getResources().getString(msgId))
                    .setPositiveButton(R.string.spb_strings_gen_ok_txt, null)
                    .create();
            // For "All", the toast waits until the info dialog is dismissed, so it shows after the
            // dialog closes.
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    showChangedToast();
                }
            });
            dlg.show();
        } else {
            // the toast is shown even if user tries to change to status select item that was already selected
            showChangedToast();
        }
    }

    /**
     * Show changed toast notification
     */
    private void showChangedToast() {
        Toast.makeText(this,
                getResources().getString(R.string.spb_strings_display_status_display_status_changed_txt),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * This is an inner class because it scales icons with the activity context and calls
     * storePreferenceForPublic.
     */
    class ImageListPreference extends ListPreference {
        private int mClickedIndex;
        private Drawable[] mDrawables = null;

        public ImageListPreference(Context aContext) {
            super(aContext);
            SpbLog.method(TAG);
        }

        public void setDrawables(Drawable[] aDrawables) {
            SpbLog.method(TAG);
            // Each icon is copied and scaled to 30x30. The length must match the entries, because
            // getView indexes mDrawables by position.
            mDrawables = new Drawable[aDrawables.length];
            for (int i = 0; i < mDrawables.length; i++) {
                // scale the drawables in the real time
                mDrawables[i] = ImageUtil.getScaledDrwable(SpbPreferenceActivity.this, aDrawables[i], 30, 30);

            }
        }

        @Override
        protected void onPrepareDialogBuilder(final AlertDialog.Builder aBuilder) {
            super.onPrepareDialogBuilder(aBuilder);

            // The adapter set here replaces the plain item list from super, keeping its entries
            // and adding icons.
            ImageListAdapter adapter = new ImageListAdapter(getContext(),
                    R.layout.image_list_item_single_choice, R.id.choice_label, getEntries());

            aBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    mClickedIndex = which;

                    // A negative index or missing entries skips storing, but the dialog is still
                    // dismissed.
                    if ((mClickedIndex >= 0) && (getEntries() != null)) {

                        String value = getEntryValues()[mClickedIndex].toString();

                        // A change listener can veto setValue, yet storePreferenceForPublic below
                        // runs either way.
                        if (callChangeListener(value)) {
                            setValue(value);
                        }

                        // Store selection in SPB
                        storePreferenceForPublic(value);
                    }
                    dialog.dismiss();
                }
            });

            // findIndexOfValue gives -1 when the current value is not among the entries.
            mClickedIndex = findIndexOfValue(getValue());
            SpbLog.d(TAG, "init val:" + getValue() + " pos:" + mClickedIndex);

        }

        /**
         * Array adapter that shows the service icon beside each entry item.
         */
        class ImageListAdapter extends ArrayAdapter<CharSequence> {
            public ImageListAdapter(Context aContext, int aResource, int aTextViewResourceId,
                    CharSequence[] aObjects) {

                super(aContext, aResource, aTextViewResourceId, aObjects);
                SpbLog.method(TAG);
            }

            @Override
            public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
                SpbLog.begin(TAG);
                View view = super.getView(aPosition, aConvertView, aParent);

                // This cast requires the root of image_list_item_single_choice to be a
                // CheckedTextView.
                CheckedTextView ctv = (CheckedTextView) view;

                // mDrawables stays null until setDrawables is called. Positions without an icon
                // fall to the else branch.
                if ((mDrawables != null) && (mDrawables[aPosition] != null)) {
                    ctv.setCompoundDrawablesWithIntrinsicBounds(mDrawables[aPosition], null,
                            null, null);
                    ctv.setCompoundDrawablePadding(6);
                } else {
                    // A recycled view may still carry a previous row's icon, so it is cleared
                    // explicitly.
                    ctv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                SpbLog.end(TAG);
                return ctv;
            }
        }
    }
}
