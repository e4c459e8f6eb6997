// Stands in for: a phone starting the app. Starts the launcher, or the activity that takes the
// given intent, in Robolectric and prints what its screen shows.
package com.sonyericsson.android.socialphonebook.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command: {@code Start [ACTION [DATA|- [TYPE|- [KEY=VALUE...]]]]}. With no arguments
 * it starts the launcher as the phone's home screen does. Runs {@link StartScreen} in Robolectric.
 */
public final class Start {

    private Start() {
    }

    public static void main(final String[] args) {
        for (int i = 0; i < args.length; i++) {
            System.setProperty(StartScreen.ARG + i, args[i]);
        }
        final Result result = new JUnitCore().run(StartScreen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Unlike a phone, which keeps the app running, the process ends once the screen is
        // printed, with status 1 if starting failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
