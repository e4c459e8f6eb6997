package com.sonyericsson.android.socialphonebook.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.util.ArrayList;

/**
 *
 * This is a list view for Social PhoneBook
 *
 * It is only difference to android listview is that it saves
 * the first visible separator position and restores it when the
 * state is restored.
 *
 */
public class SpbListView extends ListView implements OnScrollListener {

    private static final String TAG = "SpbListView";

    /**
     * Starts at 0, the value of SCROLL_STATE_IDLE, and is updated in onScrollStateChanged.
     */
    private int mScrollState;

    private ArrayList<OnScrollListener> mOnScrollListeners = null;

    /* package */interface OnAdapterChangedListener {

        void onAdapterChanged(ListAdapter aAdapter);

    }

    private OnAdapterChangedListener mOnAdapterChangedListener = null;

    private OnScrollListener mOnScrollListener;

    /**
     * Construct a list view with the context given as parameter.
     *
     * @param aContext The current context.
     */
    public SpbListView(final Context aContext) {
        super(aContext);
        setVerticalScrollBarEnabled(aContext.getResources()
                .getBoolean(R.bool.enableVerticalScrollBar));
        // The view registers itself as the framework's only scroll listener. setOnScrollListener
        // is overridden to store the caller's listener, so scroll events always pass through here
        // first and mScrollState stays current.
        super.setOnScrollListener(this);
    }

    public SpbListView(final Context aContext, final AttributeSet aAttrs) {
        super(aContext, aAttrs);
        setVerticalScrollBarEnabled(aContext.getResources()
                .getBoolean(R.bool.enableVerticalScrollBar));
        super.setOnScrollListener(this);
    }

    public SpbListView(final Context aContext, final AttributeSet aAttrs, final int aDefStyle) {
        super(aContext, aAttrs, aDefStyle);
        setVerticalScrollBarEnabled(aContext.getResources()
                .getBoolean(R.bool.enableVerticalScrollBar));
        super.setOnScrollListener(this);
    }

    public final void toScrollStateIdle() {
        SpbLog.begin(TAG);

        if (mScrollState != OnScrollListener.SCROLL_STATE_IDLE) {
            int fPos = getFirstVisiblePosition();
            // Setting the selection to the first visible row stops any scroll or fling still in
            // progress.
            if (fPos >= 0) {
                //
                // Resetting the selection to the first visible item stops
                // the ongoing scroll
                //
                setSelectionFromTop(fPos, 0);
            }
        }

        SpbLog.end(TAG);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ListView#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public final boolean onKeyUp(int aKeyCode, KeyEvent anEvent) {
        SpbLog.begin(TAG);

        // A scroll in progress is stopped when the user opens the menu or leaves. The key is still
        // passed on to ListView.
        if (aKeyCode == KeyEvent.KEYCODE_MENU || aKeyCode == KeyEvent.KEYCODE_BACK) {
            toScrollStateIdle();
        }

        SpbLog.end(TAG);

        return super.onKeyUp(aKeyCode, anEvent);
    }

    @Override
    public final void setAdapter(ListAdapter aAdapter) {
        super.setAdapter(aAdapter);

        if (mOnAdapterChangedListener != null) {
            // Called after the adapter is set, with the new adapter, which may be null.
            mOnAdapterChangedListener.onAdapterChanged(aAdapter);
        }
    }

    public final void setOnAdapterChangedLister(OnAdapterChangedListener aOnAdapterChangedListener) {
        mOnAdapterChangedListener = aOnAdapterChangedListener;
    }

    /**
     * Register a callback to be invoked when this list is scrolled.
     *
     * @param aListener The callback to invoke.
     */
    @Override
    public final void setOnScrollListener(OnScrollListener aListener) {
        // Replaces only the single primary listener. Listeners added through
        // registerOnScrollListener keep receiving events.
        mOnScrollListener = aListener;
    }

    /**
     * Add an On scroll listener, that can be used as a multiplexer to other scroll listeners.
     * This does not replace scroll listener set by setOnScrollListener method but is an addition to
     * it.
     *
     * @param aListener The listener to be added.
     */
    public final void registerOnScrollListener(final OnScrollListener aListener) {
        if (mOnScrollListeners == null) {
            mOnScrollListeners = new ArrayList<OnScrollListener>(2);
        }
        // Duplicates are not filtered, so a listener added twice is called twice per event.
        mOnScrollListeners.add(aListener);
    }

    /**
     * Removes an On scroll listener that was registered by {@link #registerOnScrollListener}.
     *
     * @param aListener The listener to be removed.
     */
    public final void unregisterOnScrollListener(final OnScrollListener aListener) {
        if (mOnScrollListeners != null) {
            mOnScrollListeners.remove(aListener);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.AbsListView.OnScrollListener#onScroll (android.widget.AbsListView, int,
     * int, int)
     */
    public final void onScroll(final AbsListView aView, final int aFirstVisibleItem,
            final int aVisibleItemCount, final int aTotalItemCount) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(aView, aFirstVisibleItem, aVisibleItemCount,
                    aTotalItemCount);
        }

        // The primary listener is called first, then registered listeners in order. A listener
        // must not register or unregister during this loop, or ArrayList iteration throws
        // ConcurrentModificationException.
        if (mOnScrollListeners != null) {
            for (OnScrollListener listener : mOnScrollListeners) {
                listener.onScroll(aView, aFirstVisibleItem, aVisibleItemCount, aTotalItemCount);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged (android.widget.AbsListView,
     * int)
     */
    public final void onScrollStateChanged(AbsListView aView, int aScrollState) {
        SpbLog.begin(TAG);

        mScrollState = aScrollState;

        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(aView, aScrollState);
        }

        if (mOnScrollListeners != null) {
            for (OnScrollListener listener : mOnScrollListeners) {
                listener.onScrollStateChanged(aView, aScrollState);
            }
        }
        SpbLog.end(TAG);
    }

    /**
     * Save index separator position to be able to restore it when the view is restored.
     */
    @Override
    public final Parcelable onSaveInstanceState() {
        SpbLog.begin(TAG);

        Parcelable superState = super.onSaveInstanceState();

        // Remember the first visible item only when nothing is selected and it is a
        // separator (negative id).
        int firstPosition = -1;
        // Only a visible separator below any header views is saved. -1 means nothing to restore.
        if (getAdapter() != null && getSelectedItemId() < 0 && getChildCount() > 0) {
            int pos = getFirstVisiblePosition();
            if (pos >= getHeaderViewsCount()) {
                if (getAdapter().getItemId(pos) < 0) {
                    firstPosition = pos;
                }
            }
        }
        SpbLog.end(TAG);
        return new SavedState(superState, firstPosition);
    }

    /**
     * Restore the separator position previously saved by onSaveInstanceState, if it is
     * still within the list.
     */
    @Override
    public final void onRestoreInstanceState(Parcelable aState) {
        SpbLog.begin(TAG);

        if (aState != null) {
            // State not produced by this class is passed to ListView unchanged.
            if (!(aState instanceof SavedState)) {
                super.onRestoreInstanceState(aState);
            } else {
                SavedState ss = (SavedState)aState;

                super.onRestoreInstanceState(ss.getSuperState());
                // The position is applied only if the restored data still has that many rows.
                // Otherwise the ListView's own restored position stands.
                if (ss.mFirstPosition >= 0 && getCount() > ss.mFirstPosition) {
                    setSelection(ss.mFirstPosition);
                }
                SpbLog.end(TAG);
            }
        }
    }

    /**
     * A class that is used to save index separator position of a application.
     *
     */
    static final class SavedState extends View.BaseSavedState {
        // The current index separator position.
        private int mFirstPosition;

        /**
         * Constructor called from onSaveInstanceState.
         *
         * @param aSuperState The state of the super class.
         * @param aPosition the position of the index separator.
         */
        private SavedState(Parcelable aSuperState, int aPosition) {
            super(aSuperState);
            mFirstPosition = aPosition;
        }

        /**
         * Constructor called when the state is read from a parcel.
         *
         * @param in the object which is used to get the position of the index separator.
         */
        private SavedState(Parcel in) {
            super(in);
            mFirstPosition = in.readInt();
        }

        /**
         * Puts the index separator position to the parcel.
         *
         * @param out the parcel for saving the index separator position.
         * @param flags additional flags about how the object should be written.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The field must be written after the superclass state, in the order the Parcel
            // constructor reads it back.
            super.writeToParcel(out, flags);
            out.writeInt(mFirstPosition);
        }

        public String toString() {
            return "SpbListView.SavedState{" + Integer.toHexString(System.identityHashCode(this))
                    + " mSectionIndex=" + mFirstPosition + "}";
        }

        // The list creator for the instance state.
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    // Required by Parcelable so the framework can recreate the state from a
                    // parcel.
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
