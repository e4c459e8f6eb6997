/*
 * Looks up layout-declared fragments by id and adds show or hide steps to a transaction the caller
 * owns and commits; the helpers add a step only when it changes the fragment's visibility.
 */
package com.sonyericsson.android.socialphonebook;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;

/**
 * Base of the screens whose content is made of fragments declared in their layouts.
 */
public abstract class ContactsActivity extends Activity {

    /**
     * Returns the fragment the layout declares under an id.
     *
     * @param id The fragment's id in the layout.
     * @return The fragment.
     * @throws IllegalArgumentException when the layout has no fragment under that id.
     */
    public Fragment getFragment(int id) {
        // Throws rather than returning null, so callers can cast and use the result directly; the
        // message gives the id in hex.
        final Fragment fragment = getFragmentManager().findFragmentById(id);
        if (fragment == null) {
            throw new IllegalArgumentException("No fragment with id 0x" + Integer.toHexString(id));
        }
        return fragment;
    }

    /**
     * Adds showing a hidden fragment to a transaction; adds nothing for a shown or null one.
     */
    protected void showFragment(FragmentTransaction ft, Fragment fragment) {
        // Checking the state first keeps the transaction free of a show for a fragment that is
        // already visible.
        if (fragment != null && fragment.isHidden()) {
            ft.show(fragment);
        }
    }

    /**
     * Adds hiding a shown fragment to a transaction; adds nothing for a hidden or null one.
     */
    protected void hideFragment(FragmentTransaction ft, Fragment fragment) {
        if (fragment != null && !fragment.isHidden()) {
            ft.hide(fragment);
        }
    }
}
