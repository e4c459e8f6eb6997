/*
 * Builds an account chooser dialog from the accounts held by an AccountSelectedListener, which
 * serves as both the item click listener and the cancel listener. Each item's label comes from
 * AccountTypeManager, falling back to the raw account type string. An item's index equals its
 * position in mAccountList, so a subclass maps a click back with mAccountList.get(which).
 */
package com.sonyericsson.android.socialphonebook.util;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.model.AccountType;
import com.sonyericsson.android.socialphonebook.model.AccountTypeManager;

import java.util.List;

/**
 * Lets the user choose one of several accounts, e.g. the one a received contact is saved to.
 */
public final class AccountSelectionUtil {

    private AccountSelectionUtil() {
    }

    /**
     * Told which account the user chose; subclasses act on the choice in onClick and on a
     * cancelled dialog in onCancel.
     */
    public abstract static class AccountSelectedListener
            implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

        /** The accounts offered, in the order of the dialog's items. */
        protected final List<Account> mAccountList;
        /** The title of the dialog, 0 for the default one. */
        protected final int mResId;

        /**
         * @param aContext a context
         * @param aAccountList the accounts to offer
         * @param aResId the string resource of the dialog's title, 0 for the default one
         */
        public AccountSelectedListener(Context aContext, List<Account> aAccountList,
                int aResId) {
            // The context is not kept. The list is held as given, so items already built into a
            // dialog do not follow later changes to it.
            mAccountList = aAccountList;
            mResId = aResId;
        }
    }

    /**
     * Makes a dialog that lists the listener's accounts, each as its name and the label of its
     * type. Choosing one calls the listener's onClick with its index; cancelling, its onCancel.
     * @param aContext a context
     * @param aResId the title, 0 for the listener's (or the default) title
     * @param aListener the accounts and what to do with the choice
     * @return the dialog, not yet shown
     */
    public static Dialog getSelectAccountDialog(Context aContext, int aResId,
            AccountSelectedListener aListener) {
        // The title is chosen from the argument, then the listener's id, then the new-contact
        // default, with 0 meaning unset at each step. Example: aResId 0 and mResId 0 give
        // R.string.dialog_new_contact_account.
        int titleId = aResId != 0 ? aResId : aListener.mResId;
        if (titleId == 0) {
            titleId = R.string.dialog_new_contact_account;
        }
        AccountTypeManager types = AccountTypeManager.getInstance(aContext);
        CharSequence[] items = new CharSequence[aListener.mAccountList.size()];
        for (int i = 0; i < items.length; i++) {
            Account account = aListener.mAccountList.get(i);
            // With no registered type the raw type string is the label, so every account still
            // gets an item.
            AccountType type = types.getAccountType(account.type, null);
            CharSequence label = type != null ? type.getDisplayLabel(aContext) : account.type;
            // Example: name "user" with the type label "Phone" gives "user (Phone)".
            items[i] = account.name + " (" + label + ")";
        }
        // An item list dismisses the dialog on click, and onClick then gets the item's index into
        // mAccountList.
        return new AlertDialog.Builder(aContext)
                .setTitle(titleId)
                .setItems(items, aListener)
                .setOnCancelListener(aListener)
                .create();
    }
}
