/*
 * Runs a dialer screen: a digit field, twelve dialpad keys, a delete button, an optional toggle
 * button and a result list that ResultListManager fills from the current digits. Clicks, long
 * clicks, touches and hardware keys from the dialpad views all reach keyPressed, which feeds a
 * synthetic key-down into the digit field, so on-screen and hardware input share one editing path.
 * Each text change then passes through the watchers, which refresh the list, show or hide the call
 * button, resize the text and enable or disable delete. Dial or view intents can prefill the
 * digits, and mDigitsFilledByIntent keeps special-sequence handling off until the user presses a
 * key. A background HandlerThread reads the call state and posts a hint to a main-thread handler,
 * while an AsyncTask cuts the dialpad backgrounds from the theme; onDestroy undoes all of this
 * wiring.
 */
package com.sonyericsson.android.socialphonebook;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.Process;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.android.socialphonebook.legacy.TelephonyStub;
import com.sonyericsson.android.socialphonebook.smartsearch.LocaleUtil;
import com.sonyericsson.android.socialphonebook.smartsearch.ResultListManager;
import com.sonyericsson.android.socialphonebook.ui.widget.CallButtonView;
import com.sonyericsson.android.socialphonebook.util.CommonCodeUtil;
import com.sonyericsson.android.socialphonebook.util.PlayTone;
import com.sonyericsson.android.socialphonebook.util.SemcPhoneNumberFormattingTextWatcher;
import com.sonyericsson.android.socialphonebook.util.SpbLog;
import com.sonyericsson.theme.RuntimeThemeConfiguration;
import com.sonyericsson.theme.RuntimeThemeInfo;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Smart search activity.
 *
 */
public class SmartSearchActivity extends ListActivity implements View.OnClickListener,
        View.OnTouchListener,
        View.OnLongClickListener,
        View.OnKeyListener,
        Animation.AnimationListener {
    /**
     * Log tag.
     */
    private static final String TAG = "SmartSearchActivity";

    /**
     * call log list empty hold.
     */
    public static final String CALL_LOG_EMPTY = "callLogEmptyItem";

    /**
     * CalllogList state hold.
     */
    public static final String LIST_STATE_KEY = "listStatusItem";

    /**
     * Number of dialpad keys.
     */
    private static final int TWELVE_KEY_VIEWS_SIZE = 12;

    /**
     * @see Activity#onSaveInstanceState(Bundle).
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // ListActivity saves its own state first. The list's scroll state is then kept both in
        // mListState and in the bundle under LIST_STATE_KEY, so restoreListState can apply it
        // later.
        super.onSaveInstanceState(outState);
        mListState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE_KEY, mListState);
        outState.putBoolean(CALL_LOG_EMPTY, mCallLogEmpty);
        SpbLog.d(TAG, "onSaveInstanceState mCallLogEmpty=" + mCallLogEmpty);
        // The intent flag is read back in onCreate, not in onRestoreInstanceState. It has to be in
        // place before the text watchers see any text.
        outState.putBoolean(PREF_DIGITS_FILLED_BY_INTENT, mDigitsFilledByIntent);
    }

    /**
     * @see Activity#onRestoreInstanceState(Bundle).
     */
    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        SpbLog.begin(TAG);
        super.onRestoreInstanceState(icicle);
        // This only stores the saved scroll state. Nothing is applied to the list until
        // restoreListState is called.
        mListState = icicle.getParcelable(LIST_STATE_KEY);
        mCallLogEmpty = icicle.getBoolean(CALL_LOG_EMPTY);
        SpbLog.d(TAG, "onRestoreInstanceState mCallLogEmpty=" + mCallLogEmpty);
        SpbLog.end(TAG);
    }

    // Maps the dialpad key views to the key codes they produce.
    private static HashMap<Integer, Integer> sViewIdKeyCodeMap = new HashMap<Integer, Integer>();

    /**
     * Fills the view id to key code map.
     */
    static {
        // Every id that onClick routes to keyPressed must have an entry here. keyPressed takes an
        // int, so a missing id would unbox a null from get and throw.
        sViewIdKeyCodeMap.put(R.id.one, KeyEvent.KEYCODE_1);
        sViewIdKeyCodeMap.put(R.id.two, KeyEvent.KEYCODE_2);
        sViewIdKeyCodeMap.put(R.id.three, KeyEvent.KEYCODE_3);
        sViewIdKeyCodeMap.put(R.id.four, KeyEvent.KEYCODE_4);
        sViewIdKeyCodeMap.put(R.id.five, KeyEvent.KEYCODE_5);
        sViewIdKeyCodeMap.put(R.id.six, KeyEvent.KEYCODE_6);
        sViewIdKeyCodeMap.put(R.id.seven, KeyEvent.KEYCODE_7);
        sViewIdKeyCodeMap.put(R.id.eight, KeyEvent.KEYCODE_8);
        sViewIdKeyCodeMap.put(R.id.nine, KeyEvent.KEYCODE_9);
        sViewIdKeyCodeMap.put(R.id.zero, KeyEvent.KEYCODE_0);
        sViewIdKeyCodeMap.put(R.id.pound, KeyEvent.KEYCODE_POUND);
        sViewIdKeyCodeMap.put(R.id.star, KeyEvent.KEYCODE_STAR);
    }

    /**
     * @see Activity#onCreate(Bundle).
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The qwerty layout is used only when a hardware qwerty keyboard is exposed and the screen
        // is not in portrait. Every other case uses the standard layout.
        if (isQwertyKeyboardOpen() && !isPortraitMode()) {
            setContentView(R.layout.smart_search_qwerty);
        } else {
            setContentView(R.layout.smart_search);
        }
        if (icicle != null) {
            // The flag is restored before resolveIntent runs, so the flag can survive a
            // recreation.
            mDigitsFilledByIntent = icicle.getBoolean(PREF_DIGITS_FILLED_BY_INTENT);
        }
        mPlayTone = new PlayTone(this);
        mListView = getListView();
        mDigitsAndBackspace = findViewById(R.id.digitsAndBackspace);
        mDialpadEdit = (DialpadEditText)findViewById(R.id.digits);
        mDelete = findViewById(R.id.deleteButton);
        mDialpad = findViewById(R.id.dialpad);
        mToggleButton = (ImageButton)findViewById(R.id.toggleButton);

        // This formatting watcher is registered before the InputFieldTextWater added in
        // onPostCreate, so it receives changes first. Both watchers are kept in
        // mDialpadEditTextWatchers so onDestroy can remove exactly these.
        TextWatcher textWatcher = new SemcPhoneNumberFormattingTextWatcher();
        mDialpadEditTextWatchers.add(textWatcher);
        mDialpadEdit.addTextChangedListener(textWatcher);
        mDialpadEdit.setOnKeyListener(this);
        mDialpadEdit.setOnClickListener(this);
        // DialerKeyListener accepts only dialer characters. The subclass reports TYPE_NULL as its
        // input type, so the field asks for no text keyboard; onWindowFocusChanged also hides any
        // soft input.
        mDialpadEdit.setKeyListener(new TwelveDialerKeyListener());
        mDelete.setOnClickListener(this);
        mDelete.setOnLongClickListener(this);
        mDelete.setOnKeyListener(this);
        // Only some layouts contain the toggle button, so every use of it is guarded by a null
        // check.
        if (mToggleButton != null) {
            mToggleButton.setOnClickListener(this);
        }

        final View dialpadTextfieldBottomLayer =
                findViewById(R.id.dial_textfield_bottom_layer);
        if (dialpadTextfieldBottomLayer != null) {
            dialpadTextfieldBottomLayer.setOnClickListener(this);
        }
        // The key array must be filled before listeners are attached. setTwelveKeyViewsListener
        // calls methods on each entry, so all twelve key ids must exist in whichever layout was
        // inflated.
        initTwelveKeyViews();
        setTwelveKeyViewsListener();
        // When a hardware keyboard is exposed, the dialpad is animated away at startup. It
        // reappears through the toggle button or a touch on the digit field.
        if (isQwertyKeyboardOpen()) {
            minimizeDialpad();
        }

        // The list manager needs the list view, so it is created after the views are found.
        // onResume and the text watcher both rely on it being set.
        mListManager = new ResultListManager(this, mListView);

        // This must run after mDialpad is assigned, because the labels are looked up inside the
        // dialpad view.
        findSearchLabels();
        // The background handler must exist before onResume posts the call-state check to it.
        initHandler();
        // Theme backgrounds are cut only in portrait or with the qwerty keyboard open; in other
        // cases the layers keep the backgrounds from their layout. The task is stored so onDestroy
        // can cancel it.
        if (isPortraitMode() || isQwertyKeyboardOpen()) {
            mTask = new SetupDialpadBackgroundTask(this).execute();
        }

        // When this activity is hosted inside SocialPhonebookActivity, the call button lives in
        // the parent's layout. It is wired to this activity, and it is shown right away if the
        // field already has digits.
        final Activity parent = getParent();
        if (parent != null && parent instanceof SocialPhonebookActivity) {
            mCallButton = (CallButtonView)((SocialPhonebookActivity)parent).findViewById(
                    R.id.call_button);
            mCallButton.setEditText(mDialpadEdit);
            mCallButton.setOnClickListener(this);
            if (!TextUtils.isEmpty(mDialpadEdit.getText())) {
                mCallButton.animateShow();
            }
        }

        // resolveIntent returns true when the parent's intent carries EXTRA_IGNORE_STATE. Only
        // when that is false is the saved view state restored here.
        if (!resolveIntent()) {
            if (icicle != null) {
                super.onRestoreInstanceState(icicle);
            }
        }

        // The field's own onTouchEvent is called directly, and true is returned so the event is
        // not handled a second time. Any touch on the field also brings back a minimized dialpad.
        mDialpadEdit.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                mDialpadEdit.onTouchEvent(event);
                if (isDialpadMinimized()) {
                    maximizeDialpad();
                }
                return true;
            }
        });
    }

    /**
     * Adjust Dialpad layout for Japan specific requirements.
     * @param rlm ResultListManager
     */
    private void adjustDialpadForJapan(ResultListManager rlm) {
        // Outside the market reported by LocaleUtil.isJapanMarket, the labels are left untouched.
        // Inside it, labels are shown only when both the configuration and the list manager report
        // smart search on. reloadSettings runs first so the manager's answer reflects the current
        // settings.
        boolean smartSearchEnabled;
        // Show the search labels only when smart search is enabled
        if (LocaleUtil.isJapanMarket(this)) {
            smartSearchEnabled =
                    Configuration.getInstance(this).getEnableSmartSearch(
                            true);
            if (!smartSearchEnabled) {
                setSearchLableVisibility(View.GONE);
            } else {
                rlm.reloadSettings();
                if (!rlm.isSmartSearchEnabled()) {
                    setSearchLableVisibility(View.GONE);
                } else {
                    setSearchLableVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * SearchLable Visibility
     * @param visibilitiy View.VISIBLE || View.GONE
     */
    public void setSearchLableVisibility(int visibilitiy) {
        // Show or hide hiragana labels
        for (int i = 0; i < TWELVE_KEY_VIEWS_SIZE; i++) {
            // Index i follows the order built in findSearchLabels, where slots 9 and 11 are null
            // and are skipped. A label becomes visible only if VISIBLE is requested, the prompt
            // array exists and its entry i is not empty. For example, an empty string at index 10
            // hides the zero key's label.
            if (mSearchLabels[i] != null) {
                TextView view = (TextView)mSearchLabels[i];
                if (visibilitiy == View.VISIBLE && mPromptLables != null
                        && !TextUtils.isEmpty(mPromptLables[i])) {
                    view.setText(mPromptLables[i]);
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Slots follow keypad reading order: 0 to 8 are keys one to nine, 9 is the star position, 10
     * is zero and 11 is the pound position. This order differs from mTwelveKeyViews, which starts
     * with zero, so indices in the two arrays do not line up.
     */
    private void findSearchLabels() {
        mSearchLabels[0] = mDialpad.findViewById(R.id.oneSearchLabel);
        mSearchLabels[1] = mDialpad.findViewById(R.id.twoSearchLabel);
        mSearchLabels[2] = mDialpad.findViewById(R.id.threeSearchLabel);
        mSearchLabels[3] = mDialpad.findViewById(R.id.fourSearchLabel);
        mSearchLabels[4] = mDialpad.findViewById(R.id.fiveSearchLabel);
        mSearchLabels[5] = mDialpad.findViewById(R.id.sixSearchLabel);
        mSearchLabels[6] = mDialpad.findViewById(R.id.sevenSearchLabel);
        mSearchLabels[7] = mDialpad.findViewById(R.id.eightSearchLabel);
        mSearchLabels[8] = mDialpad.findViewById(R.id.nineSearchLabel);
        mSearchLabels[9] = null;
        mSearchLabels[10] = mDialpad.findViewById(R.id.zeroSearchLabel);
        mSearchLabels[11] = null;

        mPromptLables = getResources()
                .getStringArray(R.array.spb_arrays_dialpad_prompt_label_characters_txt);
        // The prompt array must line up one to one with the twelve label slots. Any other length
        // sets it to null, which setSearchLableVisibility treats as "hide every label".
        if (mPromptLables.length != 12) {
            mPromptLables = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPlayTone.resume();
        // This flag is only ever set to true, so from the first resume onward every text change
        // refreshes the list.
        mActivityResumed = true;
        final Activity parent = getParent();
        if (parent != null && parent instanceof SocialPhonebookActivity) {
            // getAndClearDialUri consumes the URI, so a pending dial request re-runs resolveIntent
            // once. resolveIntent reads the parent's intent again rather than this URI value.
            final Uri dialUri = ((SocialPhonebookActivity)parent).getAndClearDialUri();
            if (dialUri != null) {
                resolveIntent();
            }
        }

        // The call-state query runs on the background handler thread. The result goes back through
        // mMyHandler, which changes the hint on the thread that created the activity; -1 means no
        // hint.
        mHandler.post(new Runnable() {
            public void run() {
                int hintId = -1;
                if (phoneIsInUse()) {
                    hintId = R.string.dialerDialpadHintText;
                }

                Message msg = mMyHandler.obtainMessage(HANDLER_MESSAGE_SET_INPUTEDIT_HINT);
                msg.arg1 = hintId;
                mMyHandler.sendMessage(msg);
            }
        });
        // The delete button's state is synced with the text, which may have changed while the
        // activity was paused.
        updateDeleteButtonEnabled();
        adjustDialpadForJapan(mListManager);

        // A false mShowDialerFlag, set through updateShowDialerFlag, skips forcing the dialpad
        // visible. Because it is reset to true on the next line, only this one resume is affected.
        if (mShowDialerFlag && !isQwertyKeyboardOpen()) {
            mDialpad.setVisibility(View.VISIBLE);
            if (mToggleButton != null) {
                mToggleButton.setImageResource(R.drawable.spb_minimize_dialer);
            }
        }
        mShowDialerFlag = true;
        mListManager.onResume();
        // The list is refreshed from the current digits, because text changes made before the
        // first resume did not trigger a refresh.
        mListManager.onRefresh(getDialpadEditText());
        setDialpadEditTextSize();
        focusDialpadEdit();
        // While this is false, onKeyDown and onKeyUp only log a warning and swallow the key.
        mActivityActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPlayTone.pause();
        mListManager.onPause();
        SpecialCharSequenceMgr.onPause();
        mActivityActive = false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This watcher is added only after onCreate has finished. Text set during onCreate, such
        // as a number from resolveIntent, therefore triggers no special-sequence check, list
        // refresh or call-button change.
        TextWatcher textWatcher = new InputFieldTextWater();
        mDialpadEditTextWatchers.add(textWatcher);
        mDialpadEdit.addTextChangedListener(textWatcher);
    }

    /**
     * @see Activity#onDestroy().
     */
    @Override
    public void onDestroy() {
        // The call button belongs to the parent's layout and can outlive this activity, so its
        // click listener and resources are released here.
        if (mCallButton != null) {
            mCallButton.setOnClickListener(null);
            mCallButton.destroy();
        }

        // Cancelling the task keeps onPostExecute from running for this instance. onPostExecute
        // also checks isFinishing on its own.
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }

        mPlayTone.destroy();
        // Quitting the looper ends the background thread, and any posted call-state runnables that
        // have not run are dropped.
        quitHandler();

        // Only the watchers this activity added are removed, using the list filled in onCreate and
        // onPostCreate.
        for (TextWatcher textWatcher : mDialpadEditTextWatchers) {
            mDialpadEdit.removeTextChangedListener(textWatcher);
        }
        mDialpadEditTextWatchers.clear();

        mDialpadEdit.setOnKeyListener(null);
        mDialpadEdit.setOnClickListener(null);
        mDialpadEdit.setOnTouchListener(null);
        mDialpadEdit = null;

        mDelete.setOnClickListener(null);
        mDelete.setOnLongClickListener(null);
        mDelete.setOnKeyListener(null);
        mDelete = null;

        if (mToggleButton != null) {
            mToggleButton.setOnClickListener(null);
        }

        final View dialpadTextfieldBottomLayer =
                findViewById(R.id.dial_textfield_bottom_layer);
        if (dialpadTextfieldBottomLayer != null) {
            dialpadTextfieldBottomLayer.setOnClickListener(null);
        }

        removeTwelveKeyViewsListener();
        mTwelveKeyViews = null;
        SpecialCharSequenceMgr.onDestroy();
        // These bitmaps are created by SetupDialpadBackgroundTask and stored on the activity. They
        // are recycled here because nothing else owns them.
        if (mDialpadBackgroundBitmap != null) {
            mDialpadBackgroundBitmap.recycle();
            mDialpadBackgroundBitmap = null;
        }

        if (mDialpadEditBackgroundBitmap != null) {
            mDialpadEditBackgroundBitmap.recycle();
            mDialpadEditBackgroundBitmap = null;
        }

        if (mListView != null) {
            mListView.setAdapter(null);
            mListView.setOnItemClickListener(null);
            mListView.setOnCreateContextMenuListener(null);
            mListView.setOnScrollListener(null);
            mListView = null;
        }

        // The list manager is shut down after its list view's adapter and listeners have been
        // detached.
        mListManager.onDestroy();
        mListManager = null;
        mDigitsAndBackspace = null;
        mDialpad = null;
        super.onDestroy();
    }

    /**
     * Restore List State.
     */
    public void restoreListState() {
        // The saved scroll position is applied once. mListState is then cleared, so later calls do
        // nothing until a new state is saved or restored.
        SpbLog.begin(TAG);
        if (mListState != null) {
            SpbLog.d(TAG, "restoreListState start");
            getListView().onRestoreInstanceState(mListState);
            mListState = null;
            SpbLog.end(TAG);
        }
    }

    /**
     * @see Activity#onPrepareOptionsMenu(Menu).
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The list currently shown gets the first chance to build the menu. If it does not handle
        // it, the default Activity behaviour runs.
        boolean handled = mListManager.getCurrentList().onPrepareOptionsMenu(menu);
        return handled ? true : super.onPrepareOptionsMenu(menu);
    }

    /**
     * @see Activity#onOptionsItemSelected(MenuItem).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = mListManager.getCurrentList().onOptionsItemSelected(item);
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * @see Activity#onCreateOptionsMenu(Menu).
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = mListManager.getCurrentList().onCreateOptionsMenu(menu);
        return handled ? true : super.onCreateOptionsMenu(menu);
    }

    /**
     * @see Activity#onContextItemSelected(MenuItem).
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The activity starts the items' intents itself, as the menu's own context may not.
        if (item.getIntent() != null) {
            // The activity launches the item's intent itself and reports the item as handled, so
            // the current list never sees it.
            startActivity(item.getIntent());
            return true;
        }
        boolean handled = mListManager.getCurrentList().onContextItemSelected(item);
        return handled ? true : super.onContextItemSelected(item);
    }

    /**
     * Whether call log is empty or not.
     */
    public boolean mCallLogEmpty = true;

    private ResultListManager mListManager;

    private ListView mListView;

    private View mDigitsAndBackspace;

    private DialpadEditText mDialpadEdit;

    private View mDialpad;

    private View mDelete;

    private ImageButton mToggleButton;

    /**
     * This holds the list scroll state between a save or restore and the next restoreListState
     * call.
     */
    private Parcelable mListState = null;

    private PlayTone mPlayTone;

    private CallButtonView mCallButton;

    /**
     * This handler is bound to the background HandlerThread from initHandler. It is null until
     * initHandler runs and again after quitHandler.
     */
    private Handler mHandler;

    private AsyncTask mTask;

    /**
     * placeCall and callVoicemail set this before clearing the digits. The watcher then hides the
     * call button at once instead of animating it, and clears the flag after that one use.
     */
    private boolean mDirectHideCallButton;

    /**
     * This becomes true at the first onResume and gates the list refresh in InputFieldTextWater.
     */
    private boolean mActivityResumed = false;

    /**
     * True between onResume and onPause. Hardware key handling depends on it.
     */
    private boolean mActivityActive = false;

    private View[] mTwelveKeyViews;

    /**
     * True while the digits came from an intent or saved state. Any key press, click or long click
     * clears it, which turns special-sequence detection back on.
     */
    private boolean mDigitsFilledByIntent;

    /**
     * This extra is read from the parent's intent when the activity is hosted as a child. When
     * true, onCreate skips restoring the saved view state.
     */
    static final String EXTRA_IGNORE_STATE = "ignore-state";

    private static final String PREF_DIGITS_FILLED_BY_INTENT = "pref_digits_filled_by_intent";

    static final String ADD_CALL_MODE_KEY = "add_call_mode";

    private static final int HANDLER_MESSAGE_SET_INPUTEDIT_HINT = 1;

    /**
     * Set from the intent's ADD_CALL_MODE_KEY extra. In this mode, pressing the call key with no
     * digits finishes the activity instead of calling.
     */
    private boolean mIsAddCallMode;

    /**
     * This is true while a minimize or maximize animation is running. It blocks starting another
     * one until onAnimationEnd clears it.
     */
    private boolean mInAnimation;

    private Animation mDialpadInAnim;

    private Animation mDialpadOutAnim;

    private Bitmap mDialpadBackgroundBitmap;

    private Bitmap mDialpadEditBackgroundBitmap;

    private ArrayList<TextWatcher> mDialpadEditTextWatchers = new ArrayList<TextWatcher>();

    /**
     * Cleared only through updateShowDialerFlag. onResume resets it to true after reading it.
     */
    private boolean mShowDialerFlag = true;

    private View[] mSearchLabels = new View[TWELVE_KEY_VIEWS_SIZE];

    /**
     * These are the label texts for the twelve slots of mSearchLabels, or null when the resource
     * array does not have twelve entries.
     */
    private String[] mPromptLables;

    private void initTwelveKeyViews() {
        // Order here is zero to nine, then star, then pound. The array is only used to attach and
        // detach listeners, so this order has no further effect.
        mTwelveKeyViews = new View[TWELVE_KEY_VIEWS_SIZE];
        mTwelveKeyViews[0] = findViewById(R.id.zero);
        mTwelveKeyViews[1] = findViewById(R.id.one);
        mTwelveKeyViews[2] = findViewById(R.id.two);
        mTwelveKeyViews[3] = findViewById(R.id.three);
        mTwelveKeyViews[4] = findViewById(R.id.four);
        mTwelveKeyViews[5] = findViewById(R.id.five);
        mTwelveKeyViews[6] = findViewById(R.id.six);
        mTwelveKeyViews[7] = findViewById(R.id.seven);
        mTwelveKeyViews[8] = findViewById(R.id.eight);
        mTwelveKeyViews[9] = findViewById(R.id.nine);
        mTwelveKeyViews[10] = findViewById(R.id.star);
        mTwelveKeyViews[11] = findViewById(R.id.pound);
    }

    /**
     * Each key gets four listeners: touch plays the key tone, click inserts the character, long
     * click runs the alternate action, and key handles hardware keys while the key view has focus.
     */
    private void setTwelveKeyViewsListener() {
        if (mTwelveKeyViews != null) {
            for (View view : mTwelveKeyViews) {
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
                view.setOnKeyListener(this);
                view.setOnTouchListener(this);
            }
        }
    }

    private void removeTwelveKeyViewsListener() {
        if (mTwelveKeyViews != null) {
            for (View view : mTwelveKeyViews) {
                view.setOnClickListener(null);
                view.setOnLongClickListener(null);
                view.setOnKeyListener(null);
                view.setOnTouchListener(null);
            }
        }
    }

    /**
     * Keys pressed.
     *
     * @param keyCode keyCode
     */
    private void keyPressed(int keyCode) {
        // Any key press counts as user input, so the intent flag is cleared here first. The
        // synthetic down event then goes through the field's key listener, which inserts the
        // character at the cursor, or deletes for KEYCODE_DEL. No matching up event is sent.
        mDigitsFilledByIntent = false;
        vibrate();
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        mDialpadEdit.onKeyDown(keyCode, event);
    }

    /**
     * hanle click event.
     * @see View.OnClickListener#onClick(View).
     */
    public void onClick(View view) {
        switch (view.getId()) {
            // Regular click events
                case R.id.one:
            case R.id.two:
            case R.id.three:
            case R.id.four:
            case R.id.five:
            case R.id.six:
            case R.id.seven:
            case R.id.eight:
            case R.id.nine:
            case R.id.zero:
            case R.id.star:
            case R.id.pound:
                // The view id is turned into a key code, for example R.id.pound becomes
                // KEYCODE_POUND, before keyPressed inserts the character.
                keyPressed(sViewIdKeyCodeMap.get(view.getId()));
                break;
            case R.id.toggleButton:
                toggleDialpadState();
                break;
            // clicking this field maximizes a minimized dialpad
            case R.id.digits:
                if (isDialpadMinimized()) {
                    maximizeDialpad();
                }
                break;
            case R.id.call_button:
            case R.id.call_background:
                mDigitsFilledByIntent = false;
                vibrate();
                placeCall();
                break;
            case R.id.deleteButton:
                // Delete does nothing on an empty field, so no haptic feedback fires there.
                if (getDialpadEditText().length() > 0) {
                    keyPressed(KeyEvent.KEYCODE_DEL);
                }
                break;
            default:
                SpbLog.d(TAG, "unknown clicked");
                break;
        }
    }

    /**
     * handle longClick event.
     * @see #onLongClick().
     */
    public boolean onLongClick(View view) {
        // When false is returned, the view still performs its normal click on release. For
        // example, long-pressing two while digits are present inserts a 2 through onClick.
        mDigitsFilledByIntent = false;
        boolean handled = false;
        Editable digits = mDialpadEdit.getText();
        int id = view.getId();
        switch (id) {
            case R.id.zero:
                // A long press on zero enters a plus sign instead of a 0.
                keyPressed(KeyEvent.KEYCODE_PLUS);
                handled = true;
                break;

            case R.id.one:
                // Voicemail is only dialled when the field is empty. With digits present, false is
                // returned and the click inserts a 1.
                if (digits.length() <= 0) {
                    keyPressed(KeyEvent.KEYCODE_DEL);
                    callVoicemail();
                    handled = true;
                }
                break;

            case R.id.two:
            case R.id.three:
            case R.id.four:
            case R.id.five:
            case R.id.six:
            case R.id.seven:
            case R.id.eight:
            case R.id.nine:
                // Only when there is no number inputed will it operate speeddial
                if (digits.length() <= 0) {
                    // This returns false only when speed dial is disabled in the configuration, in
                    // which case the click inserts the digit.
                    handled = speedDialSoftKeyboard(id);
                }
                break;
            case R.id.star:
                // A long press on star enters a comma instead of an asterisk.
                keyPressed(KeyEvent.KEYCODE_COMMA);
                handled = true;
                break;
            case R.id.deleteButton:
                // Clearing the whole field makes the watcher run its empty-text branch: the call
                // button is hidden and delete is disabled.
                digits.clear();
                handled = true;
                break;
            case R.id.digits:
                handled = false;
                break;
            default:
                break;
        }

        return handled;
    }

    /**
     * The key is turned into its digit, and the number is read from the "speeddial" preferences
     * under "number" plus that digit. For example, R.id.five reads "number5". An unset entry or
     * any other key gives an empty string.
     */
    private String getLongPressNumber(int keyId) {
        String key;
        switch (keyId) {
            case R.id.two:
                key = "2";
                break;

            case R.id.three:
                key = "3";
                break;

            case R.id.four:
                key = "4";
                break;

            case R.id.five:
                key = "5";
                break;

            case R.id.six:
                key = "6";
                break;

            case R.id.seven:
                key = "7";
                break;

            case R.id.eight:
                key = "8";
                break;

            case R.id.nine:
                key = "9";
                break;
            default:
                return "";
        }
        SharedPreferences perference = getSharedPreferences("speeddial", 0);
        String numberkey = "number" + key;
        return perference.getString(numberkey, "");
    }

    /**
     * This is the hardware-key version. It accepts the characters '1' to '9', so unlike the
     * on-screen path it also covers 1. For example, '7' reads "number7", and any other character
     * gives "".
     */
    private String getKeyLongPressNumber(char keyNumber) {
        String string = "";
        if (('1' <= keyNumber) && (keyNumber <= '9')) {
            SharedPreferences perference = getSharedPreferences("speeddial", 0);
            String numberkey = "number" + keyNumber;
            string = perference.getString(numberkey, "");
        }
        return string;
    }

    private boolean isSpeedDialEnabled() {
        // Speed dial is treated as off unless the configuration enables it.
        return Configuration.getInstance(this).getEnableSpeedDial(false);
    }

    private void LaunchSpeedDial(String number) {
        // An assigned number is called straight away. An empty string opens
        // SpeedDialNumberlistActivity instead.
        if (number.length() > 0) {
            CommonCodeUtil.launchCallByNumber(this, number);
        } else {
            Intent speeddialIntent =
                    new Intent(getApplicationContext(), SpeedDialNumberlistActivity.class);
            startActivity(speeddialIntent);
        }
    }

    /**
     * When speed dial is enabled, this returns true even if no number is assigned, because the
     * list activity is opened in that case.
     */
    private boolean speedDialSoftKeyboard(int keyId) {
        boolean hasBeenHandled = false;
        if (isSpeedDialEnabled()) {
            final String number = getLongPressNumber(keyId);
            LaunchSpeedDial(number);

            hasBeenHandled = true;
        }
        return hasBeenHandled;
    }

    /**
     * Like speedDialSoftKeyboard, but the number is looked up by the digit character of the
     * hardware key.
     */
    private boolean speedDialHardKeyboard(char keyNumber) {
        boolean hasBeenHandled = false;
        if (isSpeedDialEnabled()) {
            final String number = getKeyLongPressNumber(keyNumber);
            LaunchSpeedDial(number);
            hasBeenHandled = true;
        }

        return hasBeenHandled;
    }

    /**
     * Determines whether the key entered should be processed by the dialer.
     *
     * @param event key event
     * @return true if the key is a printing key, enter, space or right alt
     */
    private boolean isKeyInsideKeyboard(KeyEvent event) {
        // Keys matched here but not dialable are consumed in onKey on their up event, so they
        // never reach the dialpad views.
        return event.isPrintingKey() || event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_SPACE
                || event.getKeyCode() == KeyEvent.KEYCODE_ALT_RIGHT;
    }

    /**
     * @see View.OnKeyListener#onKey().
     */
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean handle = false;
        final int viewId = view.getId();
        // Repeated events from a held key are not handled here. Long presses are detected in
        // onKeyDown by elapsed time instead.
        if (event.getRepeatCount() > 0) {
            return false;
        }
        // On the digit field, enter and centre are always consumed, and the up event places a call
        // when there are digits. On a key view, the same keys only play and stop the tone and
        // return false, so the view's own click can still insert the digit.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            final int action = event.getAction();
            if (viewId == mDialpadEdit.getId()) {
                if (action == KeyEvent.ACTION_UP) {
                    mDialpadEdit.requestFocus();
                    if (!TextUtils.isEmpty(mDialpadEdit.getText().toString())) {
                        placeCall();
                        return true;
                    }
                }
                return true;
            } else {
                if (action == KeyEvent.ACTION_DOWN) {
                    mPlayTone.play(viewId);
                } else if (action == KeyEvent.ACTION_UP) {
                    mPlayTone.stop();
                }
            }
        } else if (KeyEvent.ACTION_UP == event.getAction()) {
            // getNumber maps the hardware key to its dialable character, which gives the tone to
            // play.
            char c = event.getNumber();
            if (event.getRepeatCount() == 0) {
                if (PhoneNumberUtils.isReallyDialable(c)) {
                    mPlayTone.play(c);
                    // A hardware key is fed into the field only when the event came from a dialpad
                    // key view and the field lacks focus. With focus, the field's own key listener
                    // already handled it.
                    if (sViewIdKeyCodeMap.containsKey(viewId) && !mDialpadEdit.hasFocus()) {
                        keyPressed(keyCode);
                    }
                } else if (isKeyInsideKeyboard(event)) {
                    handle = true;
                }
            }

        } else if (KeyEvent.KEYCODE_DEL == event.getKeyCode() && viewId != R.id.digits) {
            // Delete pressed while a view other than the digit field has focus still removes a
            // character from the field.
            keyPressed(keyCode);

        } else if (KeyEvent.KEYCODE_DPAD_LEFT == event.getKeyCode()) {
            // Keys in the left column (1, 4, 7 and star) pass left-arrow focus to the call button
            // when it is shown.
            if (((viewId == R.id.one) || (viewId == R.id.four)
                    || (viewId == R.id.seven) || (viewId == R.id.star))
                    && (mCallButton != null) && mCallButton.isVisible()) {
                mCallButton.requestFocus();

            } else if (viewId == R.id.digits && mCallButton != null && mCallButton.isVisible()) {
                // From the digit field, left arrow jumps to the call button only when the cursor
                // sits at position 0 with no selection. Otherwise the arrow moves the cursor as
                // usual.
                final int selStart = mDialpadEdit.getSelectionStart();
                final int selEnd = mDialpadEdit.getSelectionEnd();
                if (selEnd == 0 && selStart == 0) {
                    mCallButton.requestFocus();
                }
            }
        }
        return handle;
    }

    /**
     * Handler key up event.
     *
     * @see Activity#onKeyUp().
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        // While inactive, the key is swallowed because result stays true.
        if (!mActivityActive) {
            SpbLog.w(TAG, "onKeyUp after activity paused");
        } else {
            // The current result list can claim any key before the call key is handled here.
            if (mListManager.getCurrentList().onKeyUp(keyCode, event)) {
                return true;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_CALL: {
                    // On CDMA phones the call key always places a call, even in add-call mode and
                    // even with an empty field.
                    if (phoneIsCdma()) {
                        placeCall();
                        return result;
                    }
                    if (mIsAddCallMode
                            && TextUtils.isEmpty(mDialpadEdit.getText().toString())) {
                        finish();
                        return result;
                    }
                    placeCall();

                    return result;
                }
                default:
                    break;
            }
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    private boolean isKeyLongPress(KeyEvent event) {
        // The press counts as long once the time since the key went down reaches the long-press
        // timeout. For example, with a 500 ms timeout, a key down at 1000 ms checked at 1600 ms
        // gives 600, which is at least 500, so the press is long.
        final long keyPressDiff = SystemClock.uptimeMillis() - event.getDownTime();
        return keyPressDiff >= ViewConfiguration.getLongPressTimeout();
    }

    /**
     * @see Activity#onKeyDown(int, KeyEvent).
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (!mActivityActive) {
            SpbLog.w(TAG, "onKeyDown after activity paused");
        } else {
            if (mListManager.getCurrentList().onKeyDown(keyCode, event)) {
                return true;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_CALL: {
                    // A long press of the call key starts a voice command. Whether or not that
                    // succeeds, every call-key down is consumed.
                    if (isKeyLongPress(event)) {
                        final Intent intent = new Intent(Intent.ACTION_VOICE_COMMAND);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                            return result;
                        } catch (ActivityNotFoundException e) {
                            return result;
                        }
                    }
                    return result;
                }
                case KeyEvent.KEYCODE_MENU:
                    // A long press of the menu key is swallowed. A short press falls through to
                    // the default handling.
                    if (event.isLongPress()) {
                        return result;
                    }
                    break;
                default:
                    break;
            }

            // Long press on number keys: voicemail or speed dial
            Editable digits = mDialpadEdit.getText();
            // The length check allows one character in the field, and each handled long press then
            // sends one delete to remove a character before acting.
            boolean hasBeenHandled = false;
            switch (event.getNumber()) {
                case '1':
                    if ((isKeyLongPress(event)) && (digits.length() <= 1)) {
                        keyPressed(KeyEvent.KEYCODE_DEL);
                        callVoicemail();
                        return result;
                    }
                    // Falls through to the speed dial check.
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    if ((isKeyLongPress(event)) && (digits.length() <= 1)) {
                        hasBeenHandled = speedDialHardKeyboard(event.getNumber());
                        if (hasBeenHandled) {
                            keyPressed(KeyEvent.KEYCODE_DEL);
                            return result;
                        }
                    }
                    break;

                default:
                    break;
            }
            // Keys not handled above get the default Activity handling.
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Handle touch event.
     *
     * @see View.OnTouchListener#onTouch().
     */
    public boolean onTouch(View view, MotionEvent event) {
        boolean result;
        final int action = event.getAction();
        // Each touch plays the tone for the touched view's id on down and stops it on up or
        // cancel.
        if (action == MotionEvent.ACTION_DOWN) {
            final int viewId = view.getId();
            mPlayTone.play(viewId);
        } else if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            mPlayTone.stop();
        }
        if (view.getId() == R.id.digits) {
            if (isDialpadMinimized()) {
                maximizeDialpad();
            }
        }
        // Returning false lets the view's click and long-click handling run as well. Focus is then
        // moved back to the digit field so hardware typing lands there.
        result = false;
        focusDialpadEdit();
        return result;
    }

    private synchronized void vibrate() {
        // After onDestroy clears mDialpad, this becomes a no-op.
        if (mDialpad == null) {
            return;
        }
        // FLAG_IGNORE_VIEW_SETTING gives feedback even if the view has haptic feedback turned off.
        mDialpad.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Whenever the window gains focus, soft input for the digit field is hidden and
            // missed-call notifications are cleared.
            final InputMethodManager inputMethodManager = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(mDialpadEdit
                    .getWindowToken(), 0);
            TelephonyStub.clearMissedCallNotifications(this);
        }

    }

    /**
     * Set mIsAddCallMode property and get data form Url.
     */
    private boolean resolveIntent() {
        boolean ignoreState = false;
        // Add-call mode is reset on every call, so it reflects only the intent being read now.
        mIsAddCallMode = false;

        // Find the proper intent
        final Intent intent;
        // As a child activity, the parent's intent is used unless it is null. EXTRA_IGNORE_STATE
        // is only read in this child case, so a top-level activity always returns false.
        if (isChild()) {
            Intent parentIntent = getParent().getIntent();
            if (parentIntent == null) {
                SpbLog.w(TAG, "parent intent is null. so get my own intent.");
                intent = getIntent();
            } else {
                intent = parentIntent;
            }
            ignoreState = intent.getBooleanExtra(EXTRA_IGNORE_STATE, false);
        } else {
            intent = getIntent();
        }

        SpbLog.i(TAG, "==> resolveIntent(): " + "intent: " + intent);

        final String action = intent.getAction();
        if (Intent.ACTION_DIAL.equals(action) || Intent.ACTION_VIEW.equals(action)) {
            mIsAddCallMode = intent.getBooleanExtra(ADD_CALL_MODE_KEY, false);
            Uri uri = intent.getData();
            if (uri != null) {
                String type = intent.getType();
                // For a tel: URI the scheme-specific part is used; for example, tel:12345 fills in
                // 12345. The intent flag is set first so the watchers skip special-sequence
                // handling for this text.
                if ("tel".equals(uri.getScheme())) {
                    String data = uri.getSchemeSpecificPart();
                    mDigitsFilledByIntent = true;
                    setDialpadEditString(data);
                } else if (Phone.CONTENT_ITEM_TYPE.equals(type)
                        || Contacts.CONTENT_ITEM_TYPE.equals(type)) {
                    Cursor c = null;
                    try {
                        // For a phone or contact item, the first row's Phone.NUMBER is used. Query
                        // failures are logged and leave the field unchanged, and the cursor is
                        // closed in every case.
                        c = getContentResolver().query(uri, new String[] { Phone.NUMBER },
                                null, null, null);
                        if (c != null && c.moveToFirst()) {
                            mDigitsFilledByIntent = true;
                            setDialpadEditString(c.getString(0));
                        }
                    } catch (Exception e) {
                        SpbLog.e(TAG, "query phone number failed. " + e);
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
            }
        }

        return ignoreState;
    }

    /**
     * Extra handling for setting dialpad edit string. The number is only used if it has
     * a network portion.
     *
     * @param data The number to populate the dialpad with.
     */
    protected void setDialpadEditString(String data) {
        // extractNetworkPortion only serves as a null check. The text shown is formatNumber
        // applied to the whole input, and it is used only when that result is not empty. The
        // cursor is then placed after the last character.
        String dialString = PhoneNumberUtils.extractNetworkPortion(data);
        if (dialString != null) {
            dialString = PhoneNumberUtils.formatNumber(data);
            if (!TextUtils.isEmpty(dialString)) {
                mDialpadEdit.setText(dialString, TextView.BufferType.EDITABLE);
                mDialpadEdit.setSelection(mDialpadEdit.length());
            }
        }
    }

    private void setDialpadEditTextSize() {
        final Resources r = getResources();
        // The normal size is set before measuring, so the width test always uses the full-size
        // text. This keeps the result from flipping between sizes from one call to the next.
        mDialpadEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                r.getDimensionPixelSize(R.dimen.dialpad_input_text_size));
        String text = mDialpadEdit.getText().toString();
        final int textWidth = mDialpadEdit.getMeasuredTextWidth(text);
        int size;
        int editWidth;

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);

        // The available width is the screen width in portrait, or a fixed dialpad width in
        // landscape, minus the toggle and back button width. For example, a 480 px screen with 120
        // px of buttons leaves 360 px.
        if (isPortraitMode()) {
            editWidth = metric.widthPixels;
            editWidth -= r.getDimensionPixelSize(R.dimen.dialpad_toggle_and_back_button_width);
        } else {
            editWidth = r.getDimensionPixelSize(R.dimen.dialpad_width_land);
            editWidth -= r.getDimensionPixelSize(R.dimen.dialpad_toggle_and_back_button_width);
        }

        // An empty field uses the hint size, and text wider than the available width uses the
        // long-text size. For example, 400 px of text in a 360 px field gets the long size;
        // otherwise the normal size set above stays.
        final int len = text.length();
        size = -1;
        if (len == 0) {
            size = r.getDimensionPixelSize(R.dimen.dialpad_input_hint_text_size);
        } else if (textWidth > editWidth) {
            size = r.getDimensionPixelSize(R.dimen.dialpad_input_long_text_size);
        }
        if (size > 0) {
            mDialpadEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }

    }

    /**
     * Place the call.
     */
    void placeCall() {
        // The number is read before the field is cleared. The flag is set before clearing, so the
        // watcher hides the call button at once.
        final String number = mDialpadEdit.getText().toString();
        mDirectHideCallButton = true;
        mDialpadEdit.getText().clear();
        CommonCodeUtil.launchCallByNumber(this, number);
    }

    /**
     * Clear the digits and call voicemail.
     */
    void callVoicemail() {
        // Like placeCall, the flag is set before clearing so the call button disappears without
        // animation.
        mDirectHideCallButton = true;
        mDialpadEdit.getText().clear();
        CommonCodeUtil.launchVoiceMail(this);
    }

    /**
     * @return true if qwerty keybard is open.
     */
    private boolean isQwertyKeyboardOpen() {
        // The value 1 is Configuration.HARDKEYBOARDHIDDEN_NO, meaning the hardware keyboard is
        // exposed. It must also be a qwerty keyboard.
        return 1 == getResources().getConfiguration().hardKeyboardHidden
                && android.content.res.Configuration.KEYBOARD_QWERTY
                == getResources().getConfiguration().keyboard;
    }

    /**
     * @return true if phone is in use, false else.
     */
    public boolean phoneIsInUse() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Any state other than idle, ringing or off-hook, counts as in use. onResume then shows
        // the dialpad hint text.
        return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * @return true if phone is offhook, false else.
     */
    private boolean phoneIsOffhook() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
    }

    /**
     * @return true if phone type is CDMA, false else.
     */
    private boolean phoneIsCdma() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
    }

    /**
     * Update the enabledness of the "Backspace" button.
     */
    private void updateDeleteButtonEnabled() {
        // An empty field makes the delete button disabled and unfocusable, so D-pad navigation
        // skips it.
        final boolean enabled = (mDialpadEdit.length() != 0);
        mDelete.setEnabled(enabled);
        mDelete.setFocusable(enabled);
    }

    /**
     * Minimize dialpad.
     */
    public void minimizeDialpad() {
        // This returns early while an animation runs or when the dialpad is already hidden. The
        // animation is loaded once and reused, and onAnimationEnd sets GONE when it finishes.
        if (mInAnimation || isDialpadMinimized()) {
            return;
        }
        mInAnimation = true;
        final View v = findViewById(R.id.twelve_key_dialer_layout);

        if (mDialpadOutAnim == null) {
            mDialpadOutAnim = AnimationUtils.loadAnimation(this, R.anim.dialpad_out);
            mDialpadOutAnim.setAnimationListener(this);
        }

        v.startAnimation(mDialpadOutAnim);
    }

    /**
     * Maximize dialpad.
     */
    public void maximizeDialpad() {

        // The dialpad is made visible right away so the in-animation has something to show, unlike
        // minimizing, which hides it only at the end.
        if (mInAnimation || !isDialpadMinimized()) {
            return;
        }
        mInAnimation = true;
        final View v = findViewById(R.id.twelve_key_dialer_layout);

        if (mDialpadInAnim == null) {
            mDialpadInAnim = AnimationUtils.loadAnimation(this, R.anim.dialpad_in);
            mDialpadInAnim.setAnimationListener(this);
        }

        v.startAnimation(mDialpadInAnim);
        mDialpad.setVisibility(View.VISIBLE);
    }

    /**
     * @return true if dialpad is minimized, false else.
     */
    public boolean isDialpadMinimized() {
        // Any visibility other than VISIBLE, including INVISIBLE, counts as minimized.
        return mDialpad.getVisibility() != View.VISIBLE;
    }

    /**
     * On animation end.
     * @see Animation.AnimationListener#onAnimationEnd().
     */
    public void onAnimationEnd(Animation animation) {
        // The animation is identified by reference. Anything other than the out-animation is
        // treated as the in-animation, which restores the toggle icon and focus.
        if (animation == mDialpadOutAnim) {
            mDialpad.setVisibility(View.GONE);
            if (mToggleButton != null) {
                mToggleButton.setImageResource(R.drawable.spb_expand_dialer);
            }
        } else {
            if (mToggleButton != null) {
                mToggleButton.setImageResource(R.drawable.spb_minimize_dialer);
            }
            mDialpadEdit.requestFocus();
        }

        // Clearing the flag here is what allows the next minimize or maximize to start.
        mInAnimation = false;
    }

    public void onAnimationRepeat(Animation animation) {
        // Unused.
    }

    public void onAnimationStart(Animation animation) {
        // Unused.
    }

    /**
     * To toggle dialpad state.
     */
    private void toggleDialpadState() {
        if (isDialpadMinimized()) {
            maximizeDialpad();
        } else {
            minimizeDialpad();
        }
    }

    /**
     * To focus edittext.
     */
    private void focusDialpadEdit() {
        mDialpadEdit.requestFocus();
    }

    /**
     * @return dialpad edittext text.
     */
    public String getDialpadEditText() {
        return mDialpadEdit.getText().toString();
    }

    /**
     * @return true if it is portrait mode, false else.
     */
    public boolean isPortraitMode() {
        final android.content.res.Configuration cfg = getResources().getConfiguration();
        return cfg.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Only for test.
     * @return ResultListManager.
     */
    public ResultListManager getListMgrForTest() {
        return mListManager;
    }

    /**
     * Created without a looper, this handler runs on the thread that builds the activity. It drops
     * messages once the activity is finishing or the digit field has been released. A value of -1
     * clears the hint; any other value is used as a string resource id.
     */
    private final Handler mMyHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (!isFinishing()) {
                switch (msg.what) {
                    case HANDLER_MESSAGE_SET_INPUTEDIT_HINT:
                        if (mDialpadEdit != null) {
                            final int value = msg.arg1;
                            if (value == -1) {
                                mDialpadEdit.setHint(null);
                            } else {
                                mDialpadEdit.setHint(value);
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    };

    private void initHandler() {
        // The thread is created only once and runs at background priority. If no looper comes
        // back, mHandler stays null.
        if (mHandler == null) {
            final HandlerThread thread = new HandlerThread(getClass().getName(),
                    Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            final Looper looper = thread.getLooper();
            if (looper == null) {
                SpbLog.d(TAG, "thread.getLooper() returned null");
            } else {
                mHandler = new Handler(looper);
            }
        }

    }

    private void quitHandler() {
        if (mHandler != null) {
            // Quitting the looper stops the thread. Setting the field to null lets a later
            // initHandler create a new one.
            mHandler.getLooper().quit();
            mHandler = null;
        }
    }

    /**
     * Lock orientation.
     */
    public void lockOrientation() {
        final int currentOrientation = getResources().getConfiguration().orientation;
        int lockedOrientation = currentOrientation;
        // Landscape and portrait become their sensor variants, which allow a 180-degree flip but
        // no change of orientation. Any other value is passed on unchanged.
        if (currentOrientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            lockedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else if (currentOrientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            lockedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }
        setRequestedOrientation(lockedOrientation);
    }

    /**
     * Unlock orientation.
     */
    public void unlockOrientation() {
        // This gives orientation control back to the system.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Forwards results of requests made by the result lists.
     * @see Activity#onActivityResult(int, int, Intent).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SpbLog.d(TAG, " SmartSearchActivity get the activity result :(reqCode=" + requestCode
                + ", rCode=" + resultCode + ")");
        // Only request codes that ResultListManager reports as its own are forwarded. Nothing is
        // done with any other result.
        if (mListManager != null && ResultListManager.isHereRequested(requestCode)) {
            mListManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The task holds the activity only through a WeakReference, so a running task does not keep a
     * destroyed activity in memory. Each step returns early if the reference has been cleared.
     */
    private static final class SetupDialpadBackgroundTask extends
            AsyncTask<Void, Void, Drawable[]> {
        private WeakReference<SmartSearchActivity> mWeakRef;

        public SetupDialpadBackgroundTask(SmartSearchActivity activity) {
            mWeakRef = new WeakReference<SmartSearchActivity>(activity);
        }

        /**
         * Builds the dialpad and dialpad edit backgrounds from the theme background.
         * @see AsyncTask#doInBackground().
         */
        @Override
        protected Drawable[] doInBackground(Void... params) {
            final SmartSearchActivity activity = mWeakRef.get();
            if (activity == null) {
                return null;
            }

            // The runtime theme background is tried first, then the window background. A colour is
            // used as-is for both layers, and any other drawable type except a bitmap gives null,
            // so the layers stay unchanged.
            Drawable[] drawable = null;
            Drawable background = getRuntimeThemeBackground();
            if (background == null) {
                background = getThemeBackground();
            }

            if (background != null) {
                if (background instanceof ColorDrawable) {
                    drawable = new Drawable[] { background, background };
                } else if (background instanceof BitmapDrawable) {
                    final Bitmap bitmap = ((BitmapDrawable)background).getBitmap();
                    final Resources r = activity.getResources();
                    final DisplayMetrics metrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    final int dialpadEditDrawableHeight = (int)r.getDimension(
                            R.dimen.twelve_key_dialer_digits_and_backspace_background_height);
                    final int dialpadDrawableHeight = (int)r.getDimension(R.dimen.dialpad_height);
                    final int bgHeight = background.getIntrinsicHeight();
                    final int bgWidth = background.getIntrinsicWidth();
                    int tabHeight = 0;

                    if (bgHeight > bgWidth) {
                        // In landscape the height of the tab bar is 0
                        tabHeight = (int)r.getDimension(R.dimen.twelve_key_dialer_tab_height);
                    }
                    // Both strips are cut from the bottom of the image, above the tab bar. For
                    // example, with bgHeight 800, tab 60, dialpad 300 and field 80, the dialpad
                    // strip starts at y 440 and the field strip at y 360. This needs the image to
                    // be at least the screen height minus the tab and tall enough for both strips.
                    if (bgHeight >= metrics.heightPixels - tabHeight
                            && bgHeight - tabHeight - dialpadDrawableHeight -
                            dialpadEditDrawableHeight >= 0) {
                        // The cut bitmaps are stored on the activity so onDestroy can recycle
                        // them.
                        activity.mDialpadBackgroundBitmap = Bitmap.createBitmap(bitmap,
                                0, bgHeight - tabHeight - dialpadDrawableHeight,
                                bgWidth, dialpadDrawableHeight);
                        activity.mDialpadEditBackgroundBitmap = Bitmap.createBitmap(bitmap,
                                0, (bgHeight - tabHeight -
                                dialpadDrawableHeight - dialpadEditDrawableHeight),
                                bgWidth, dialpadEditDrawableHeight);
                        drawable = new Drawable[] { new BitmapDrawable(r,
                                activity.mDialpadBackgroundBitmap),
                                new BitmapDrawable(r, activity.mDialpadEditBackgroundBitmap) };
                    }
                }
            }

            return drawable;
        }

        private Drawable getRuntimeThemeBackground() {
            final SmartSearchActivity activity = mWeakRef.get();
            if (activity == null) {
                return null;
            }

            Drawable background = null;
            try {
                // The runtime theme component is read from the resource configuration, and its
                // background is loaded through RuntimeThemeInfo. Every failure, including
                // NoClassDefFoundError when the theme classes are absent at runtime, is logged and
                // gives null, so the caller falls back to the window background.
                final Context context =activity;
                final android.content.res.Configuration config =
                        context.getResources().getConfiguration();
                final ComponentName theme =
                        RuntimeThemeConfiguration.getThemeComponentFromConfiguration(config);
                if (theme != null) {
                    final PackageManager pm = context.getPackageManager();
                    final ServiceInfo info = pm.getServiceInfo(theme, PackageManager.GET_META_DATA);
                    final RuntimeThemeInfo ti = new RuntimeThemeInfo(context, info);
                    background = ti.loadApplicationBackground(pm);
                    SpbLog.d(TAG, "RuntimeThemeInfo: " + ti.getComponent().toString());
                }
            } catch (IOException e) {
                SpbLog.e(TAG, "getRuntimeThemeBackground: " + e.toString());
            } catch (XmlPullParserException e) {
                SpbLog.e(TAG, "getRuntimeThemeBackground: " + e.toString());
            } catch (PackageManager.NameNotFoundException e) {
                SpbLog.e(TAG, "getRuntimeThemeBackground: " + e.toString());
            } catch (Exception e) {
                SpbLog.e(TAG, "getRuntimeThemeBackground: " + e.toString());
            } catch (NoClassDefFoundError e) {
                SpbLog.e(TAG, "getRuntimeThemeBackground: " + e.toString());
            }
            return background;
        }

        private Drawable getThemeBackground() {
            final SmartSearchActivity activity = mWeakRef.get();
            if (activity == null) {
                return null;
            }

            Drawable background = null;
            final Resources.Theme theme = activity.getTheme();
            // This reads android:windowBackground from the activity's theme and recycles the
            // TypedArray afterwards.
            final TypedArray ta = theme.obtainStyledAttributes(
                    new int[] { android.R.attr.windowBackground });
            if (ta != null) {
                background = ta.getDrawable(0);
                ta.recycle();
            }
            return background;
        }

        /**
         * @see AsyncTask#onPostExecute().
         */
        @Override
        protected void onPostExecute(Drawable[] drawables) {
            final SmartSearchActivity activity = mWeakRef.get();
            // This runs on the main thread, and does nothing if the activity is gone or finishing
            // or no drawables were built. Index 0 is the dialpad layer and index 1 the text-field
            // layer, matching doInBackground.
            if (activity == null || drawables == null || activity.isFinishing()) {
                return;
            }

            final View dialpadBottomLayer =
                    activity.findViewById(R.id.dialpad_bottom_layer);
            final View dialpadTextfieldBottomLayer =
                    activity.findViewById(R.id.dial_textfield_bottom_layer);
            if (dialpadBottomLayer != null) {
                dialpadBottomLayer.setBackgroundDrawable(drawables[0]);
            }

            if (dialpadTextfieldBottomLayer != null) {
                dialpadTextfieldBottomLayer.setBackgroundDrawable(drawables[1]);
            }
        }
    }

    private class InputFieldTextWater implements TextWatcher {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Only afterTextChanged does any work. Clearing the text from inside it makes it run again
         * with empty text.
         */
        public void afterTextChanged(Editable input) {
            // Check for special strings
            if (!mDigitsFilledByIntent) {
                if (SpecialCharSequenceMgr.handleChars(SmartSearchActivity.this,
                        input.toString(), mDialpadEdit)) {
                    // A special sequence is entered, clear the digits
                    mDialpadEdit.getText().clear();
                }
            }

            // This check runs whether or not the digits came from an intent. A match places a call
            // with the current text, which also clears the field.
            if (SpecialCharSequenceMgr.handleSktDebugScreenLaunchCode(SmartSearchActivity.this,
                    input.toString())) {
                // A special sequence is entered, call the activity
                placeCall();
            }

            final boolean notEmpty = mDialpadEdit.length() != 0;

            // Before the first resume the list is not refreshed, because onResume refreshes it
            // with the current digits itself.
            if (mActivityResumed) {
                mListManager.onRefresh(mDialpadEdit.getText().toString());
            }

            if (notEmpty) {
                mDigitsAndBackspace.setSelected(true);

                mDelete.setSelected(true);
                if (mCallButton != null) {
                    mCallButton.animateShow();
                }
            } else {

                // Focus is moved off the delete button before it is disabled, so focus does not
                // stay on a disabled view.
                if (mDelete.hasFocus()) {
                    mDialpadEdit.requestFocus();
                }
                mDigitsAndBackspace.setSelected(false);

                mDelete.setEnabled(false);
                if (mCallButton != null) {
                    // A call or voicemail just placed hides the button at once and consumes the
                    // flag. Deleting the digits by hand animates it away instead.
                    if (mDirectHideCallButton) {
                        mCallButton.hide();
                        mDirectHideCallButton = false;
                    } else {
                        mCallButton.animateHide();
                    }
                }
            }
            // The size is recalculated for the new text, and updateDeleteButtonEnabled also
            // re-enables delete once digits are present again.
            setDialpadEditTextSize();
            updateDeleteButtonEnabled();
        }
    }

    private static class TwelveDialerKeyListener extends DialerKeyListener {
        /**
         * Reports no particular input type for the dialer field.
         *
         * @see android.text.method.DialerKeyListener#getInputType()
         */
        @Override
        public int getInputType() {
            // TYPE_NULL marks the field as taking no normal text input, while DialerKeyListener
            // still limits the accepted characters to dialable ones.
            return InputType.TYPE_NULL;
        }
    }

    /**
     * Update dialer_flag.
     * @param isShow if is show.
     */
    public void updateShowDialerFlag(boolean isShow) {
        // Passing false stops the next onResume from forcing the dialpad visible. onResume then
        // sets the flag back to true.
        mShowDialerFlag = isShow;
    }
}
