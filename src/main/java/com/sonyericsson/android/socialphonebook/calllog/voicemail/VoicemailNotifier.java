package com.sonyericsson.android.socialphonebook.calllog.voicemail;

import android.net.Uri;

/**
 * This interface allows to notify / dismiss the voicemail notification.
 */
public interface VoicemailNotifier {

    /**
     * Trigger the notification for voicemail messages.
     *
     * @param number The uri for which to create the notification.
     */
    public void updateNotification(Uri number);

    /**
     * Dismiss the voicemail notification.
     */
    public void clearNotification();
}
