/*
 * getSystemService intercepts one service name and lazily builds a single ProfileLoader, guarded
 * by the application's lock so that callers arriving at the same moment share one instance; every
 * other name goes to the platform. On each background load, ProfileLoader gets the LocalProfile
 * instance, loads Profile.CONTENT_URI through ContactLoader, and hands the result to that
 * LocalProfile.
 */
package com.sonyericsson.android.socialphonebook;

import android.app.Application;
import android.content.Context;
import android.provider.ContactsContract.Profile;

/**
 * The phonebook application. It answers getSystemService(LocalProfile.LOCAL_PROIFLE_SERVICE)
 * with the one loader of the user's profile, which brings the profile in line with the SIM's
 * number and the email accounts each time it loads.
 */
public class SocialPhonebookApplication extends Application {

    private ContactLoader mProfileLoader;

    @Override
    public Object getSystemService(String name) {
        if (LocalProfile.LOCAL_PROIFLE_SERVICE.equals(name)) {
            synchronized (this) {
                // Built on the first request and kept for the life of the application.
                if (mProfileLoader == null) {
                    mProfileLoader = new ProfileLoader(this);
                }
                return mProfileLoader;
            }
        }
        return super.getSystemService(name);
    }

    /**
     * Loads the profile and hands each result to the {@link LocalProfile}.
     */
    private static class ProfileLoader extends ContactLoader {
        ProfileLoader(Context context) {
            super(context, Profile.CONTENT_URI);
        }

        @Override
        public Result loadInBackground() {
            // Makes sure the profile has its raw contact before it is read.
            final LocalProfile profile = LocalProfile.getInstance(getContext());
            final Result result = super.loadInBackground();
            // Runs on the loader's background thread; the result is returned to the loader's users
            // after the profile has seen it.
            profile.loadProfile(result);
            return result;
        }
    }
}
