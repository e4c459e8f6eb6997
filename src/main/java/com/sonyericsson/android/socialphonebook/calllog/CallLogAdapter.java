/*
 * Binds call log cursor rows to list items. Each item shows a name or formatted number, a
 * number-type label, a relative date, and either a grouped-call count or a call-type icon. Names
 * come from a ContactInfoCache first and fall back to the name cached in the call log row. The
 * cache gets this adapter's handler: REDRAW rebinds the list, and the first pre-draw schedules
 * START_THREAD so lookups begin once rows are on screen. A content change starts an asynchronous
 * requery through CallLogContentHelper, and tapping a detail icon opens CallLogDetailActivity with
 * that row's data.
 */
package com.sonyericsson.android.socialphonebook.calllog;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.util.CallLogContentHelper;
import com.sonyericsson.android.socialphonebook.util.CommonCodeUtil;
import com.sonyericsson.android.socialphonebook.util.StringUtil;

import java.util.Locale;

/**
 * This subclasses ResourceCursorAdapter to control the recent calls list.
 */
public class CallLogAdapter extends ResourceCursorAdapter implements ViewTreeObserver.OnPreDrawListener,
        View.OnClickListener {
    private static final int COUNT_VALUE_IF_HIDE_CALL_LOG = 0;

    /** Constant for detection of invalid formatting type */
    public static final int FORMATTING_TYPE_INVALID = -1;

    /** Used for Phone formatting */
    private static final SpannableStringBuilder sEditable = new SpannableStringBuilder();

    private ContactInfoCache mCache;
    private Context mContext;
    private CallLogContentHelper mCallLogContentHelper;
    private Drawable mDrawableIncoming;
    private Drawable mDrawableOutgoing;
    private Drawable mDrawableMissed;
    private Drawable mDrawableVoicemail;
    private Drawable mDrawableUnreadVoicemail;
    private boolean mFirst;
    private boolean mLoading = true;
    private Activity mActivity;
    private String mVoiceMailNumber;
    private static final String TAG = "CallLogAdapter";

    public static final int REDRAW = 1;

    public static final int START_THREAD = 2;
    /**
     * Starts invalid and is filled from the default locale the first time a non-URI number is
     * formatted. It then stays fixed until setFormattingType changes it, for every adapter.
     */
    private static int sFormattingType = FORMATTING_TYPE_INVALID;

    /** The OnPreDrawListener */
    protected ViewTreeObserver.OnPreDrawListener mPreDrawListener;

    /**
     * Runs on the thread that created the adapter. REDRAW refreshes the visible rows so newly
     * resolved contact info appears. START_THREAD is posted from onPreDraw and starts the cache's
     * request processing.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REDRAW:
                    notifyDataSetChanged();
                    break;

                case START_THREAD:
                    if (mCache != null) {
                        mCache.startRequestProcessing();
                    }
                    break;
            }
        }
    };

    /**
     * Local class to hold the habitual views
     */
    private static class RecentCallsListItemViews {
        TextView line1View;
        TextView labelView;
        TextView numberView;
        TextView dateView;
        TextView countView;
        ImageView typeView;
        ImageView detailView;
    }

    public CallLogAdapter(Activity activity, Context context, ContactInfoCache cache,
            CallLogContentHelper helper) {
        // Uses the qwerty row layout only when a QWERTY hardware keyboard is exposed and the
        // screen is not portrait; otherwise it uses the normal layout. No cursor is passed here,
        // so rows appear only once a cursor is supplied.
        super(context, (Configuration.HARDKEYBOARDHIDDEN_YES != activity.getResources()
                .getConfiguration().hardKeyboardHidden)
                && (Configuration.KEYBOARD_QWERTY == activity.getResources()
                        .getConfiguration().keyboard)
                && (Configuration.ORIENTATION_PORTRAIT != activity.getResources().getConfiguration().orientation) ?
                R.layout.call_log_list_item_qwerty
                : R.layout.call_log_list_item, null);

        mActivity = activity;
        mContext = context;
        mCache = cache;
        mCallLogContentHelper = helper;
        // Gives the cache this adapter's handler so that REDRAW messages can reach it.
        mCache.setAdapterHandler(mHandler);
        mPreDrawListener = null;
        mDrawableIncoming = mContext.getResources().getDrawable(R.drawable.ic_call_log_list_incoming_call);
        mDrawableOutgoing = mContext.getResources().getDrawable(R.drawable.ic_call_log_list_outgoing_call);
        mDrawableMissed = mContext.getResources().getDrawable(R.drawable.ic_call_log_list_missed_call);
        mDrawableVoicemail = mContext.getResources().getDrawable(R.drawable.ic_call_log_list_voicemail_read);
        mDrawableUnreadVoicemail = mContext.getResources().getDrawable(R.drawable.ic_call_log_list_voicemail_unread);
        final TelephonyManager tm = (TelephonyManager)mActivity.getSystemService(
                Context.TELEPHONY_SERVICE);
        // Read once; bindView compares raw numbers against it to show the voicemail label instead.
        mVoiceMailNumber = tm.getVoiceMailNumber();

    }

    /**
     * Drops the cursor, which CursorAdapter closes, and clears the helper, activity and context.
     * After this, onContentChanged and onClick do nothing, and bindView no longer fills in rows
     * that have no name.
     */
    public void destroy() {
       changeCursor(null);
       mCallLogContentHelper = null;
       mActivity = null;
       mContext = null;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ResourceCursorAdapter#newView(android.content.Context,
     * android.database.Cursor, android.view.ViewGroup)
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        RecentCallsListItemViews views = new RecentCallsListItemViews();
        views.line1View = (TextView)view.findViewById(R.id.line1);
        views.labelView = (TextView)view.findViewById(R.id.label);
        views.numberView = (TextView)view.findViewById(R.id.number);
        views.dateView = (TextView)view.findViewById(R.id.date);
        views.countView = (TextView)view.findViewById(R.id.count);
        views.typeView = (ImageView)view.findViewById(R.id.type_icon);
        views.detailView = (ImageView)view.findViewById(R.id.detail_icon);
        views.detailView.setOnClickListener(this);
        // Stores the child views on the row so that recycled rows can be rebound without repeated
        // findViewById calls.
        view.setTag(views);
        return view;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.CursorAdapter#bindView(android.view.View,
     * android.content.Context, android.database.Cursor)
     */
    @Override
    public void bindView(View view, Context context, Cursor c) {
        RecentCallsListItemViews views = (RecentCallsListItemViews)view.getTag();
        // Get the number and the name cached in the call log.
        String number = c.getString(1);
        String callerName = c.getString(5);
        // Column 6 holds the cached number type and column 7 its custom label; both are used only
        // when the contact lookup returns no name.
        int callerNumberType = c.getInt(6);
        String callerNumberLabel = c.getString(7);

        // Saves the row's cursor position as a string on the icon; onClick parses it back and
        // moves the cursor to that row.
        views.detailView.setTag(R.id.tag_position, String.valueOf(c.getPosition()));

        // Get cached contact information
        ContactInfoCache.ContactInfo info = mCache.getContactInfo(c);
        String name = info.name;
        int ntype = info.type;
        String label = info.label;

        // If the contact lookup gave no name, use the name and type
        // cached in the call log.
        if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(callerName)) {
            name = callerName;
            ntype = callerNumberType;
            label = callerNumberLabel;
        }

        // Format the number.
        String formattedNumber = formatPhoneNumber(number);

        // Set name or number.
        if (!TextUtils.isEmpty(name)) {
            views.line1View.setText(name);
            views.numberView.setVisibility(View.VISIBLE);
            views.numberView.setText(formattedNumber);
            CharSequence numberLabel = null;
            // A label is shown only for a non-negative type on a non-URI number; for a custom
            // type, getTypeLabel uses the stored label text.
            if ((ntype >= 0) && !StringUtil.isUriNumber(number)) {
                numberLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(mActivity.getResources(),
                        ntype, label);
            }
            if (!TextUtils.isEmpty(numberLabel)) {
                views.labelView.setText(numberLabel);
                views.labelView.setVisibility(View.VISIBLE);
            } else {
                views.labelView.setText(null);
                views.labelView.setVisibility(View.GONE);
            }
        } else {
            if (mContext != null) {
                // If no name, show the special number text, the voicemail
                // label or the formatted number.
                if (CommonCodeUtil.isSpecialNumber(number)) {
                    number = CommonCodeUtil
                            .getSpecialNumberString(mContext, number);
                } else if (number.equals(mVoiceMailNumber)) {
                    number = mContext.getString(R.string.voicemail);
                } else {
                    number = formatPhoneNumber(number);
                }
                // With no name, the single line shows the number text, and the secondary number
                // and label views are hidden.
                views.line1View.setText(number);
                views.numberView.setVisibility(View.GONE);
                views.labelView.setVisibility(View.GONE);
            }
        }
        int type = c.getInt(4);
        long date = c.getLong(2);
        long now = System.currentTimeMillis();

        int flags = DateUtils.FORMAT_ABBREV_RELATIVE;
        // For calls before today, the time is replaced by now plus the whole-day difference in
        // local time, so the relative string counts days rather than hours. Example: a call made
        // yesterday at 23:00 and viewed at 08:00 gives days = -1 and date = now - 86400000. It is
        // therefore shown as one day ago instead of nine hours ago.
        if (!DateUtils.isToday(date)) {
            Time t = new Time();
            t.set(now);
            long gmtoff = t.gmtoff;
            int days = Time.getJulianDay(date, gmtoff) - Time.getJulianDay(now, gmtoff);
            date = now + (days * 86400000L);
        }
        views.dateView.setText(
                DateUtils.getRelativeTimeSpanString(date, now, DateUtils.MINUTE_IN_MILLIS, flags));

        // Set the count
        Bundle bundle = c.getExtras();

        // Grouped rows carry a count in the cursor extras. A count above 1, such as 3, shows "(3)"
        // in place of the type icon. A count of 0 or 1, or a missing key, shows the icon for the
        // call type.
        if (null != bundle) {
            int count = bundle.getInt("count");
            if (count > 1) {
                String mbFormattedCountString = "(" + count + ")";
                views.countView.setText(mbFormattedCountString);
                views.countView.setVisibility(View.VISIBLE);
                views.typeView.setVisibility(View.GONE);
            } else {
                views.countView.setVisibility(View.GONE);
                views.typeView.setVisibility(View.VISIBLE);
                switch (type) {
                    case Calls.INCOMING_TYPE:
                        views.typeView.setImageDrawable(mDrawableIncoming);
                        break;

                    case Calls.OUTGOING_TYPE:
                        views.typeView.setImageDrawable(mDrawableOutgoing);
                        break;

                    case Calls.MISSED_TYPE:
                        views.typeView.setImageDrawable(mDrawableMissed);
                        break;

                    case Calls.VOICEMAIL_TYPE:
                        // Column 9 is the voicemail read flag: 1 selects the read icon, and any
                        // other value selects the unread one.
                        if (1 == c.getInt(9)) {
                            views.typeView.setImageDrawable(mDrawableVoicemail);
                        } else {
                            views.typeView.setImageDrawable(mDrawableUnreadVoicemail);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Registers this adapter as a pre-draw listener only on the first row bound, and arms
        // mFirst so that the next draw starts the cache once.
        if (mPreDrawListener == null) {
            mFirst = true;
            mPreDrawListener = this;
            view.getViewTreeObserver().addOnPreDrawListener(this);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.CursorAdapter#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        // While loading, the adapter reports itself as non-empty so the list does not show its
        // empty state before the first query returns.
        if (mLoading) {
            return false;
        }
        else {
            return super.isEmpty();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.CursorAdapter#onContentChanged()
     */
    @Override
    protected void onContentChanged() {
        // Replaces the default requery with an asynchronous query through the helper. It also
        // tells BackupManager the package data changed so a backup gets scheduled. Both steps are
        // skipped after destroy.
        if(null != mCallLogContentHelper) {
            mCallLogContentHelper.queryAsync();
        }

        if (null != mContext) {
            BackupManager.dataChanged(mContext.getPackageName());
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View view) {
        if(null != mContext) {
            Intent intent = new Intent(mContext, CallLogDetailActivity.class);
            Cursor cursor = getCursor();
            // Reads the position saved by bindView. The cursor must be moved there because after
            // binding it may be sitting on any other row.
            int position = Integer.parseInt((String)view.getTag(R.id.tag_position));

            if ((null != cursor) && (true == cursor.moveToPosition(position))) {
                intent.setType("vnd.android.cursor.item/vnd.sonyericsson.extracted_call_information");
                intent.putExtra("name", cursor.getString(5));
                intent.putExtra("number", cursor.getString(1));
                // A cursor without a protocol column is treated as a plain call log: the voicemail
                // URI and read flag from columns 8 and 9 are passed, with protocol tel:. Otherwise
                // the row's own protocol value is passed.
                if (-1 == cursor.getColumnIndex("protocol")) {
                    intent.putExtra("voicemailuir", cursor.getString(8));
                    intent.putExtra("voicemailreaded", cursor.getInt(9));
                    intent.putExtra("protocol", "tel:");
                } else {
                    intent.putExtra("protocol", cursor.getString(cursor.getColumnIndex("protocol")));
                }
                intent.putExtras(cursor.getExtras());
                mActivity.startActivity(intent);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.ViewTreeObserver.OnPreDrawListener#onPreDraw()
     */
    public boolean onPreDraw() {
        if(mFirst) {
            // Starts the cache 500 ms after the first draw so the list renders before lookups
            // begin. Returning true lets the draw go ahead.
            mHandler.sendEmptyMessageDelayed(START_THREAD , 500);
            mFirst = false;
        }
        return true;
    }

    public void setLoading(boolean loading) {
        mLoading = loading;
    }

    /**
     * Update formatting type
     * @param aType the phone number formatting type
     */
    public static void setFormattingType(final int aType) {
        sFormattingType = aType;
    }
    /**
     * Returns an empty string for null or empty input, and returns URI-style numbers unchanged.
     * Any other number is formatted in the shared buffer using the locale-derived type and
     * returned as a new string.
     */
    public static String formatPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            number = "";
        } else if (!StringUtil.isUriNumber(number)) {
            if (sFormattingType == FORMATTING_TYPE_INVALID) {
                setFormattingType(PhoneNumberUtils.getFormatTypeForLocale(Locale.getDefault()));
            }
            sEditable.clear();
            sEditable.append(number);
            PhoneNumberUtils.formatNumber(sEditable, sFormattingType);
            number = sEditable.toString();
        }
        return number;
    }
}
