/*
 * Exercises the call log details screen, voicemail playback and the new-voicemail notification
 * under Robolectric, with RealAsyncQueryHandlerShadow handling the screen's async queries. Each
 * test inserts one call or voicemail through insert. details() then opens the Dialer, clicks the
 * row's detail icon, builds the activity from the captured intent and waits until its list has
 * filled. The helpers shown and click lay out the list, then read its texts or click the row that
 * holds a given label. mDetails holds the latest details controller, so that tests can drive its
 * lifecycle. setUp installs Platform, binds the smart search caching service and clears the
 * notifier's static instance.
 */
package com.sonyericsson.android.socialphonebook.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.VoicemailContract.Voicemails;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.sonyericsson.android.socialphonebook.DialerTest;
import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.SmartSearchActivity;
import com.sonyericsson.android.socialphonebook.calllog.voicemail.CallLogNotificationsService;
import com.sonyericsson.android.socialphonebook.calllog.voicemail.DefaultVoicemailNotifier;
import com.sonyericsson.android.socialphonebook.host.Platform;
import com.sonyericsson.android.socialphonebook.host.RealAsyncQueryHandlerShadow;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The call log's details screen, its voicemail player, and the new voicemail notification, on
 * calls inserted through the call log stand-in and opened from the Dialer tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandlerShadow.class)
public class CallLogTest {

    private ContentResolver mResolver;
    /**
     * Overwritten by each details() call or direct build. Tests use it to pause, resume or destroy
     * the screen they opened last.
     */
    private ActivityController<CallLogDetailActivity> mDetails;

    @Before
    public void setUp() {
        Platform.install();
        Platform.bindSmartSearchCachingService();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The notifier keeps the first application's services in a static.
        ReflectionHelpers.setStaticField(DefaultVoicemailNotifier.class, "sInstance", null);
    }

    /**
     * A type of 0 makes a voicemail row: no TYPE is set, and HAS_CONTENT=1 and IS_READ=0 are set
     * instead. Each row is dated one minute ago, and its 65 second duration shows as "1 min 5
     * sec".
     */
    private Uri insert(Uri table, String number, int type) {
        final ContentValues values = new ContentValues();
        values.put(Calls.NUMBER, number);
        values.put(Calls.DATE, System.currentTimeMillis() - 60000);
        values.put(Calls.DURATION, 65);
        values.put(Calls.NEW, 1);
        if (type != 0) {
            values.put(Calls.TYPE, type);
        } else {
            values.put(Voicemails.HAS_CONTENT, 1);
            values.put(Voicemails.IS_READ, 0);
        }
        return mResolver.insert(table, values);
    }

    /** Opens the details of the Dialer tab's first call log row. */
    private CallLogDetailActivity details() {
        // Expects exactly one row in the Dialer's call log list, so callers must have inserted a
        // single call.
        final SmartSearchActivity dialer = DialerTest.dialer(new Intent(Intent.ACTION_DIAL));
        DialerTest.waitFor(() -> dialer.getListView().getCount() == 1);
        final ListView list = dialer.getListView();
        // Lays out the rows so that getChildAt returns real child views.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.detail_icon).performClick();
        // The detail icon only starts an activity, so the captured intent is used to build and set
        // up the details activity by hand.
        final Intent intent =
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        mDetails = Robolectric.buildActivity(CallLogDetailActivity.class, intent).setup();
        final CallLogDetailActivity details = mDetails.get();
        // Waits until the list holds more than three rows, after which the tests read the call's
        // details and actions.
        DialerTest.waitFor(() -> details.getListView().getCount() > 3);
        return details;
    }

    private static List<String> shown(CallLogDetailActivity details) {
        shadowOf(details.getListView()).populateItems();
        return DialerTest.texts(details.getListView());
    }

    /**
     * Searches only laid-out children, so shown or populateItems must already have run. The click
     * goes through performItemClick with the row's position and id, so the list's item click
     * listener handles it. If no row contains the text, an AssertionError lists what is shown.
     */
    private static void click(CallLogDetailActivity details, String text) {
        final ListView list = details.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (DialerTest.texts(list.getChildAt(i)).contains(text)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError(text + " not in " + shown(details));
    }

    @Test
    public void detailsShowTheCallAndItsActionsAndRemoveIt() {
        insert(Calls.CONTENT_URI, "0462223333", Calls.INCOMING_TYPE);
        final CallLogDetailActivity details = details();
        final List<String> shown = shown(details);
        assertTrue(shown.toString(), shown.contains("Call back"));
        assertTrue(shown.toString(), shown.contains("1 min 5 sec"));

        click(details, "Call back");
        final Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("tel", call.getData().getScheme());
        // Dashes are removed before the comparison, because the tel: number may carry formatting.
        assertEquals("0462223333", call.getData().getSchemeSpecificPart().replace("-", ""));

        // The adapter's cursor is captured before removal, so the test can check that destroying
        // the activity closes it.
        final Cursor calls = ((CursorAdapter) details.getListAdapter()).getCursor();
        click(details, "Remove from call log");
        // Removal finishes the screen and deletes the call, which leaves the call table empty.
        assertTrue(details.isFinishing());
        mDetails.pause().stop().destroy();
        assertTrue(calls.isClosed());
        final Cursor left = mResolver.query(Calls.CONTENT_URI, null, null, null, null);
        assertEquals(0, left.getCount());
        left.close();
    }

    @Test
    public void detailsOfACallThatIsGoneSayItAndCloseWithoutActions() {
        // Nothing was inserted, so call id 99 has no row. The screen shows the error toast and
        // finishes, and its list offers no removal action.
        final Intent intent =
                new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Calls.CONTENT_URI, 99));
        mDetails = Robolectric.buildActivity(CallLogDetailActivity.class, intent).setup();
        final CallLogDetailActivity details = mDetails.get();
        DialerTest.waitFor(() -> details.getListView().getCount() > 0);
        assertEquals(details.getString(R.string.toast_call_detail_error),
                ShadowToast.getTextOfLatestToast());
        assertTrue(details.isFinishing());
        assertFalse(shown(details).contains("Remove from call log"));
    }

    @Test
    public void skypeCallDetailsGainTheirCallRowWhenSkypeIsInstalledOnReturn() {
        // This intent is identified by mime type and carries only a number, a protocol and ids,
        // with no call log uri. No activity handles the protocol's scheme yet, so three rows show
        // and none of them is "Call back".
        final Intent intent = new Intent().setType(
                CallLogDetailActivity.MIMETYPE_EXTRACTED_CALL_INFORMATION)
                .putExtra(CallLogDetailActivity.CALL_LOG_DETAIL_EXTRA_KEY_NUMBER, "echo123")
                .putExtra(CallLogDetailActivity.CALL_LOG_DETAIL_EXTRA_KEY_PROTOCOL, "skype:")
                .putExtra("ids", new int[] {1});
        mDetails = Robolectric.buildActivity(CallLogDetailActivity.class, intent).setup();
        final CallLogDetailActivity details = mDetails.get();
        DialerTest.waitFor(() -> details.getListView().getCount() == 3);
        assertFalse(shown(details).contains("Call back"));

        // Registers an activity with a default ACTION_CALL filter for that scheme. Pausing and
        // resuming makes the screen check again, and it adds a fourth row, "Call back", above
        // "Duration".
        final ComponentName skype = new ComponentName("com.skype.raider", "Main");
        final IntentFilter filter = new IntentFilter(Intent.ACTION_CALL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("skype");
        shadowOf(details.getPackageManager()).addActivityIfNotPresent(skype);
        shadowOf(details.getPackageManager()).addIntentFilterForActivity(skype, filter);
        mDetails.pause().resume();
        DialerTest.waitFor(() -> details.getListView().getCount() == 4);
        final List<String> shown = shown(details);
        assertTrue(shown.toString(), shown.indexOf("Call back") < shown.indexOf("Duration"));
    }

    @Test
    public void voicemailDetailsShowThePlayerAndMarkTheVoicemailRead() {
        // The voicemail starts unread, and opening its details must show the player and flip
        // IS_READ to 1 in the provider.
        final Uri voicemail = insert(Voicemails.CONTENT_URI, "0701234567", 0);
        final CallLogDetailActivity details = details();
        assertNotNull(details.getListView().findViewById(R.id.playback_start_stop));
        assertTrue(shown(details).contains("Voicemail"));
        DialerTest.waitFor(() -> {
            final Cursor c = mResolver.query(voicemail, new String[] {Voicemails.IS_READ},
                    null, null, null);
            c.moveToFirst();
            final boolean read = c.getInt(0) == 1;
            c.close();
            return read;
        });
    }

    @Test
    public void voicemailPlayerPlaysItsAudioOrFetchesItFirst() {
        final Uri voicemail = insert(Voicemails.CONTENT_URI, "0701234567", 0);
        // Registers media for the voicemail's uri as a data source: a 5000 ms duration with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(RuntimeEnvironment.getApplication(), voicemail),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        final CallLogDetailActivity details = details();
        final View play = details.getListView().findViewById(R.id.playback_start_stop);
        // The button is ready only when it is enabled and has a click listener.
        DialerTest.waitFor(() -> play.isEnabled() && play.hasOnClickListeners());
        play.performClick();
        DialerTest.waitFor(() -> true);
        // Playback must hold a wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        details.finish();

        // A voicemail whose audio is not on the phone yet is asked for, and the player says so.
        final ContentValues noAudio = new ContentValues();
        // With HAS_CONTENT set to 0, reopening the details shows the fetching text and sends
        // FETCH_VOICEMAIL with the voicemail uri as data. Only the latest broadcast is checked.
        noAudio.put(Voicemails.HAS_CONTENT, 0);
        mResolver.update(voicemail, noAudio, null, null);
        final CallLogDetailActivity fetching = details();
        assertTrue(shown(fetching).contains("Fetching voicemail\u2026"));
        final Intent fetch = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .get(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size()
                        - 1);
        assertEquals("android.intent.action.FETCH_VOICEMAIL", fetch.getAction());
        assertEquals(voicemail, fetch.getData());
    }

    @Test
    public void voicemailPlaybackErrorThenLeavingTheScreenDoesNotCrash() {
        final Uri voicemail = insert(Voicemails.CONTENT_URI, "0701234567", 0);
        final ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(5000, 0);
        // The error fires 1000 ms into the 5000 ms clip. Idling the looper for two seconds passes
        // that point, and the later pause must then release the wake lock without throwing.
        media.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(RuntimeEnvironment.getApplication(), voicemail), media);
        // Calls in a state the player does not allow throw, as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(
                ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        final CallLogDetailActivity details = details();
        final View play = details.getListView().findViewById(R.id.playback_start_stop);
        DialerTest.waitFor(() -> play.isEnabled() && play.hasOnClickListeners());
        play.performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        mDetails.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void newVoicemailIsNotifiedUntilTheCallLogIsSeen() {
        final Uri voicemail = insert(Voicemails.CONTENT_URI, "0701234567", 0);
        // Starts the notification service with the update action and the new voicemail's uri. This
        // gives one notification titled "New voicemail", and opening the Dialer with ACTION_DIAL
        // must clear it.
        Robolectric.buildService(CallLogNotificationsService.class,
                new Intent(CallLogNotificationsService.ACTION_UPDATE_NOTIFICATIONS)
                        .putExtra(CallLogNotificationsService.EXTRA_NEW_VOICEMAIL_URI, voicemail))
                .create().startCommand(0, 1);
        final NotificationManager notifications = (NotificationManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        DialerTest.waitFor(() -> shadowOf(notifications).size() == 1);
        assertEquals("New voicemail", shadowOf(shadowOf(notifications).getAllNotifications()
                .get(0)).getContentTitle().toString());

        DialerTest.dialer(new Intent(Intent.ACTION_DIAL));
        assertEquals(0, shadowOf(notifications).size());
    }
}
