package com.sonyericsson.android.socialphonebook.calllog.voicemail;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.util.AsyncTaskExecutor;
import com.sonyericsson.android.socialphonebook.util.AsyncTaskExecutors;
import com.sonyericsson.android.socialphonebook.util.CommonCodeUtil;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manages the playback controls widget, including pausing and resuming as well
 * as management of fetching the message from the content provider if necessary.
 * Notice that the view of this presenter can be detached from the screen at any
 * time, hence any circular reference back to root view/activity must be avoid to
 * avoid context related leakage.
 */
public class VoicemailPlaybackPresenter {

    /**
     * The audio stream type to which the voicemail will be played.
     */
    private static final int PLAYBACK_STREAM = AudioManager.STREAM_VOICE_CALL;

    /**
     * The interval between updates to the play slider location (in milliseconds)
     */
    private static final int SLIDER_UPDATE_PERIOD_MILLIS = 33;

    /**
     * The time in milliseconds after which to give up trying to fetch the voicemail content and
     * display an error to the user.
     **/
    public static final long FETCH_CONTENT_TIMEOUT_MS = 20 * 1000; // 20 SECONDS

    private static final int NUMBER_OF_THREADS_IN_POOL = 2;
    /**
     * Written only when playback starts and read from UI-thread ticks. It stays 0 until the first
     * start, so earlier stops pass a length of 0 and setClipPosition() raises it to the position.
     */
    private final AtomicInteger mDuration = new AtomicInteger(0);
    private static final String PAUSED_STATE_KEY = VoicemailPlaybackPresenter.class.getName()
            + ".PAUSED_STATE_KEY";
    private static final String CLIP_POSITION_KEY = VoicemailPlaybackPresenter.class.getName()
            + ".CLIP_POSITION_KEY";

    private static final String TAG = "VoicemailPlaybackPresenter";

    /**
     * Enum of tasks the user can request.
     */
    public static enum Tasks {
        CHECK_FOR_CONTENT,
        CHECK_CONTENT_AFTER_CHANGE,
        PREPARE_MEDIA_PLAYER
    }

    private static final String[] HAS_CONTENT_PROJECTION = new String[] {
        "has_content",
    };

    /**
     * The column index for the has_content column.
     */
    private static final int PROJECTION_HAS_CONTENT_INDEX = 0;

    /**
     * The uri of the voicemail we're currently playing.
     */
    private final Uri mVoicemailUri;

    private final AsyncTaskExecutor mAsyncTaskExecutor;
    private ScheduledExecutorService mScheduledExecutorService;

    private final MediaPlayer mPlayer;
    private final PositionUpdater mPositionUpdater;

    VoicemailHelper.OverallState mOverallState;

    // View members
    private SeekBar mPlaybackSeek;
    private ImageButton mStartStopButton;
    private ImageButton mPlaybackSpeakerphone;
    private ImageButton mRateDecreaseButton;
    private ImageButton mRateIncreaseButton;
    private TextView mPlayPostion;
    private TextView mPlaySumPosition;
    private TextView mCurrentNotification;

    /**
     * Keeps the screen from turning off. This must be acquired whenever we're playing a
     * voicemail.
     */
    private PowerManager.WakeLock mWakeLock;

    // Handler to react with conent fetching
    private FetchResultHandler mFetchResultHandler;

    private Activity mAttachedAcitity;
    private Context mApplicationContext;

    /**
     * Constructs an instance for the given activity and voicemail uri.
     */
    public VoicemailPlaybackPresenter(Activity attachedActivity, Uri voicemailUri) {
        mAttachedAcitity = attachedActivity;
        // The URI stays fixed for the presenter's lifetime. Every fetch, query and prepare uses
        // it.
        mVoicemailUri = voicemailUri;
        mApplicationContext = mAttachedAcitity.getApplicationContext();
        mAsyncTaskExecutor = AsyncTaskExecutors.createAsyncTaskExecutor();
        // This two-thread pool runs the slider updates. onDestroy() shuts it down.
        mScheduledExecutorService = Executors.newScheduledThreadPool(NUMBER_OF_THREADS_IN_POOL);
        mPlayer = createMediaPlayer(mScheduledExecutorService);
        mPositionUpdater = new PositionUpdater(mScheduledExecutorService,
                SLIDER_UPDATE_PERIOD_MILLIS);

        PowerManager pm = (PowerManager)mAttachedAcitity.getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM keeps the screen on but dimmed while playback holds the lock.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getSimpleName());
    }

    /**
     * Pauses playback at the current position and releases the wake lock.
     */
    public void onPause() {
        // Remember where we were even if we do reset the playback (because
        // the user has left the screen for example).
        if (mPlayer.isPlaying()) {
            // The position is captured before pausing so the slider keeps the listener's place.
            stopPlaybackAtPosition(mPlayer.getCurrentPosition(),
                    mDuration.get());
            SpbLog.d(TAG, "onPause() is called when playing at:"
                    + mPlayer.getCurrentPosition());
        }

        // Releasing a wake lock that is not held throws, hence the isHeld() check.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Releases all resources held by this class.
     */
    public void onDestroy() {
        // Free the extra thread now
        mScheduledExecutorService.shutdown();

        // Free the media player
        mPlayer.release();

        // Stop handlers
        if (null != mFetchResultHandler) {
            // Cancels a still-pending timeout and observer so neither fires against a torn-down
            // screen.
            mFetchResultHandler.destroy();
            mFetchResultHandler = null;
        }

        // Stop updater
        mPositionUpdater.stopUpdating();

        // Release lock
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Binds the playback controls of the given view and either prepares playback
     * or requests the voicemail content.
     */
    public void fillActionView(VoicemailHelper.OverallState overallState, View view,
            boolean isContentInVoicemail) {
        setOverState(overallState);
        setPlayerViewComponentFromLayout(view);
        setVolumeControlStream();

        // With content present, playback is prepared at once. Otherwise the controls stay disabled
        // while content is requested.
        if (isContentInVoicemail) {
            enableUiElements();
            postSuccessfullyFetchedContent();
        } else {
            disableUiElements();
            makeRequestForContent();
        }
    }

    private void setPlayerViewComponentFromLayout(final View view) {
        if (null != view) {
            mPlaybackSeek = (SeekBar)view.findViewById(R.id.playback_seek);
            mStartStopButton = (ImageButton)view.findViewById(R.id.playback_start_stop);
            mPlaybackSpeakerphone = (ImageButton)view.findViewById(R.id.playback_speakerphone);
            mRateDecreaseButton = (ImageButton)view.findViewById(R.id.rate_decrease_button);
            mRateIncreaseButton = (ImageButton)view.findViewById(R.id.rate_increase_button);
            mPlayPostion = (TextView)view.findViewById(R.id.playback_position_text);
            mPlaySumPosition = (TextView)view.findViewById(R.id.playback_speed_text);
            mCurrentNotification = (TextView)view.findViewById(R.id.playback_notification_text);
        }
    }

    private void setOverState(final VoicemailHelper.OverallState overallState) {
        mOverallState = overallState;
    }

    /**
     * Creates the media player used for playback.
     */
    private MediaPlayer createMediaPlayer(ExecutorService executorService) {
        return new MediaPlayer();
    }

    /**
     * Shows a dialog matching the current voicemail status action when the
     * content could not be played.
     */
    private void checkThatWeHaveAction() {
        if (null != mOverallState) {
            final VoicemailHelper.StatusAction action = mOverallState.getAction();
            final Uri actionUri = mOverallState.getActionUri();

            switch (action) {
                case STATUS_ACTION_CALL:
                    // Call and configure dialogs need an action URI. Without one, no dialog is
                    // shown.
                    if (null != actionUri) {
                        // Call dialog
                        mAttachedAcitity.showDialog(1);
                    }
                    break;
                case STATUS_ACTION_CONIFIGUER:
                    if (null != actionUri) {
                        // Configure dialog
                        mAttachedAcitity.showDialog(2);
                    }
                    break;
                default:
                    // Unavailable dialog
                    mAttachedAcitity.showDialog(3);
            }
        } else {
            mAttachedAcitity.showDialog(3);
        }
    }

    /**
     * Prepares the media player for playback when the voicemail content has not
     * been fetched to the device yet. Setup the content observer.
     */
    private void makeRequestForContent() {
        // The handler binds to the calling thread's Looper. The content callbacks and the timeout
        // both run on that thread, so this must be called from the UI thread.
        final Handler handler = new Handler();
        mFetchResultHandler = new FetchResultHandler(handler);
        // The observer is registered and the timeout posted before the fetch broadcast is sent. A
        // change that arrives quickly can then not be missed.
        registerContentObserver(mVoicemailUri, mFetchResultHandler);
        handler.postDelayed(mFetchResultHandler.getTimeoutRunnable(),
                FETCH_CONTENT_TIMEOUT_MS);
        sendFetchVoicemailRequest(mVoicemailUri);
        enableNotificationZone();
        CommonCodeUtil.checkNotNull(mCurrentNotification, "notification zone should not null");
        if (null != mCurrentNotification) {
            mCurrentNotification.setText(R.string.voicemail_fetching_content);
        }
    }

    /**
     * Prepares the media player for playback when we have already successfully
     * fetched the content.
     */
    private void postSuccessfullyFetchedContent() {
        setIsBuffering();
        mAsyncTaskExecutor.submit(Tasks.PREPARE_MEDIA_PLAYER,
                new AsyncTask<Void, Void, Exception>() {
                    @Override
                    public Exception doInBackground(Void... params) {
                        Exception result = null;
                        try {
                            // reset() returns the player to its idle state. setDataSource() is
                            // only allowed there, and this task can run again after an earlier
                            // prepare.
                            mPlayer.reset();
                            mPlayer.setDataSource(mApplicationContext, mVoicemailUri);
                            // The stream type must be set before prepare() to take effect. It
                            // matches the stream that setVolumeControlStream() hands to the volume
                            // keys.
                            mPlayer.setAudioStreamType(PLAYBACK_STREAM);
                            mPlayer.prepare();
                        } catch (Exception e) {
                            // The exception is returned, not thrown, so onPostExecute can report
                            // it on the UI thread.
                            result = e;
                            SpbLog.e(TAG, "postSuccessfullyFetchedContent() catch exception");
                        }
                        return result;
                    }

                    @Override
                    public void onPostExecute(Exception result) {
                        // Runs on the UI thread, so the view updates done by both branches are
                        // allowed here.
                        if (null == result) {
                            postSuccessfulPrepareActions();
                        } else {
                            playbackError(result);
                        }
                    }
                });
    }

    /**
     * Called when the media player is successfully prepared.
     */
    private void postSuccessfulPrepareActions() {
        enableUiElements();
        disableNotificationZone();

        // Set up the OnSeekBarChangeListener to update the player to the
        // correct position
        mPlaybackSeek.setOnSeekBarChangeListener(new PlaybackPositionListener());

        // Set up the start/stop button
        mStartStopButton.setOnClickListener(new StartStopButtonListener());

        // Set speakerphone listener
        mPlaybackSpeakerphone.setOnClickListener(new SpeakerphoneListener());

        // Set up the listeners for the mediaplayer
        mPlayer.setOnErrorListener(new MediaPlayerErrorListener());
        mPlayer.setOnCompletionListener(new MediaPlayerCompletionListener());
        mPlayer.setOnSeekCompleteListener(new MediaPlayerSeekListener());
        mPlayer.setOnPreparedListener(new MediaPlayerReadyListener());

        // Sync the speakerphone icon with the current speakerphone state
        setSpeakerPhoneOn(isSpeakerPhoneOn());

        // Set up the rate buttons
        mRateDecreaseButton.setOnClickListener(createRateDecreaseListener());
        mRateIncreaseButton.setOnClickListener(createRateIncreaseListener());

        // Shows 0 against the full length with the play icon, ready for the first start.
        setClipPosition(0, mPlayer.getDuration());
        playbackStopped();
    }

    /**
     * Stores the current state of the player to the bundle
     */
    private void onSaveInstanceState(Bundle outState) {
        outState.putInt(CLIP_POSITION_KEY, getDesiredClipPosition());

        if (!mPlayer.isPlaying()) {
            outState.putBoolean(PAUSED_STATE_KEY, true);
        }
    }

    /**
     * Creates an OnClickListener for a button that steps the playback position backward.
     */
    private View.OnClickListener createRateDecreaseListener() {
        return new RateChangeListener(false);
    }

    private View.OnClickListener createRateIncreaseListener() {
        return new RateChangeListener(true);
    }

    private void resetPrepareStartPlaying(final int clipPositionInMillis) {
        try {
            mDuration.set(mPlayer.getDuration());
            // The start is kept within [0, duration]. The duration is re-read from the player on
            // every start.
            int startPlaybackAtMillis = constrain(clipPositionInMillis, 0, mDuration.get());
            setClipPosition(startPlaybackAtMillis, mDuration.get());
            // Seeks before start() so playback begins where the slider is.
            mPlayer.seekTo(startPlaybackAtMillis);
            mPlayer.start();
            mStartStopButton.setImageResource(R.drawable.ic_hold_pause);
            playbackStarted();
            // The wake lock is reference counted. Acquiring it twice would need two releases, so
            // it is only acquired when not already held.
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
            mPositionUpdater.startUpdating(startPlaybackAtMillis,
                    mDuration.get());
        } catch (Exception e) {
            SpbLog.e(TAG, "resetPrepareStartPlaying() cached exception");
            handleError(e);
        }
    }

    /**
     * Restricts the provided amount to the provided low and high bounds
     *
     * @param amount the value to constrain
     * @param low the smallest value amount can take
     * @param high the largest value amount can take
     * @return amount if it is in the range described by [low, high], low if it is less
     *         than low, or high if amount is greater than high.
     */
    private int constrain(int amount, int low, int high) {
        return amount < low ? low : (amount > high ? high : amount);
    }

    private void handleError(Exception e) {
        playbackError(e);
        mPositionUpdater.stopUpdating();
        mPlayer.reset();
    }

    @SuppressWarnings("unused")
    private void handleCompletion(MediaPlayer mp) {
        stopPlaybackAtPosition(0, mDuration.get());
    }

    @SuppressWarnings("unused")
    private void handlePrepared(MediaPlayer mp) {
        disableNotificationZone();
    }

    private void stopPlaybackAtPosition(int clipPositionInMillis,
            int duration) {

        // Stops the updater first so a tick cannot overwrite the position set below.
        mPositionUpdater.stopUpdating();
        playbackStopped();

        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        setClipPosition(clipPositionInMillis, duration);

        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    private void runOnUiThread(final Runnable runnable) {
        if (mAttachedAcitity != null) {
            mAttachedAcitity.runOnUiThread(runnable);
        }
    }

    private void playbackStarted() {
        mStartStopButton.setImageResource(R.drawable.ic_hold_pause);
    }

    private void playbackStopped() {
        mStartStopButton.setImageResource(R.drawable.ic_play);
    }

    private void playbackError(Exception e) {
        disableUiElements();
        enableNotificationZone();
        mCurrentNotification.setText(R.string.voicemail_playback_error);
        SpbLog.e(TAG, "Could not play voicemail", e);
    }

    private void registerContentObserver(Uri uri, ContentObserver observer) {
        // notifyForDescendants is false, so only changes to this exact URI trigger onChange.
        mApplicationContext.getContentResolver()
                .registerContentObserver(uri, false, observer);
    }

    private void unregisterContentObserver(ContentObserver observer) {
        mApplicationContext.getContentResolver()
                .unregisterContentObserver(observer);
    }

    /**
     * Sets the playback state for the UI.
     *
     * @param clipPositionInMillis the position to set the playback slider.
     * @param clipLengthInMillis the desired length of the clip.
     */
    private void setClipPosition(int clipPositionInMillis,
            int clipLengthInMillis) {

        // Negative positions show as 0. The length is never below the position, so the slider max
        // always covers the progress. For example, a position of 5000 with a length of 0 gives max
        // 5000.
        int clipPosition = Math.max(0, clipPositionInMillis);
        int clipLength = Math.max(clipPosition, clipLengthInMillis);

        if (mPlaybackSeek.getMax() != clipLength) {
            mPlaybackSeek.setMax(clipLength);
        }
        mPlaybackSeek.setProgress(clipPosition);
        mPlayPostion.setText(formatAsMinutesAndSeconds(clipPosition));
        mPlaySumPosition.setText(formatAsMinutesAndSeconds(clipLength));
    }

    /**
     * Format a number of milliseconds as minutes and seconds.
     *
     * @param millis the number of milliseconds to convert.
     * @return a string representing the time for the number of millis in
     *         minutes and seconds.
     */
    private static String formatAsMinutesAndSeconds(int millis) {
        // Example: 125000 ms is 125 s, that is 2 min 5 s, shown as "02:05". Seconds come from the
        // uncapped minutes, so 6000000 ms (100 min) shows "99:00".
        int seconds = millis / 1000;
        int minutes = seconds / 60;
        seconds -= minutes * 60;
        // Minutes are capped at two digits
        minutes = minutes > 99 ? 99 : minutes;
        return String.format("%02d:%02d", Integer.valueOf(minutes), Integer.valueOf(seconds));
    }

    private void setIsBuffering() {
        disableUiElements();
        mCurrentNotification.setText(R.string.voicemail_buffering);
    }

    private void setFetchContentTimeout() {
        disableUiElements();
        enableNotificationZone();
        mCurrentNotification.setText(R.string.voicemail_fetching_timout);
    }

    /**
     * @return the position, in milliseconds, to which the user would like to
     *         consider set their playback position (i.e. where the slider is).
     */
    private int getDesiredClipPosition() {
        return mPlaybackSeek.getProgress();
    }

    private void disableUiElements() {
        mRateIncreaseButton.setEnabled(false);
        mRateDecreaseButton.setEnabled(false);
        mStartStopButton.setEnabled(false);
        mPlaybackSpeakerphone.setEnabled(false);

        // Resets the slider to the start while the controls are unusable.
        mPlaybackSeek.setProgress(0);
        mPlayPostion.setEnabled(false);
        mPlaySumPosition.setEnabled(false);
        mCurrentNotification.setEnabled(true);
        // Sync the speakerphone icon with the current speakerphone state
        setSpeakerPhoneOn(isSpeakerPhoneOn());
        mPlaybackSeek.setEnabled(false);
    }

    private void enableUiElements() {
        mRateIncreaseButton.setEnabled(true);
        mRateDecreaseButton.setEnabled(true);
        mStartStopButton.setEnabled(true);
        mPlaybackSpeakerphone.setEnabled(true);

        mPlayPostion.setEnabled(true);
        mPlaySumPosition.setEnabled(true);
        mCurrentNotification.setEnabled(true);
        mPlaybackSeek.setEnabled(true);
    }

    private void disableNotificationZone() {
        // The notification and the time labels share one area, so showing one hides the other.
        mCurrentNotification.setVisibility(View.INVISIBLE);
        mCurrentNotification.setText("");

        // enableTimeZone() does not restore the cleared texts. The next setClipPosition() fills
        // them.
        enableTimeZone();
    }

    private void enableNotificationZone() {
        mCurrentNotification.setVisibility(View.VISIBLE);
        disableTimeZone();
    }

    private void disableTimeZone() {
        mPlaySumPosition.setVisibility(View.INVISIBLE);
        mPlaySumPosition.setText("");
        mPlayPostion.setVisibility(View.INVISIBLE);
        mPlayPostion.setText("");
    }

    private void enableTimeZone() {
        mPlayPostion.setVisibility(View.VISIBLE);
        mPlaySumPosition.setVisibility(View.VISIBLE);
    }

    private void sendFetchVoicemailRequest(final Uri voicemailUri) {
        SpbLog.d(TAG, "sendFetchVoicemailRequest:uri is:" + mVoicemailUri);
        final Intent intent = new Intent("android.intent.action.FETCH_VOICEMAIL", voicemailUri);
        mApplicationContext.sendBroadcast(intent);
    }

    private boolean queryHasContent(Uri uri) {
        Cursor cursor = null;
        final ContentResolver contentResolver = mApplicationContext.getContentResolver();
        cursor = contentResolver.query(uri, HAS_CONTENT_PROJECTION, null, null, null);
        try {
            // A null cursor or an empty result counts as no content. Only a column value of 1
            // counts as content.
            if (null != cursor && cursor.moveToNext()) {
                final boolean result = 1 == cursor.getInt(PROJECTION_HAS_CONTENT_INDEX);
                return result;
            } else {
                return false;
            }
        } finally {
            // The finally block closes the cursor on every return path.
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    private AudioManager getAudioManager() {
        return (AudioManager)mApplicationContext.getSystemService(Context.AUDIO_SERVICE);
    }

    private boolean isSpeakerPhoneOn() {
        return getAudioManager().isSpeakerphoneOn();
    }

    /**
     * Also called with the current state just to bring the icon in line with the audio routing.
     */
    private void setSpeakerPhoneOn(boolean on) {
        getAudioManager().setSpeakerphoneOn(on);
        if (on) {
            mPlaybackSpeakerphone.setImageResource(R.drawable.ic_speakerphone_on);
        } else {
            mPlaybackSpeakerphone.setImageResource(R.drawable.ic_speakerphone_off);
        }
    }

    private void setVolumeControlStream() {
        // Routes the hardware volume keys to the playback stream.
        if (mAttachedAcitity != null) {
            mAttachedAcitity.setVolumeControlStream(PLAYBACK_STREAM);
        }
    }

    /**
     * Watches the voicemail URI for fetched content and also serves as the fetch timeout runnable.
     * mResultStillPending decides which single outcome applies.
     */
    private class FetchResultHandler extends ContentObserver implements Runnable {
        /** Used to track whether the content has changed yet. */
        private AtomicBoolean mResultStillPending = new AtomicBoolean(true);
        private final Handler mHandler;

        public FetchResultHandler(Handler handler) {
            super(handler);
            mHandler = handler;
        }

        public Runnable getTimeoutRunnable() {
            return this;
        }

        @Override
        public void run() {
            // Timeout path. getAndSet(false) lets exactly one of timeout, destroy() or a
            // successful content check act. Whichever flips the flag first wins, and the other two
            // then do nothing.
            if (mResultStillPending.getAndSet(false)) {
                unregisterContentObserver(this);
                setFetchContentTimeout();

                checkThatWeHaveAction();
            }
        }

        public void destroy() {
            // Only unregisters and cancels the timeout if neither has already settled the request.
            // Otherwise the observer is already unregistered and the runnable has already run.
            if (mResultStillPending.getAndSet(false)) {
                unregisterContentObserver(this);
                mHandler.removeCallbacks(this);
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            // Query the content provider off the UI thread.
            mAsyncTaskExecutor.submit(Tasks.CHECK_CONTENT_AFTER_CHANGE,
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        public Boolean doInBackground(Void... params) {
                            return queryHasContent(mVoicemailUri);
                        }

                        @Override
                        public void onPostExecute(Boolean result) {
                            if (result) {
                                // A change that arrives after the timeout or destroy() is ignored
                                // here. So is any further change after content was found, so the
                                // player is prepared only once per request.
                                if (mResultStillPending.getAndSet(false)) {
                                    unregisterContentObserver(FetchResultHandler.this);
                                    postSuccessfullyFetchedContent();
                                }
                            } else {
                                // A change without content shows the action dialog but leaves the
                                // pending flag set. The observer stays registered and the timeout
                                // will still fire later.
                                checkThatWeHaveAction();
                            }
                        }
                    });
        }
    }

    /**
     * Schedules slider refreshes on the shared pool while playing. mLock guards mScheduledFuture
     * against the UI thread.
     */
    private final class PositionUpdater implements Runnable {
        private final Object mLock = new Object();
        private final ScheduledExecutorService mExecutorService;
        private final int mPeriodMillis;
        private final Runnable mSetClipPostitionRunnable = new Runnable() {
            @Override
            public void run() {
                int currentMillis;
                synchronized (mLock) {
                    // stopUpdating() clears mScheduledFuture under the same lock. A tick already
                    // queued on the UI thread therefore stops here instead of moving the slider
                    // after a stop or pause. handleError() stops the updater before resetting the
                    // player, so this check also keeps a queued tick from reading a reset
                    // player.
                    if (mScheduledFuture == null) {
                        // Stop updating was called before we got on the UI thread.
                        return;
                    }
                    currentMillis = mPlayer.getCurrentPosition();
                }
                setClipPosition(currentMillis, mDuration.get());
            }
        };
        private ScheduledFuture<?> mScheduledFuture;

        public PositionUpdater(ScheduledExecutorService executorService, int periodMillis) {
            mExecutorService = executorService;
            mPeriodMillis = periodMillis;
        }

        @Override
        public void run() {
            // Runs on the scheduled pool thread. Views may only be touched on the UI thread, so
            // the real work is posted there.
            runOnUiThread(mSetClipPostitionRunnable);
        }

        public void startUpdating(int start, int end) {
            synchronized (mLock) {
                if (mScheduledFuture != null) {
                    // cancel(false) lets a tick that is already running finish. Replacing the old
                    // future keeps at most one repeating task alive.
                    mScheduledFuture.cancel(false);
                }
                // Zero initial delay updates the slider at once, then every mPeriodMillis. With 33
                // ms that is about 30 updates per second.
                mScheduledFuture = mExecutorService.scheduleAtFixedRate(this,
                        0, mPeriodMillis, TimeUnit.MILLISECONDS);
            }
        }

        public void stopUpdating() {
            synchronized (mLock) {
                if (mScheduledFuture != null) {
                    mScheduledFuture.cancel(false);
                    mScheduledFuture = null;
                }
            }
        }
    }

    /**
     * Pauses during scrubbing and resumes afterwards if playback was running.
     */
    private class PlaybackPositionListener implements SeekBar.OnSeekBarChangeListener {
        private boolean mShouldResumePlaybackAfterSeeking;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {

            if (fromUser) {
                // We are scrubbing so update the time label as the user is
                // scrubbing.
                setClipPosition(seekBar.getProgress(), seekBar.getMax());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Pauses while the thumb is dragged so updater ticks do not pull it back. The flag
            // remembers whether to resume afterwards.
            if (mPlayer.isPlaying()) {
                mShouldResumePlaybackAfterSeeking = true;
                stopPlaybackAtPosition(mPlayer.getCurrentPosition(), mDuration.get());
            } else {
                // Paused: stay paused after seeking.
                mShouldResumePlaybackAfterSeeking = false;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mPlayer.isPlaying()) {
                stopPlaybackAtPosition(mPlayer.getCurrentPosition(), mDuration.get());
            }
            if (mShouldResumePlaybackAfterSeeking) {
                // Restarts from where the thumb was released.
                resetPrepareStartPlaying(getDesiredClipPosition());
            }
        }
    }

    /**
     * mIncrease chooses the direction of a fixed-size position step.
     */
    private class RateChangeListener implements View.OnClickListener {
        private static final double SETPLENGTH = 0.1;
        private final boolean mIncrease;

        public RateChangeListener(boolean increase) {
            mIncrease = increase;
        }

        @Override
        public void onClick(View v) {
            int pos;
            // While playing, the step starts from the player position. While paused, it starts
            // from the slider.
            if (mPlayer.isPlaying()) {
                pos = mPlayer.getCurrentPosition();
            } else {
                pos = mPlaybackSeek.getProgress();
            }
            // Get the according step length
            double changed = mPlayer.getDuration() * SETPLENGTH;
            if (true == mIncrease) {
                pos += (int) changed;
            } else {
                pos -= (int) changed;
            }

            // The result is kept within [0, duration] before seeking.
            if (pos <= 0) {
                pos = 0;
            }

            if (pos > mPlayer.getDuration()) {
                pos = mPlayer.getDuration();
            }
            mPlayer.seekTo(pos);
            setClipPosition(pos, mPlayer.getDuration());
        }
    }

    /**
     * Toggles between pausing at the current position and starting from the slider position.
     */
    private class StartStopButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (mPlayer.isPlaying()) {
                stopPlaybackAtPosition(mPlayer.getCurrentPosition(),
                        mDuration.get());
            } else {
                resetPrepareStartPlaying(getDesiredClipPosition());
            }
        }
    }

    private class SpeakerphoneListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // AudioManager's speakerphone setting is device-wide routing, not a property of this
            // player.
            final boolean previousState = isSpeakerPhoneOn();
            setSpeakerPhoneOn(!previousState);
        }
    }

    private class MediaPlayerErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Error handling touches views, so it is posted to the UI thread.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Exception e = new IllegalStateException(
                            "MediaPlayer error listener invoked");
                    handleError(e);
                }
            };
            runOnUiThread(runnable);

            // Don't bother calling onCompletion.
            return true;
        }
    }

    /**
     * Completion resets the slider to 0 and shows the play icon.
     */
    private class MediaPlayerCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(final MediaPlayer mp) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleCompletion(mp);
                }
            });
        }
    }

    private class MediaPlayerSeekListener implements MediaPlayer.OnSeekCompleteListener {
        @Override
        public void onSeekComplete(final MediaPlayer mp) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Seek completion reuses handlePrepared(). Every finished seek therefore hides
                    // the notification and shows the time labels again.
                    handlePrepared(mp);
                }
            });
        }
    }

    /**
     * Preparation only hides the notification area. Playback is started by the user.
     */
    private class MediaPlayerReadyListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(final MediaPlayer mp) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handlePrepared(mp);
                }
            });
        }
    }

}
