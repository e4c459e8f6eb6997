// Stands in for: a phone's screen. Started by Start; starts an activity of the app in
// Robolectric and prints the visible text of its view tree.
package com.sonyericsson.android.socialphonebook.host;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the activity that takes the intent given to Start and prints its screen: the visible
 * text of the view tree, a line each in tree order, after the current tab of a tab host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandlerShadow.class)
public class StartScreen {

    static final String ARG = "spb.start.arg.";

    @Test
    public void start() throws Exception {
        Platform.install();
        Platform.bindSmartSearchCachingService();
        final Intent intent = intent();
        final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        if (info == null) {
            throw new IllegalArgumentException("No activity takes " + intent);
        }
        intent.setComponent(new ComponentName(info.activityInfo.packageName,
                info.activityInfo.name));
        final Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
                .setup().get();
        // Queries run on the real AsyncQueryHandler's worker; their results come back to the
        // main looper.
        for (int i = 0; i < 20; i++) {
            // A phone's main looper runs all the time, but here it is idled only twenty times,
            // each after a 20 ms sleep, so query results that come back after the last pass are
            // not shown.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        System.out.println(activity.getClass().getSimpleName() + " <- " + intent.toUri(0));
        if (activity instanceof TabActivity) {
            final TabActivity tabActivity = (TabActivity) activity;
            final Activity child = tabActivity.getLocalActivityManager().getCurrentActivity();
            System.out.println("current tab: " + tabActivity.getTabHost().getCurrentTab() + " "
                    + tabActivity.getTabHost().getCurrentTabTag() + " -> "
                    + (child == null ? "no activity" : child.getClass().getSimpleName()));
        }
        print(activity.getWindow().getDecorView());
    }

    private static Intent intent() {
        final String action = arg(0);
        if (action == null) {
            return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        }
        final Intent intent = new Intent(action);
        final String data = arg(1);
        final String type = arg(2);
        intent.setDataAndType(data == null ? null : Uri.parse(data), type);
        for (int i = 3; arg(i) != null; i++) {
            final String[] extra = arg(i).split("=", 2);
            // Every extra is put as a String, while a real sender may give extras of any type.
            intent.putExtra(extra[0], extra.length > 1 ? extra[1] : "");
        }
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (!Intent.ACTION_MAIN.equals(action)) {
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        }
        return intent;
    }

    private static String arg(final int i) {
        final String arg = System.getProperty(ARG + i);
        return arg == null || arg.equals("-") ? null : arg;
    }

    /**
     * Only the text and hints of visible TextViews are printed; the images, colours and layout
     * that a real screen shows are left out.
     */
    private static void print(final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (text.length() == 0 && textView.getHint() != null) {
                text = "(" + textView.getHint() + ")";
            }
            if (text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
