/*
 * Maps dial-pad button view ids and dial characters to DTMF tone codes and plays them through one
 * ToneGenerator on the music stream. resume() creates the generator and pause() releases it, each
 * on a new thread. play and stop also hand their generator calls to new threads, and every one of
 * those threads takes mToneGeneratorLock, so creating, releasing, starting and stopping the
 * generator never overlap. Until a resume thread has built the generator, and after pause releases
 * it, play calls produce no sound because the generator is null.
 */
package com.sonyericsson.android.socialphonebook.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.Settings;

import com.sonyericsson.android.socialphonebook.R;

import java.util.HashMap;

/**
 * Plays dial tones.
 */
public class PlayTone {
    /**
     * TAG for logs.
     */
    private static final String TAG = "PlayTone";

    /** The tone volume relative to other sounds in the stream */
    private static final int TONE_RELATIVE_VOLUME = 50;

    /** The tone length ms */
    private static final int TONE_LENGTH_MS = 100;

    /** The stream type used for dial tones. */
    private static final int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_MUSIC;

    /**
     * Set to null by destroy(); doPlayTone and the resume thread check it before use, so nothing
     * plays or is created after that.
     */
    private Activity mActivity;
    /**
     * Null before the first resume, after pause, or when creation failed; read and written only
     * while holding mToneGeneratorLock.
     */
    private ToneGenerator mToneGenerator;
    private Object mToneGeneratorLock = new Object();

    /**
     * Static tables filled once in the static block below. Both hold the same twelve tone codes,
     * keyed either by button view id or by dial character, with '#' mapped to TONE_DTMF_P and '*'
     * to TONE_DTMF_S.
     */
    private static HashMap<Integer, Integer> sViewIdToneMap = new HashMap<Integer, Integer>();
    private static HashMap<Character, Integer> sDigitToneMap;

    /**
     * Fill with keyboard tones.
     */
    static {
        sViewIdToneMap.put(R.id.one, ToneGenerator.TONE_DTMF_1);
        sViewIdToneMap.put(R.id.two, ToneGenerator.TONE_DTMF_2);
        sViewIdToneMap.put(R.id.three, ToneGenerator.TONE_DTMF_3);
        sViewIdToneMap.put(R.id.four, ToneGenerator.TONE_DTMF_4);
        sViewIdToneMap.put(R.id.five, ToneGenerator.TONE_DTMF_5);
        sViewIdToneMap.put(R.id.six, ToneGenerator.TONE_DTMF_6);
        sViewIdToneMap.put(R.id.seven, ToneGenerator.TONE_DTMF_7);
        sViewIdToneMap.put(R.id.eight, ToneGenerator.TONE_DTMF_8);
        sViewIdToneMap.put(R.id.nine, ToneGenerator.TONE_DTMF_9);
        sViewIdToneMap.put(R.id.zero, ToneGenerator.TONE_DTMF_0);
        sViewIdToneMap.put(R.id.pound, ToneGenerator.TONE_DTMF_P);
        sViewIdToneMap.put(R.id.star, ToneGenerator.TONE_DTMF_S);

        sDigitToneMap = new HashMap<Character, Integer>();

        sDigitToneMap.put('1', ToneGenerator.TONE_DTMF_1);
        sDigitToneMap.put('2', ToneGenerator.TONE_DTMF_2);
        sDigitToneMap.put('3', ToneGenerator.TONE_DTMF_3);
        sDigitToneMap.put('4', ToneGenerator.TONE_DTMF_4);
        sDigitToneMap.put('5', ToneGenerator.TONE_DTMF_5);
        sDigitToneMap.put('6', ToneGenerator.TONE_DTMF_6);
        sDigitToneMap.put('7', ToneGenerator.TONE_DTMF_7);
        sDigitToneMap.put('8', ToneGenerator.TONE_DTMF_8);
        sDigitToneMap.put('9', ToneGenerator.TONE_DTMF_9);
        sDigitToneMap.put('0', ToneGenerator.TONE_DTMF_0);
        sDigitToneMap.put('#', ToneGenerator.TONE_DTMF_P);
        sDigitToneMap.put('*', ToneGenerator.TONE_DTMF_S);

    }

    /**
     * Creates a tone player.
     * @param aActivity launching activity.
     */
    public PlayTone(Activity aActivity) {
        mActivity = aActivity;
    }

    /**
     * Prepares for destruction.
     */
    public void destroy() {
        mActivity = null;
    }

    /**
     * Initiate dial tone. Must be called on Activity.resume.
     */
    public void resume() {
        // The generator is built off the calling thread. If the constructor throws a
        // RuntimeException, the field stays null and later plays are silently skipped until the
        // next resume succeeds.
        new Thread() {
            @Override
            public void run() {
                synchronized (mToneGeneratorLock) {
                    if (mToneGenerator == null && mActivity != null && !mActivity.isFinishing()) {
                        try {
                            mToneGenerator = new ToneGenerator(DIAL_TONE_STREAM_TYPE,
                                    TONE_RELATIVE_VOLUME);
                            // Points the hardware volume keys at the stream the tones play on.
                            mActivity.setVolumeControlStream(DIAL_TONE_STREAM_TYPE);
                        } catch (RuntimeException e) {
                            SpbLog.e(TAG, "Exception caught when creating local tone generator: "
                                    + e);
                            mToneGenerator = null;
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Release dial tone. Must be called on Activity.pause().
     */
    public void pause() {
        // Releasing under the same lock means a play or stop thread that runs afterwards sees null
        // and does nothing.
        new Thread() {
            @Override
            public void run() {
                synchronized (mToneGeneratorLock) {
                    if (mToneGenerator != null) {
                        mToneGenerator.release();
                        mToneGenerator = null;
                    }
                }
            }
        }.start();
    }

    /**
     * Plays a view id key.
     * @param aViewId identifier for the digit to play.
     */
    public void play(int aViewId) {
        // View ids with no mapping are ignored, so non-dial buttons can be passed in safely.
        if (sViewIdToneMap.containsKey(aViewId)) {
            doPlayTone(sViewIdToneMap.get(aViewId));
        }
    }

    /**
     * Plays a digit key
     * @param aDigit the digit.
     */
    public void play(char aDigit) {
        // For example '5' plays TONE_DTMF_5, while a character such as 'a' has no entry and plays
        // nothing.
        if (sDigitToneMap.containsKey(aDigit)) {
            doPlayTone(sDigitToneMap.get(aDigit));
        }
    }

    /**
     * Stops the dial tone.
     */
    public void stop() {
        new Thread() {
            @Override
            public void run() {
                synchronized (mToneGeneratorLock) {
                    if (mToneGenerator != null) {
                        mToneGenerator.stopTone();
                    }
                }
            }
        }.start();
    }

    /**
     * Plays a digit tone.
     * @param aTone the tone to play.
     */
    private void doPlayTone(final int aTone) {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }

        // When the setting is absent the default of 1 counts as enabled.
        boolean isDtmfOn = (Settings.System.getInt(mActivity.getContentResolver(),
                Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1);
        if (!isDtmfOn) {
            // Touch beep is disabled. Play no DTMF tones
            return;
        }
        AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        // Normal ringer mode is the only mode in which a tone is played.
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
                || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            // Silent mode. Play no DTMF tones
            return;
        }
        // The generator call runs on a new thread, so the caller does not wait while a resume or
        // pause thread holds the lock.
        new Thread() {
            @Override
            public void run() {

                synchronized (mToneGeneratorLock) {
                    if (mToneGenerator != null) {
                        // The tone ends on its own after TONE_LENGTH_MS (100 ms) unless stop()
                        // ends it sooner.
                        mToneGenerator.startTone(aTone, TONE_LENGTH_MS);
                    }
                }
            }
        }.start();
    }
}
