package com.sonyericsson.android.socialphonebook.calllog.voicemail;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.sonyericsson.android.socialphonebook.util.CallLogContentHelper;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

/**
 * The service to run the CallLogNotifier code in it's thread.
 */
public class CallLogNotificationsService extends IntentService {

    /**
     * Marks all new voicemails as old.
     */
    public static final String ACTION_MARK_NEW_VOICEMAILS_AS_OLD =
            "com.android.contacts.calllog.ACTION_MARK_NEW_VOICEMAILS_AS_OLD";

    /**
     * An action meant to update notifications of new voicemails.
     * Must contain EXTRA_NEW_VOICEMAIL_URI if passed to an intent.
     */
    public static final String ACTION_UPDATE_NOTIFICATIONS =
            "com.android.contacts.calllog.UPDATE_NOTIFICATIONS";
    /**
     * Represents the uri of a new voicemail.
     */
    public static final String EXTRA_NEW_VOICEMAIL_URI = "NEW_VOICEMAIL_URI";

    /**
     * Used to log debug info with the call log.
     */
    private static final String TAG = "CallLogNotificationsService";
    /**
     * Used to access the CallLog.
     */
    private CallLogContentHelper mCallLogContentHelper;
    /**
     * Thread used for executing the handling of the mark as old action.
     */
    private Thread mThread;

    /**
     * Constructor.
     */
    public CallLogNotificationsService() {
        // Name of the worker thread that IntentService runs onHandleIntent on.
        super("CallLogNotificationsService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created per service instance and released in onDestroy.
        mCallLogContentHelper = new CallLogContentHelper(getContentResolver(), null);
    }

    @Override
    public void onDestroy() {
        if (mCallLogContentHelper != null) {
            mCallLogContentHelper.release();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SpbLog.d(TAG, "onHandleIntent() is called");

        if (ACTION_MARK_NEW_VOICEMAILS_AS_OLD.equals(intent.getAction())) {
            SpbLog.d(TAG, "onHandleIntent():ACTION_MARK_NEW_VOICEMAILS_AS_OLD case");
            // Marked on this worker thread, so the service stops only once the marking is done.
            mCallLogContentHelper.markNewVoicemailsAsold();
        } else if (ACTION_UPDATE_NOTIFICATIONS.equals(intent.getAction())) {
            SpbLog.d(TAG, "onHandleIntent():ACTION_UPDATE_NOTIFICATIONS case");
            // Without this extra the intent does nothing and the current notification stays.
            Uri voicemailUri = intent.getParcelableExtra(EXTRA_NEW_VOICEMAIL_URI);
            if (voicemailUri != null) {
                DefaultVoicemailNotifier.getInstance(this).updateNotification(voicemailUri);
            }
        } else {
            SpbLog.e(TAG, "onHandleIntent: could not handle: " + intent);
        }
    }

    /**
     * Asynchronously marks all new voicemails as old. For more imformation see the description
     * of the markNewVoicemailsAsold() method in the {@link CallLogContentHelper}.
     */
    public void markAllNewVoicemailsAsOldAsync() {
        // At most one marking thread runs at a time. A request that arrives while one is running
        // is dropped. The field is cleared when the thread finishes, so the next request starts a
        // new one.
        if (mThread == null) {
            mThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    mCallLogContentHelper.markNewVoicemailsAsold();
                    mThread = null;
                }
            });
            mThread.start();
        }
    }

}
