// Stands in for: the platform's LocalActivityManager, which starts the activities embedded in a
// tab host through ActivityThread; that part fails under Robolectric. Here each child is built
// and driven by Robolectric, with the group's activity as its parent, as on a phone.
package com.sonyericsson.android.socialphonebook.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Starts and drives the embedded activities of an activity group (one resumed at a time). A
 * child is resumed while the group is resumed and it is the current one.
 */
@Implements(LocalActivityManager.class)
public class LocalActivityManagerShadow {

    @RealObject
    private LocalActivityManager mRealManager;

    private final Map<String, Child> mChildren = new LinkedHashMap<String, Child>();

    private Child mCurrent;

    private boolean mResumed;

    /** An embedded activity and where it stands in its life. */
    private static final class Child {
        final String mId;
        final Intent mIntent;
        final ActivityController<? extends Activity> mController;
        boolean mChildResumed;
        boolean mStopped;

        Child(final String id, final Intent intent,
                final ActivityController<? extends Activity> controller) {
            mId = id;
            mIntent = intent;
            mController = controller;
        }
    }

    /**
     * Starts the activity of the intent under the id, or brings back the one already started
     * there with the same intent, and returns its window.
     */
    @Implementation
    protected Window startActivity(final String id, final Intent intent) {
        Child child = mChildren.get(id);
        if (mCurrent != null && mCurrent != child) {
            pause(mCurrent);
        }
        // A child started again under the same id with an equal intent is only brought back here.
        // The platform's manager also hands that intent to the activity through onNewIntent when
        // it carries FLAG_ACTIVITY_SINGLE_TOP, and this shadow never does that.
        if (child != null && !child.mIntent.filterEquals(intent)) {
            destroy(child);
            child = null;
        }
        if (child == null) {
            child = new Child(id, intent, build(intent));
            mChildren.put(id, child);
        }
        mCurrent = child;
        if (mResumed) {
            resume(child);
        }
        return child.mController.get().getWindow();
    }

    private ActivityController<? extends Activity> build(final Intent intent) {
        final Activity parent = ReflectionHelpers.getField(mRealManager, "mParent");
        final Class<? extends Activity> childClass;
        try {
            childClass = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No activity for " + intent, e);
        }
        final ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(childClass, intent);
        final Activity activity = controller.get();
        // getParent() and isChild() as on a phone.
        Shadows.shadowOf(activity).setParent(parent);
        ReflectionHelpers.setField(Activity.class, activity, "mParent", parent);
        controller.create().start().postCreate(null);
        return controller;
    }

    @Implementation
    protected Activity getActivity(final String id) {
        final Child child = mChildren.get(id);
        return child == null ? null : child.mController.get();
    }

    @Implementation
    protected Activity getCurrentActivity() {
        return mCurrent == null ? null : mCurrent.mController.get();
    }

    @Implementation
    protected String getCurrentId() {
        return mCurrent == null ? null : mCurrent.mId;
    }

    @Implementation
    protected void dispatchResume() {
        mResumed = true;
        if (mCurrent != null) {
            resume(mCurrent);
        }
    }

    @Implementation
    protected void dispatchPause(final boolean finishing) {
        mResumed = false;
        if (mCurrent != null) {
            pause(mCurrent);
        }
    }

    @Implementation
    protected void dispatchStop() {
        for (Child child : mChildren.values()) {
            pause(child);
            if (!child.mStopped) {
                child.mController.stop();
                child.mStopped = true;
            }
        }
    }

    @Implementation
    protected void dispatchDestroy(final boolean finishing) {
        for (Child child : mChildren.values()) {
            destroy(child);
        }
        mChildren.clear();
        mCurrent = null;
    }

    private static void resume(final Child child) {
        if (child.mStopped) {
            child.mController.restart();
            child.mStopped = false;
        }
        if (!child.mChildResumed) {
            child.mController.resume();
            child.mChildResumed = true;
        }
    }

    private static void pause(final Child child) {
        if (child.mChildResumed) {
            child.mController.pause();
            child.mChildResumed = false;
        }
    }

    private static void destroy(final Child child) {
        pause(child);
        if (!child.mStopped) {
            child.mController.stop();
        }
        child.mController.destroy();
    }
}
