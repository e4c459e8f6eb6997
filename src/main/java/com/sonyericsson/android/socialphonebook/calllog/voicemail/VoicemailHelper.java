/*
 * Turns three integer channel states (configuration, data and notification) into one OverallState
 * constant. Each constant bundles a priority, a StatusAction saying what the UI can offer (call,
 * configure or nothing) and a string resource for the call-details message. getOverallState checks
 * the configuration state first; the data and notification states matter only when configuration
 * is 0. Each constant also carries a mutable action Uri. Since an enum constant is a single shared
 * instance, a Uri set through setActionUri is seen by every holder of that constant.
 */
package com.sonyericsson.android.socialphonebook.calllog.voicemail;

import android.net.Uri;

import com.sonyericsson.android.socialphonebook.R;

public class VoicemailHelper {

    /**
     * The different overall voicemail states.
     */
    public enum OverallState {
        NO_CONNECTION(0, StatusAction.STATUS_ACTION_CALL, R.string.voicemail_status_server_not_available),
        NO_DATA(1, StatusAction.STATUS_ACTION_CALL, R.string.voicemail_status_audio_not_available),
        MESSAGE_WAITING(2, StatusAction.STATUS_ACTION_CALL, R.string.voicemail_status_messages_waiting_noaudio),
        NO_NOTIFICATIONS(3, StatusAction.STATUS_ACTION_CALL, R.string.voicemail_status_no_messages_waiting),
        INVITE_FOR_CONFIGURATION(4, StatusAction.STATUS_ACTION_CONIFIGUER, R.string.voicemail_status_configure_voicemail),
        /**
         * -1 stands in for a message resource for the four states that have none, so
         * getDetailedMessage returns -1 for them.
         */
        NO_DETAILED_NOTIFICATION(5, StatusAction.STATUS_ACTION_NOACTION, -1),
        NOT_CONFIGURED(6, StatusAction.STATUS_ACTION_NOACTION, -1),
        OK(7, StatusAction.STATUS_ACTION_NOACTION, -1),
        INVALID(8, StatusAction.STATUS_ACTION_NOACTION, -1);

        private final int mPriority;
        private final StatusAction mAction;
        /**
         * Not final, unlike the other fields. It starts null because every constant uses the
         * three-argument constructor, and it changes only through setActionUri.
         */
        private Uri mActionUri;
        private final int mCallDetailsMessageId;

        OverallState(int priority, StatusAction action, int CallDetailsMessageId) {
            this(priority, action, CallDetailsMessageId, null);
        }

        OverallState(int priority, StatusAction action, int CallDetailsMessageId, Uri actionUri) {
            this.mPriority = priority;
            this.mAction = action;
            this.mCallDetailsMessageId = CallDetailsMessageId;
            this.mActionUri = actionUri;
        }

        public StatusAction getAction() {
            return mAction;
        }

        public void setActionUri(Uri actionUri) {
            mActionUri = actionUri;
        }

        public Uri getActionUri() {
            return mActionUri;
        }

        public int getDetailedMessage() {
            return mCallDetailsMessageId;
        }
    }

    public enum StatusAction {
        STATUS_ACTION_CALL,
        STATUS_ACTION_CONIFIGUER,
        STATUS_ACTION_NOACTION
    }

    /**
     * Determines the overall voicemail state based on the given channel states.
     *
     * @param configurationState The configuration state.
     * @param dataChannelState The data channel state.
     * @param notificationChannelState The notification channel state.
     * @return The overall voicemail state.
     */
    public static OverallState getOverallState(
            int configurationState, int dataChannelState, int notificationChannelState) {
        // Configuration 0 selects by data and notification state, for example (0, 1, 2) gives
        // MESSAGE_WAITING and (0, 0, 1) gives NO_NOTIFICATIONS. Configuration 2 or 1 returns at
        // once, whatever the other two states are.
        if (configurationState == 0) {

            if (dataChannelState == 0) {
                if (notificationChannelState == 0) {
                    return OverallState.OK;
                } else if (notificationChannelState == 2) {
                    return OverallState.NO_DETAILED_NOTIFICATION;
                } else if (notificationChannelState == 1) {
                    return OverallState.NO_NOTIFICATIONS;
                }
            } else if (dataChannelState == 1) {
                if (notificationChannelState == 0) {
                    return OverallState.NO_DATA;
                } else if (notificationChannelState == 2) {
                    return OverallState.MESSAGE_WAITING;
                } else if (notificationChannelState == 1) {
                    return OverallState.NO_CONNECTION;
                }
            }
        } else if (configurationState == 2) {
            return OverallState.INVITE_FOR_CONFIGURATION;
        } else if (configurationState == 1) {
            return OverallState.NOT_CONFIGURED;
        }
        // Reached for any combination the branches do not name, such as configuration 3, data
        // state 2, or notification state 3 when configuration is 0.
        return OverallState.INVALID;
    }

}
