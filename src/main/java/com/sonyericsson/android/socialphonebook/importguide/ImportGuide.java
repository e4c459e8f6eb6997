package com.sonyericsson.android.socialphonebook.importguide;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.android.socialphonebook.Configuration;
import com.sonyericsson.android.socialphonebook.ContactsListActivity;
import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.util.SharedPrefsUtil;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.lang.ref.WeakReference;

/**
 * Class for the ImportGuide overlay which offers to set up an account, sync
 * contacts or import contacts.
 */
public class ImportGuide implements View.OnClickListener {

    private static final String TAG = "ImportGuide";


    /**
     * Delay in milliseconds between turning the guide off and running the callback.
     */
    private static final int IMPORTGUIDE_SCREEN_OFF_TIMER = 200;

    private static final String AUTHORITIES_FILTER_KEY = "authorities";

    private ViewGroup mParent;

    /**
     * Held weakly so the guide does not keep the activity alive. Every use checks for null and
     * skips the activity work once it has been collected.
     */
    private WeakReference<Activity> mActivity;

    private Runnable mCallback;

    /**
     * Constructor of ImportGuide
     *
     * @param activity The Parent activity of the ImportGuide
     * @param coverFlow The view group the ImportGuide is added to
     * @param callback Run shortly after the ImportGuide is turned off
     */
    public ImportGuide(Activity activity, ViewGroup coverFlow, Runnable callback) {
        SpbLog.begin(TAG);
        this.mActivity = new WeakReference<Activity>(activity);
        this.mParent = coverFlow;
        this.mCallback = callback;
        SpbLog.end(TAG);
    }

    /**
     * Display the ImportGuide
     */
    public final void show() {
        // adding View to Parent if it is not already added
        View importWrapper = this.mParent.findViewById(R.id.importGuide_wrapper);
        // The wrapper's presence makes show() idempotent: a repeated call leaves the existing
        // overlay as it is.
        if (null == importWrapper) {
            Activity activity = this.mActivity.get();
            if (null != activity) {
                LayoutInflater inflater = activity.getLayoutInflater();
                View importGuide = inflater.inflate(R.layout.importguide, mParent, false);
                // Inserted at index 0, so it becomes the parent's first child.
                this.mParent.addView(importGuide, 0);
                importGuide.findViewById(R.id.importGuide_setupButton).setOnClickListener(this);
                importGuide.findViewById(R.id.importGuide_syncButton).setOnClickListener(this);
                importGuide.findViewById(R.id.importGuide_importButton).setOnClickListener(this);
                importGuide.findViewById(R.id.importGuide_footer_button).setOnClickListener(this);
            }
            SpbLog.method(TAG);
        }
    }

    /**
     * Dismiss the ImportGuide window
     */
    public final void dismiss() {
        SpbLog.method(TAG);
        turnOffImportGuide();
    }

    /**
     * Implementation of OnClickListener
     *
     * @param v The clicked view
     */
    @Override
    public final void onClick(View v) {
        SpbLog.begin(TAG);
        switch (v.getId()) {
            case R.id.importGuide_setupButton:
                Activity activity = this.mActivity.get();
                if (null != activity) {
                    Configuration conf = Configuration.getInstance(activity);
                    String url = conf.getImportGuideURL();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // An explicit component is set. If that browser activity is absent,
                    // startActivity throws ActivityNotFoundException, which is only logged.
                    intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        SpbLog.e(TAG, "press setupButton, failed to launch browser ");
                    }
                }
                break;

            case R.id.importGuide_syncButton:
                Intent syncIntent = new Intent("android.settings.SYNC_SETTINGS");
                // Something the android-provided-sync can handle
                syncIntent.putExtra(AUTHORITIES_FILTER_KEY, new String[] {
                    "com.android.contacts"
                });

                activity = this.mActivity.get();
                if (null != activity) {
                    activity.startActivity(syncIntent);
                } else {
                    SpbLog.e(TAG, "press syncButton, failed to launch SyncSelector ");
                }
                break;

            case R.id.importGuide_importButton:
                activity = this.mActivity.get();
                if (null != activity && activity instanceof ContactsListActivity) {
                    ((ContactsListActivity)activity).onImportGuideImportActionSelected();
                } else {
                    SpbLog.e(TAG, "press syncButton, failed to launch sim-import ");
                }
                break;

            default:
                break;
        }

        // Every click turns the guide off, including unknown ids and actions that could not start.
        turnOffImportGuide();
        SpbLog.end(TAG);
    }

    /**
     * A method that does all the operations when user turns off
     * import guide...
     */
    private void turnOffImportGuide() {
        Context context = this.mParent.getContext();
        // The state is stored even when the activity is gone. The activity hook and the delayed
        // callback run only while it is still reachable.
        SharedPrefsUtil.setShowImportGuideState(context, 0);
        Activity activity = this.mActivity.get();
        if (null != activity) {
            if (activity instanceof ContactsListActivity) {
                ((ContactsListActivity)activity).onImportGuideTurnOff();
            }
            // Posted to the activity's main looper, so the callback runs on the UI thread 200 ms
            // later.
            Handler handler = new Handler(activity.getMainLooper());
            handler.postDelayed(this.mCallback, IMPORTGUIDE_SCREEN_OFF_TIMER);
        }
    }

}
