package com.sonyericsson.movablepanes.paneview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.Chronometer;
import android.widget.DigitalClock;
import android.widget.TextView;

import com.sonyericsson.movablepanes.animation.Renderer;
import com.sonyericsson.movablepanes.util.Dynamics;
import com.sonyericsson.movablepanes.util.LogUtil;
import com.sonyericsson.movablepanes.util.MathUtil;
import com.sonyericsson.movablepanes.util.RectPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

// TODO: Does not implement check for null adapter.
/**
 * A customized <code>ViewGroup</code> for working with two-dimensional content, used in
 * conjunction with a <code>PaneAdapter</code>. The aim is to make it look like the rows of items in
 * a <code>ListView</code> is split into <i>panes</i>. These panes can, horizontally, be moved right
 * and left, while the items can vertically be scrolled.
 * <p>It is possible to:</p>
 * <ul>
 * <li>Move all the panes left and right.
 * <li>Move the items within the pane up and down.
 * <li>Set a pane margin.
 * <li>Set the dynamics of the swiping animation.
 * <li>Set renderers for interaction with items.
 * <li>Let an external function control the scrolling (transformer) instead of the normal one.
 * <li>Set a drawable as the backplate.
 * <li>Control how the backplate is moved when the pane is moved.
 * </ul>
 */
public class PaneView extends AdapterView<PaneAdapter> {

    /**
     * Rest detection thresholds for both dynamics, in pane units.
     */
    private static final float VELOCITY_TOLERANCE = 0.001f;
    private static final float POSITION_TOLERANCE = 0.001f;

    // Drag beyond the first or last pane (or beyond the scroll limits) is multiplied by this factor
    private static final float RUBBER_BAND_FACTOR = 0.4f;

    // Delay in ms for the running dynamics
    private static final long FRAME_DELAY = 10;

    // Margin between panes, as a ratio of the view width
    private float mMarginF;

    // View width including the pane margin, in pixels
    private int mWidthWithMargin;

    private boolean mRejectPaddingTouch;

    private PaneAdapter mAdapter;

    // Two item sets that are swapped between on each data change, so that the
    // previous items can be diffed against the new ones.
    private HashMap<Long, AdapterItem> mItems1 = new HashMap<Long, AdapterItem>();
    private HashMap<Long, AdapterItem> mItems2 = new HashMap<Long, AdapterItem>();
    private HashMap<Long, AdapterItem> mItems = mItems1;

    // The same items as in mItems but sorted by zOrder into a list, for drawing
    private LinkedList<AdapterItem> mItemsSorted = new LinkedList<AdapterItem>();

    /**
     * Recycled item views per adapter view type.
     */
    private HashMap<Integer, LinkedList<View>> mViewCache =
            new HashMap<Integer, LinkedList<View>>();

    /**
     * Deleted items whose delete animation is still running; their views stay attached until it
     * ends.
     */
    private LinkedList<Item> mDeletedItems = new LinkedList<Item>();
    private int mNumberOfPanes;
    /**
     * Largest vertical scroll, in pane widths.
     */
    private float mMaxScroll;

    private Dynamics mPaneDynamics;
    private Dynamics mScrollDynamics;

    private Runnable mDynamicsRunnable;
    private boolean mTouchIsLocked;

    private Drawable mBackplate;
    private Bitmap mBackplateBitmap;
    private int mBackplateOffsetX;
    private int mBackplateWidth;

    // The latest selected item. Used for both onItemClick(...) and onItemLongClick(...).
    private AdapterItem mSelectedItem;


    // Is currently user interacting?
    private boolean mIsInteracting;

    private  GestureDetector mGestureDetector;
    private PaneDataSetObserver mDataSetObserver;

    private ScrollListener mScrollListener;
    private InteractionListener mInteractionListener;
    private RendererFactory mRendererFactory;
    private ItemViewListener mItemViewListener;

    private boolean mItemBackgroundDrawn;

    private boolean mDoMirror;

    // Fling velocity above which the snap position moves on to the adjacent pane
    private int mVelocityThreshold;

    // To enable/disable standard renderer's
    private boolean mStandardRenderersEnabled;

    private View.OnKeyListener mItemKeyListener;
    private View.OnFocusChangeListener mItemFocusChangeListener;

    private boolean mKeepMaxScroll;

    /** Focus handling **/
    private FocusFinder mFocusFinder;
    private boolean mPreventExternalFocus;
    private boolean mPreferExternalFocus;
    private int mFocusPaddingLeft;
    private int mFocusPaddingTop;
    private int mFocusPaddingRight;
    private int mFocusPaddingBottom;
    private Drawable mSelectedItemDrawable;
    private Drawable mFocusedItemDrawable;
    private boolean mFocusDesired;

    /** Using Standard Android smart slider mode **/
    private boolean mFindFocusableWidget;
    private boolean mBreakTraversal;

    private PaneViewTouchListener mPaneViewTouchListener;

    private Transformer mTransformer;

    // Source blit performance optimization
    private boolean mSrcBlit;
    private Paint mSrcBlitPaint;

    // Partial invalidation
    private Rect mInvalidRect = new Rect();

    // Empty dynamics override functions
    {
        // Placeholders whose setState and onUpdate do nothing. Position changes have no effect
        // until real dynamics are set.
        mPaneDynamics = new Dynamics() {
            @Override
            protected void onUpdate(int delta) {
            }

            @Override
            public void setState(float position, float velocity, long time) {
            }
        };
        mScrollDynamics = new Dynamics() {
            @Override
            protected void onUpdate(int delta) {
            }

            @Override
            public void setState(float position, float velocity, long time) {
            }
        };
    }

    /**
     * Selects the item at the given adapter position.
     * 
     * @param itemIndex
     *            The adapter position.
     */
    @Override
    public void setSelection(int itemIndex) {
        // Positions are unique, so at most one item matches. With no match the selection is
        // unchanged.
        for (AdapterItem item : mItems.values()) {
            if (item.position == itemIndex) {
                mSelectedItem = item;
            }
        }
    }

    /**
     * Returns the selected view, which is either the selected view or the focused view. Returns
     * null if there are no selected or focused views.
     */
    @Override
    public View getSelectedView() {
        return mSelectedItem != null ? mSelectedItem.view : null;
    }

    /**
     * Sets the <code>PaneAdapter</code> used to populate this view. The old adapter (if any) will
     * be ignored.
     */
    @Override
    public void setAdapter(PaneAdapter adapter) {
        // The old adapter stops notifying this view before the new one is registered.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }

        mAdapter = adapter;

        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }

        // A new adapter is shown without move, add or delete animations.
        onDataChanged(false);
    }

    /**
     * Returns the adapter set by {@link #setAdapter}, or null if none has been set.
     */
    @Override
    public PaneAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Sets the pane scrolling dynamics. Has to be set for horizontal drag actions to be enabled.
     * <p>
     * Set this if you need a custom movement of the panes. You might want to have a look at the
     * {@link Dynamics} class.
     * 
     * @param dynamics
     *            The dynamics to use.
     * @throws IllegalArgumentException
     *             if dynamics is attempted to set to null.
     */
    public void setPaneDynamics(Dynamics dynamics) {
        if (dynamics == null) {
            throw new IllegalArgumentException("dynamics cannot be null");
        }

        // Hands the current position and velocity to the new dynamics, so replacing them does not
        // make the panes jump.
        float currentPosition = mPaneDynamics.getPosition();
        float currentVelocity = mPaneDynamics.getVelocity();

        dynamics.setState(currentPosition, currentVelocity, SystemClock.uptimeMillis());

        mPaneDynamics = dynamics;

        // Horizontal drags are enabled only once usable dynamics exist.
        mGestureDetector.setEnableHorizontalDrag(true);
    }

    /**
     * Sets the list scrolling dynamics. Has to be set for vertical drag actions to be enabled.
     * <p>
     * Set this if you need a custom movement of the list. You might want to have a look at the
     * {@link Dynamics} class.
     * 
     * @param dynamics
     *            The dynamics to use.
     * @throws IllegalArgumentException
     *             if dynamics is attempted to set to null.
     */
    public void setScrollDynamics(Dynamics dynamics) {
        if (dynamics == null) {
            throw new IllegalArgumentException("dynamics cannot be null");
        }

        float currentPosition = mScrollDynamics.getPosition();
        float currentVelocity = mScrollDynamics.getVelocity();

        dynamics.setState(currentPosition, currentVelocity, SystemClock.uptimeMillis());

        mScrollDynamics = dynamics;

        mGestureDetector.setEnableVerticalDrag(true);
    }

    /**
     * Sets the scroll listener. Will be called whenever the pane position is changed during a
     * scrolling animation, or when new adapter is set.
     * 
     * @param scrollListener
     *            The scroll listener to set.
     */
    public void setScrollListener(ScrollListener scrollListener) {
        mScrollListener = scrollListener;

        if (mScrollListener != null) {
            mScrollListener.onScroll(mPaneDynamics.getPosition(), mNumberOfPanes);
        }
    }

    /**
     * Signals to the {@link GestureDetector} that it can not fire handlers when touch events are
     * within the left or top padding area.
     * 
     * @param rejectPaddingTouch
     *            True if touch events within the padding area should be rejected.
     */
    public void setRejectPaddingTouch(boolean rejectPaddingTouch) {
        mRejectPaddingTouch = rejectPaddingTouch;
    }

    /**
     * Sets the interaction listener. Will be called whenever the interaction state changes, when
     * interaction starts or ends.
     * 
     * @see #isInteracting()
     * @param interactionListener
     *            The interaction listener to set.
     */
    public void setInteractionListener(InteractionListener interactionListener) {
        mInteractionListener = interactionListener;
    }

    /**
     * Returns true if any manipulation of a pane is occurring by user or animation.
     */
    public boolean isInteracting() {
        return mIsInteracting;
    }

    /**
     * Sets the listener to handle added and removed views.
     * 
     * @param itemViewListener
     */
    public void setItemViewListener(ItemViewListener itemViewListener) {
        mItemViewListener = itemViewListener;
    }

    /**
     * Sets the <code>RendererFactory</code> used to create renderers for interaction with items.
     * <p>
     * Set this if you need custom renderers. You might want to have a look at the
     * {@link RendererFactory} and the {@link Renderer} interfaces.
     * 
     * @param rendererFactory
     *            The renderer factory to use.
     */
    public void setRendererFactory(RendererFactory rendererFactory) {
        mRendererFactory = rendererFactory;
    }

    /**
     * Sets the standard renderers to the items.
     * <p>
     * This will only create renderers for existing items.
     * <p>
     * NOTE: This must be set in order for any standard renderers to be created.
     * <p>
     * Default value is false.
     * 
     * @param enabled
     *            True if the standard renderers should be created.
     */
    public void setEnableStandardRenderers(boolean enabled) {
        mStandardRenderersEnabled = enabled;

        if (mStandardRenderersEnabled) {
            // Set standard renderers for those items that has them,
            // if they don't already have a renderer.
            for (AdapterItem item : mItems.values()) {
                // Requires a renderer factory, because setStandardRenderer calls it without a null
                // check.
                if (item.renderer == null && item.view != null) {
                    setStandardRenderer(item);
                }
            }
        } else {
            // Remove standard renderers from all instances.
            for (AdapterItem item : mItems.values()) {
                // The renderers stay attached. With the flag cleared, drawItems treats them as
                // one-shot and recycles them once they finish.
                item.rendererIsStandard = false;
            }
        }
    }

    /**
     * Clears all active renderers (move, add, delete). <br>
     * May be useful for tear down purposes.
     */
    public void clearAllRenderers() {

        for (AdapterItem item : mItems.values()) {
            // Without a factory, renderers are left in place.
            if (mRendererFactory != null) {
                mRendererFactory.recycle(item.renderer);
                item.renderer = null;
            }

        }

        for (Item item : mDeletedItems) {
            if (mRendererFactory != null) {
                mRendererFactory.recycle(item.renderer);
                item.renderer = null;
            }
        }
    }

    /**
     * Clears the current views. Removes the view but does not recycle them. Useful if you for some
     * reason want to have another view on top of the PaneView. The view's can then easily be
     * restored with {@link #restoreViews()}.
     */
    public void clearViews() {

        for (AdapterItem item : mItems.values()) {
            if (item.view != null) {
                removeItemView(item);
            }
        }
    }

    /**
     * Restores the view's that has been removed with {@link #clearViews()}.
     */
    public void restoreViews() {

        // Reset routine for PaneView, so all views internally are readded..
        updatePanePosition();
    }

    /**
     * Sets the pane margin.
     * <p>
     * Example: A value for margin of 0.25 will create a pane 1.25 times the screen width.
     * 
     * @param paneMargin
     *            The ratio between the pane width and screen width.
     */
    public void setPaneMargin(float paneMargin) {
        mMarginF = paneMargin;
    }

    /**
     * Sets the {@link PaneViewTouchListener} that will receive any touch event.
     */
    public void setPaneViewTouchListener(PaneViewTouchListener paneViewTouchListener) {
        mPaneViewTouchListener = paneViewTouchListener;
    }

    /**
     * Sets the drawable displayed when an item is selected.
     * 
     * @param drawable
     *            that will be drawn
     */
    public void setSelectedItemDrawable(Drawable drawable) {
        mSelectedItemDrawable = drawable;
    }

    /**
     * Sets the drawable displayed when an item is focused
     * 
     * @param drawable The drawable
     */
    public void setFocusedItemDrawable(Drawable drawable) {
        mFocusedItemDrawable = drawable;
    }

    /**
     * Padding of focus and selection drawables.
     * <p>
     * If an item does not fill this view, the drawables will not be aligned with the item, but
     * rather with the whole <i>pane</i>. Using this padding, the drawables can be adjusted to match
     * the item bounding box.
     */
    public void setFocusPadding(int left, int top, int right, int bottom) {
        mFocusPaddingLeft = left;
        mFocusPaddingTop = top;
        mFocusPaddingRight = right;
        mFocusPaddingBottom = bottom;
    }

    /**
     * Sets a drawable to be used as background for the panes.
     * 
     * @param drawable
     *            The drawable to be set.
     */
    public void setBackplate(Drawable drawable) {
        mBackplate = drawable;

        if (mBackplateBitmap != null) {
            mBackplateBitmap.recycle();
            mBackplateBitmap = null;
        }

        if (mSrcBlitPaint == null) {
            createSrcBlitPaint();
        }
    }

    /**
     * Modifiers for backplate position and width. Default: 0 for both values
     * 
     * @param offset
     *            Offset in pixels of backplate position relative panes offset
     * @param width
     *            The backplate width in pixels. 0 for whole width
     */
    public void setBackplateModifiers(int offset, int width) {
        mBackplateOffsetX = offset;
        mBackplateWidth = width;
    }

    /**
     * Sets which pane is currently selected. This position will be immediately set, without any
     * scroll animation.
     * 
     * @param position
     *            Pane to scroll to
     */
    public void setPosition(float position) {
        // Equal min and max keep the dynamics at this position.
        mPaneDynamics.setState(position, 0, SystemClock.uptimeMillis());
        mPaneDynamics.setMaxPosition(position);
        mPaneDynamics.setMinPosition(position);

        removeCallbacks(mDynamicsRunnable);
        updatePanePosition();
    }

    /**
     * Modifies the position of the view in relation to a pane.
     * @param x the scroll position in pane widths
     */
    public void setScrollPosition(float x) {
        mScrollDynamics.setState(x, 0, SystemClock.uptimeMillis());

        removeCallbacks(mDynamicsRunnable);
        updatePanePosition();
    }

    /**
     * Scrolls the pane.
     * @param offset distance in pane
     */
    public void scroll(float offset) {
        float currentPosition = mScrollDynamics.getPosition();

        float newPosition = currentPosition + offset;

        // Scrolling is kept within 0 to mMaxScroll; setScrollPosition does not clamp.
        if (newPosition < 0) {
            newPosition = 0;
        }
        else if (newPosition > mMaxScroll) {
            newPosition = mMaxScroll;
        }

        mScrollDynamics.setState(newPosition, 0, SystemClock.uptimeMillis());

        removeCallbacks(mDynamicsRunnable);
        updatePanePosition();
    }

    /**
     * Ensure that max scroll settings are kept
     * Use to crop the view and keep view position at top or bottom
     * @param b
     */
    public void keepMaxScroll(boolean b) {
        // While set, updateMaxScroll leaves mMaxScroll at its current value.
        mKeepMaxScroll = b;

        if (mKeepMaxScroll) {
            updateMaxScroll(mItems.values());

            removeCallbacks(mDynamicsRunnable);
            startDynamicsRunnable();
        }
    }

    /**
     * @return the pane number closest to the pane center.
     */
    public int getCurrentPane() {
        return Math.round(mPaneDynamics.getPosition());
    }

    /**
     * @return the number of panes.
     */
    public int getNumberOfPanes() {
        return mNumberOfPanes;
    }

    /**
     * @return current scroll offset in pixels from scroll dynamics
     */
    public int getScrollOffset() {
        return positionToPixels(mScrollDynamics.getPosition());
    }

    /**
     * Get the offset of pane position relative current position, in pixels
     * @param position
     * @return
     */
    public int getPaneRelativeOffset(int position) {
        return getPaneXOffset(mPaneDynamics.getPosition(), position);
    }

    /**
     * Get the offset of pane position in pixels
     * @param position
     * @return
     */
    public int getPaneAbsoluteOffset(int position) {
        return getPaneXOffset(0, position);
    }

    /**
     * Starts a scrolling animation to bring the target pane into a centered position
     * 
     * @param position
     * @return whether or not the requested pane was scrollable to
     */
    public boolean moveToPane(int position) {
        boolean scrollable = false;

        // Out-of-range panes are ignored and false is returned.
        if (position >= 0 && position < mNumberOfPanes) {
            // Update position of dynamics since this method does not rely on animation rundable
            mPaneDynamics.setState(mPaneDynamics.getPosition(), mPaneDynamics.getVelocity(),
                    SystemClock.uptimeMillis());

            mPaneDynamics.setMaxPosition(position);
            mPaneDynamics.setMinPosition(position);

            startDynamicsRunnable();

            scrollable = true;
        }

        return scrollable;
    }

    /**
     * Brings the next pane on the left into a centered position
     * 
     * @return Whether or not next pane was scrollable to
     */
    public boolean moveToLeftPane() {
        boolean scrollable;

        if (mDoMirror) {
            scrollable = moveToPane(getCurrentPane() + 1);
        }
        else {
            scrollable = moveToPane(getCurrentPane() - 1);
        }

        return scrollable;
    }

    /**
     * Brings the next pane on the right into a centered position
     * 
     * @return Whether or not next pane was scrollable to
     */
    public boolean moveToRightPane() {
        boolean scrollable;

        if (mDoMirror) {
            scrollable = moveToPane(getCurrentPane() - 1);
        }
        else {
            scrollable = moveToPane(getCurrentPane() + 1);
        }

        return scrollable;
    }

    /**
     * Brings the next pane forward into a centered position
     * 
     * @return Whether or not next pane was scrollable to
     */
    public boolean moveToNextPane() {
        return moveToPane(getCurrentPane() + 1);
    }

    /**
     * Brings the next pane backwards into a centered position
     * 
     * @return Whether or not next pane was scrollable to
     */
    public boolean moveToPreviousPane() {
        return moveToPane(getCurrentPane() - 1);
    }

    public void transform(Transformer transformer) {
        if (mTransformer != null) {
            mTransformer.cleanup();
        }
        mTransformer = transformer;
        if (mTransformer != null) {
            // Disable focus for this and children
            super.setFocusable(false);
            setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            requestLayout();
        } else {
            // Restore
            updatePanePosition();
            startDynamicsRunnable();
            setFocusable(mFocusDesired);
            setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
    }

    private void setupTransformer() {
        // Item rects are passed in view coordinates, including pane offset, scroll and padding. If
        // setup is refused, the transformer is dropped.
        if (mTransformer.beginSetup(getWidth(), getHeight())) {
            Rect drawRect = RectPool.obtainRect();
            for (AdapterItem item : mItems.values()) {
                drawRect.set(item.location.drawRect);
                drawRect.offset(
                        getPaneXOffset(mPaneDynamics.getPosition(), item.location.pane),
                                -positionToPixels(mScrollDynamics.getPosition()));
                drawRect.offset(getPaddingLeft(), getPaddingTop());
                mTransformer.setupItem(mAdapter.getItem(item.position), drawRect);
            }
            RectPool.recycleRect(drawRect);
            // The selection overlay is not drawn while a transformer draws.
            mSelectedItem = null;
            mTransformer.finishSetup();
        } else {
            mTransformer.cleanup();
            mTransformer = null;
        }
    }

    /**
     * @param locked true prevents scrolling, false resumes scrolling
     */
    public void setTouchLocked(boolean locked) {
        mTouchIsLocked = locked;
        if (mTouchIsLocked) {
            // Prevent longpress action from triggering as soon as touch is unlocked
            mGestureDetector.cancelLongPress();
        }
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        // Prevent longpress action from triggering at the same time
        mGestureDetector.cancelLongPress();
    }

    /**
     * This variant is implemented just for modifying padding behavior. All activities are delegated
     * to callbacks of GestureDetector, which is only invoked if this method returns true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches in the left or top padding abort the gesture and are reported unhandled, so they
        // reach whatever lies behind.
        if (mRejectPaddingTouch && (event.getX() < getPaddingLeft() || event.getY() < getPaddingTop())) {
            mGestureDetector.cancelTouch();
            return false;
        }
        else {
            if (!mTouchIsLocked) {
                // Delegate all actions to callbacks of GestureDetector
                mGestureDetector.onTouchEvent(event);
            }
            return true;
        }

    }

    /**
     * This variant is implemented so that the drag detection always occur regardless of if the
     * touch events are rejected because of the padding. Otherwise the detection would only occur
     * after the first touch-event from within the view.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mTouchIsLocked) {
            // Delegate all actions to callbacks of GestureDetector
            mGestureDetector.onTouchEvent(ev);
        }
        // Once a drag is detected, or touch is locked, the gesture is taken from the children.
        return mGestureDetector.isDragging() || mTouchIsLocked;
    }

    /**
     * Flips the entire row container layout direction
     * 
     * @param mirror
     */
    public void setDoMirror(boolean mirror) {
        mDoMirror = mirror;
    }

    /**
     * Checks if the entire row container layout direction is flipped
     */
    public boolean isDoMirror() {
        return mDoMirror;
    }

    public int getVelocityThreshold() {
        return mVelocityThreshold;
    }

    public void setVelocityThreshold(int threshold) {
        mVelocityThreshold = threshold;
    }

    /**
     * @param pane
     * @return whether or not this pane holds any enabled items.
     */
    public boolean hasEnabledItems(int pane) {
        boolean ret = false;
        for (AdapterItem item : mItems.values()) {
            if (item.location.pane == pane) {
                if (mAdapter.isEnabled(item.position)) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Only allow focus in PaneView, no external focus
     * 
     * @param b
     */
    public void setPreventExternalFocus(boolean b) {
        mPreventExternalFocus = b;
    }

    /**
     * Prefer to find focus outside of PaneView
     * 
     * @param b
     */
    public void setPreferExternalFocus(boolean b) {
        mPreferExternalFocus = b;
    }

    /**
     * Enables drawing of the item views by source blit of their drawing caches.
     * 
     * @param b
     */
    public void setSrcBlit(boolean b) {
        mSrcBlit = b;
        if (mSrcBlitPaint == null) {
            createSrcBlitPaint();
        }
    }

    /**
     * Default constructor.
     */
    public PaneView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mFocusFinder = new FocusFinder();
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mGestureDetector = new GestureDetector(createGestureListener(), touchSlop,
                ViewConfiguration.getLongPressTimeout());
        mDataSetObserver = new PaneDataSetObserver();

        createDynamicsRunnable();

        mItemKeyListener = new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                    case KeyEvent.ACTION_MULTIPLE:
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                            case KeyEvent.KEYCODE_ENTER:
                                // Only the first event of a key press clicks; repeats fall through
                                // as unhandled.
                                if (event.getRepeatCount() == 0) {
                                    if (mSelectedItem != null
                                            && mSelectedItem.view != null
                                            && !mAdapter.isInteractive(mSelectedItem.position)
                                            && mAdapter.isEnabled(mSelectedItem.position)) {
                                        performItemClick(mSelectedItem.view, mSelectedItem.position,
                                                mSelectedItem.id);
                                    }
                                    return true;
                                }
                                break;
                        }
                }
                return false;
            }
        };

        mItemFocusChangeListener = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Losing focus on the selected view also drops the selection.
                if (!hasFocus && mSelectedItem != null && mSelectedItem.view == v) {
                    // Old focused view of the current selected item, clear the selection.
                    mSelectedItem = null;
                }

            }
        };
    }

    /**
     * Should be called by the parent component when the size of this component has changed.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The margin is applied only here, so setPaneMargin takes effect at the next size change.
        // Example: w 480 and margin 0.25 give 600 pixels per pane position.
        mWidthWithMargin = (int) (w + w * mMarginF);

        if (mBackplateBitmap != null) {
            mBackplateBitmap.recycle();
            mBackplateBitmap = null;
        }
    }

    /**
     * Part of the underlying measuring system designed to be overridden, not meant to be called
     * manually.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (AdapterItem item : mItems.values()) {
            if (item.view != null) {
                item.view.measure(
                        MeasureSpec.EXACTLY | item.location.drawRect.width(),
                                MeasureSpec.EXACTLY | item.location.drawRect.height());
            }

        }
    }

    /**
     * Called from layout when the new size of this component has been set.
     * <p>
     * This method will make sure that all layout stuff (pane positions etc) will be properly
     * reconstructed during the following {@link #dispatchDraw(Canvas)} call.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        float position = mPaneDynamics.getPosition();
        Rect clipRect = RectPool.obtainRect();
        clipRect.set(0, 0, right - left, bottom - top);
        for (AdapterItem item : mItems.values()) {
            // Items with a running renderer are laid out even when off screen, so their animation
            // can continue.
            if (item.renderer != null || isLocationVisible(item.location, position, clipRect)) {
                layoutItem(item, position);
            } else {
                if (item.view != null) {
                    removeItemView(item);
                }
            }
        }
        // Recomputed here because the height is known after layout.
        updateMaxScroll(mItems.values());

        // Forward size changed to transformer if not cancelled
        if (mTransformer != null && !mTransformer.isSetupFinished()) {
            setupTransformer();
        }

        // Click the first clickable text view if it has been requested
        if (changed && mFindFocusableWidget) {
            // The search runs once, on the first changed layout after findFocusableWidget().
            smartSliderTraversePane();
        }

        RectPool.recycleRect(clipRect);
        invalidate(mInvalidRect);
    }

    /**
     * Traverse and search for clickable TextViews to click, Buttons and similar are excluded
     */
    private void smartSliderTraversePane() {
        // smartSlider traversal of pane
        int childCount = getChildCount();
        if (childCount > 0) {
            // Cleared up front so the search runs only once even if nothing is clicked.
            mFindFocusableWidget = false;
            mBreakTraversal = false;
            for (int i = 0; !mBreakTraversal && i < childCount; i++) {
                if (getChildAt(i) instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) getChildAt(i);
                    smartSliderTraverseChildren(group);
                }
            }
        }
    }

    /**
     * Recursively clicks on the first clickable TextView or returns
     * 
     * @param vg
     */
    private void smartSliderTraverseChildren(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i); 
            if (!(child instanceof Button) && !(child instanceof CheckedTextView)
                    && !(child instanceof Chronometer) && !(child instanceof DigitalClock)) {
                // Clicks only the first clickable plain TextView. mBreakTraversal also stops the
                // outer loop over panes.
                if (child instanceof TextView && ((TextView) child).isClickable()) {
                    mBreakTraversal = true;
                    ((TextView) child).performClick();
                    return;
                } else if (child instanceof ViewGroup) {
                    if (!mBreakTraversal) {
                        smartSliderTraverseChildren(((ViewGroup) child));
                    }
                }
            }
        }
    }

    /**
     * Triggers a search for a clickable TextView on the next changed layout
     */
    public void findFocusableWidget() {
        mFindFocusableWidget = true;
    }

    // Get scroll bar extent.
    @Override
    protected int computeVerticalScrollExtent() {

        int pixels;
        // Scrollbar values use 1000 units per pane width. Example: position 0.7 with mMaxScroll
        // 0.5 is 0.2 overscrolled, giving an extent of 800 instead of 1000.
        if (mMaxScroll == 0) {
            pixels = 0;
        } else {
            float position = mScrollDynamics.getPosition();
            float clamp = MathUtil.clamp(position, 0, mMaxScroll);
            float overscroll = Math.abs(clamp - position);
            pixels = (int) ((1.0f - overscroll) * 1000);
        }

        return pixels;
    }

    /**
     * Get scrollbar offset.
     */
    @Override
    protected int computeVerticalScrollOffset() {

        int pixels = 0;
        if (mMaxScroll != 0) {
            float position = mScrollDynamics.getPosition();
            float clamp = MathUtil.clamp(position, 0, mMaxScroll);
            float overscroll = Math.abs(clamp - position);

            // Above mMaxScroll, clamp + overscroll equals the raw position, so the thumb follows
            // the overscroll past the end of the range.
            if (position > mMaxScroll) {
                // OverScroll upwards
                pixels = (int) ((clamp + overscroll) * 1000);
            } else {
                // Wanted offset, overscroll in zero is ignored
                pixels = (int) (clamp * 1000);
            }
        }

        return pixels;
    }

    /**
     * Get valid scrollbar range without bouncing
     */
    @Override
    protected int computeVerticalScrollRange() {

        int pixels = 0;
        if (mMaxScroll != 0) {
            // The range covers one visible screen plus the scrollable distance. Example:
            // mMaxScroll 0.5 gives 1500.
            pixels = (int) ((1.0f + mMaxScroll) * 1000);
        }

        return pixels;
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        return 1.0f;
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        return 1.0f;
    }

    @Override
    public void getDrawingRect(Rect rect) {
        // The focus padding shrinks the rect used for the focus drawable and for pane-edge focus
        // tests.
        super.getDrawingRect(rect);
        rect.left += mFocusPaddingLeft;
        rect.top += mFocusPaddingTop;
        rect.right -= mFocusPaddingRight;
        rect.bottom -= mFocusPaddingBottom;
    }

    /**
     * Draws the backplate, the selection overlay and the items, or lets the transformer draw
     * when one is active.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {

        // Starts as an inverted rect (left > right), which Rect treats as empty. The first union
        // then replaces it instead of growing from the origin, so only the areas actually drawn
        // this frame are invalidated.
        mInvalidRect.set(getWidth(), getHeight(), 0, 0);
        drawBackplate(canvas);

        if (mTransformer != null && mTransformer.isSetupFinished()) {
            drawUsingTransformer(canvas);
        } else {
            if (mSelectedItem != null && mSelectedItem.view != null
                    && !mAdapter.isInteractive(mSelectedItem.position)
                    && mAdapter.isEnabled(mSelectedItem.position)) {

                Rect drawRect = RectPool.obtainRect();
                drawRect.set(mSelectedItem.location.drawRect);
                drawRect.offset(
                        getPaneXOffset(mPaneDynamics.getPosition(), mSelectedItem.location.pane)
                                + getPaddingLeft(), -positionToPixels(mScrollDynamics
                                .getPosition())
                                + getPaddingTop());

                // Focused items use the focused drawable and others the selected drawable. Both
                // are positioned like the item view.
                if (mSelectedItem.view.isFocused()) {
                    // Item has focus, draw focus overlay
                    drawDrawable(canvas, mFocusedItemDrawable, drawRect);
                } else {
                    // Current item has no focus, draw selector overlay
                    drawDrawable(canvas, mSelectedItemDrawable, drawRect);
                }
                mItemBackgroundDrawn = true;

                RectPool.recycleRect(drawRect);
            } else {
                mItemBackgroundDrawn = false;
            }

            float position = mPaneDynamics.getPosition();

            drawDeletedItems(canvas, position);
            drawItems(canvas, position);
        }

        drawFocusRect(canvas);
    }

    /**
     * Started with a pane-absolute rect, without scroll, like every renderer.
     */
    private void setStandardRenderer(AdapterItem item) {
        item.renderer = mRendererFactory.getStandardRenderer(item.position);

        if (item.renderer != null) {
            Rect drawRect = RectPool.obtainRect();

            item.rendererIsStandard = true;
            drawRect.set(item.location.drawRect);
            drawRect.offset(getPaneXOffset(0, item.location.pane) + getPaddingLeft(),
                    getPaddingTop());
            item.renderer.start(drawRect, 0, 0, SystemClock.uptimeMillis());

            RectPool.recycleRect(drawRect);
        }
    }

    private void drawBackplate(Canvas canvas) {


        // Check for backplate resource, then check for bitmap
        if (mBackplate != null) {
            if (mBackplateBitmap == null) {
                int backplateWidth;
                if (mBackplateWidth != 0) {
                    backplateWidth = mBackplateWidth;
                } else {
                    backplateWidth = getWidth();
                }
                // Built once at the current size and reused every frame. setBackplate and
                // onSizeChanged recycle it so it is rebuilt here.
                mBackplateBitmap = Bitmap.createBitmap(backplateWidth, getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvasBM = new Canvas(mBackplateBitmap);

                mBackplate.setBounds(0, 0, backplateWidth, getHeight());
                mBackplate.draw(canvasBM);
            }

            // The cast truncates toward zero. At -0.3 (rubber-banding left of the first pane) this
            // is still pane 0, and at 1.6 panes 1 and 2 are drawn.
            int currentPane = (int) mPaneDynamics.getPosition();

            if (currentPane >= 0 && currentPane < mNumberOfPanes) {
                int offset = mBackplateOffsetX + getPaneRelativeOffset(currentPane);
                canvas.drawBitmap(mBackplateBitmap, offset, 0, mSrcBlitPaint);
                mInvalidRect.union(offset, 0,
                        offset + mBackplateBitmap.getWidth(), mBackplateBitmap.getHeight());
            }

            // The backplate of the next pane is drawn too while scrolling
            if (currentPane < mNumberOfPanes - 1) {
                int offset = mBackplateOffsetX + getPaneRelativeOffset(currentPane + 1);
                canvas.drawBitmap(mBackplateBitmap, offset, 0, mSrcBlitPaint);
                mInvalidRect.union(offset, 0,
                        offset + mBackplateBitmap.getWidth(), mBackplateBitmap.getHeight());
            }
        }

    }

    private void drawFocusRect(Canvas canvas) {

        // Drawn when PaneView itself holds focus, inset by the focus padding.
        if (isFocused()) {
            Rect drawingRect = RectPool.obtainRect();
            getDrawingRect(drawingRect);
            drawDrawable(canvas, mFocusedItemDrawable, drawingRect);
            RectPool.recycleRect(drawingRect);
        }
    }

    private GestureDetector.GestureListener createGestureListener() {
        return new GestureDetector.GestureListener() {

            private boolean horizontalDrag;

            @Override
            public void onTouchStart(int x, int y) {
                // Stops the running animation so a drag continues from the current position.
                removeCallbacks(mDynamicsRunnable);
                mSelectedItem = getContainingItem(x, y);
                // Redraw the selection drawable.
                invalidate(mInvalidRect);
            }

            @Override
            public void onTouchEnd() {
                mSelectedItem = null;
                // Posts the settle animation without starting an interaction. Only a drag or an
                // explicit pane move marks interaction.
                startDynamicsRunnable(false);
            }

            @Override
            public boolean onLongPress(int x, int y) {
                OnItemLongClickListener listener = getOnItemLongClickListener();
                boolean onItemLongClickReturned = false;

                // A long press on an item goes only to the item listener. The touch listener is
                // asked only when no item was hit.
                if (mSelectedItem != null) {
                    if (listener != null && mSelectedItem.view != null) {
                        listener.onItemLongClick(PaneView.this, mSelectedItem.view,
                                mSelectedItem.position, mSelectedItem.id);
                        mSelectedItem = null;
                        invalidate(mInvalidRect);
                        onItemLongClickReturned = true;
                    }
                } else {
                    if (mPaneViewTouchListener != null) {
                        onItemLongClickReturned = mPaneViewTouchListener.onLongPress(x, y);
                    }
                }

                return onItemLongClickReturned;
            }

            @Override
            public void onFling(float velocityX, float velocityY) {
                if (horizontalDrag) {
                    // The velocity is negated for the same reason as the drag, then converted from
                    // pixels to pane units.
                    float pixelVelocityX = pixelsToPosition(-velocityX);
                    float position = mPaneDynamics.getPosition();
                    mPaneDynamics.setState(position, pixelVelocityX, SystemClock.uptimeMillis());

                    // The snap target starts at the nearest pane, kept within 0 to mNumberOfPanes
                    // - 1.
                    float snapPosition = MathUtil.clamp(Math.round(position), 0,
                            mNumberOfPanes - 1);

                    // Update snap position based on fling velocity
                    snapPosition = updateSnapPosition(velocityX, position, snapPosition);

                    // Equal min and max positions make the dynamics settle on the snap pane.
                    mPaneDynamics.setMaxPosition(snapPosition);
                    mPaneDynamics.setMinPosition(snapPosition);
                } else {
                    float pixelVelocityY = pixelsToPosition(-velocityY);
                    float position = mScrollDynamics.getPosition();

                    mScrollDynamics.setState(position, pixelVelocityY, SystemClock.uptimeMillis());
                    mScrollDynamics.setMaxPosition(mMaxScroll);
                    mScrollDynamics.setMinPosition(0);
                }
            }

            // OnClick
            @Override
            public void onClick(int x, int y) {
                // Non-interactive, enabled items are clicked. Any other press goes to the touch
                // listener.
                if (mSelectedItem != null
                        && mSelectedItem.view != null
                        && !mAdapter.isInteractive(mSelectedItem.position)
                        && mAdapter.isEnabled(mSelectedItem.position)) {
                    performItemClick(mSelectedItem.view, mSelectedItem.position, mSelectedItem.id);
                } else {
                    if (mPaneViewTouchListener != null) {
                        mPaneViewTouchListener.onClick(x, y);
                    }
                }
            }

            @Override
            public void onHorizontalDrag(int dx) {
                interactionStart();
                // Keeps ancestors from intercepting the rest of this gesture once a drag has
                // started.
                getParent().requestDisallowInterceptTouchEvent(true);
                horizontalDrag = true;
                float currentPosition = mPaneDynamics.getPosition();
                int adjustedDx;

                // If we are going over edge-panes we want resistance-based scroll
                if (currentPosition < 0 || currentPosition > (mNumberOfPanes - 1)) {
                    adjustedDx = (int) (RUBBER_BAND_FACTOR * (float) dx);
                } else {
                    adjustedDx = dx;
                }

                // Subtracted because dragging the finger right moves toward lower pane positions.
                mPaneDynamics.setState(currentPosition - pixelsToPosition(adjustedDx), 0,
                        SystemClock.uptimeMillis());
                updatePanePosition();
            }

            @Override
            public void onVerticalDrag(int dy) {
                interactionStart();
                getParent().requestDisallowInterceptTouchEvent(true);
                horizontalDrag = false;
                float currentPosition = mScrollDynamics.getPosition();
                int adjustedDy;

                // If we are going over the scroll limits we want resistance-based scroll
                if (currentPosition < 0 || currentPosition > mMaxScroll) {
                    adjustedDy = (int) (RUBBER_BAND_FACTOR * (float) dy);
                } else {
                    adjustedDy = dy;
                }
                mScrollDynamics.setState(currentPosition - pixelsToPosition(adjustedDy), 0,
                        SystemClock.uptimeMillis());

                updatePanePosition();
            }

            @Override
            public void onNotClickOrLongPress() {
                mSelectedItem = null;
                invalidate(mInvalidRect);
            }

        };
    }

    /**
     * Updates the snap position based on fling velocity.
     */
    private float updateSnapPosition(float velocityX, float position, float snapPosition) {
        float tmpSnapPosition = snapPosition;

        if (!mDoMirror) {
            // A fast fling moves on one pane only if the drag already passed the rounded pane in
            // that direction. Example: position 2.3 rounds to 2; a fling left beyond the threshold
            // gives 3, while at 1.7 it stays at 2.
            if (velocityX < -mVelocityThreshold && position > snapPosition
                    && (snapPosition + 1) < mNumberOfPanes) {
                // Snap to the next right
                tmpSnapPosition += 1;
            } else if (velocityX > mVelocityThreshold && position < snapPosition
                    && (snapPosition) > 0) {
                // Snap to the next left
                tmpSnapPosition -= 1;
            }
        } else {
            // Mirror horizontal direction
            if (velocityX < -mVelocityThreshold && position < snapPosition
                    && (snapPosition) > 0) {
                // Snap to the next left
                tmpSnapPosition -= 1;
            } else if (velocityX > mVelocityThreshold && position > snapPosition
                    && (snapPosition + 1) < mNumberOfPanes) {
                // Snap to the next right
                tmpSnapPosition += 1;
            }
        }

        return tmpSnapPosition;
    }

    /**
     * @return Item at coordinates x and y or null if none.
     */
    private AdapterItem getContainingItem(int x, int y) {
        // Returns the first hit in map order, so with overlapping views the result is not fixed.
        Rect existingItemBounds = RectPool.obtainRect();
        AdapterItem item;
        AdapterItem ret = null;

        Iterator<AdapterItem> iterator = mItems.values().iterator();
        while (iterator.hasNext()) {
            item = iterator.next();
            if (item.view == null) {
                continue;
            }
            item.view.getHitRect(existingItemBounds);

            if (existingItemBounds.contains(x, y)) {
                ret = item;
                break;
            }
        }

        RectPool.recycleRect(existingItemBounds);

        return ret;
    }

    private void createDynamicsRunnable() {
        mDynamicsRunnable = new Runnable() {
            @Override
            public void run() {
                long now = SystemClock.uptimeMillis();

                mPaneDynamics.update(now);
                mScrollDynamics.update(now);

                updatePanePosition();

                // The runnable reposts itself every FRAME_DELAY ms until both dynamics are at rest
                // within the tolerances, and only then ends the interaction.
                if (mPaneDynamics.isAtRest(POSITION_TOLERANCE, VELOCITY_TOLERANCE)
                        && mScrollDynamics.isAtRest(POSITION_TOLERANCE, VELOCITY_TOLERANCE)) {
                    mPaneDynamics.adjustPositionAndVelocity();
                    mScrollDynamics.adjustPositionAndVelocity();

                    interactionEnd();
                } else {
                    postDelayed(this, FRAME_DELAY);
                }
            }
        };
    }

    /**
     * Posts the running of dynamics + sets it to interacting.
     */
    private void startDynamicsRunnable() {
        startDynamicsRunnable(true);
    }

    /**
     * Posts the running of dynamics.
     * 
     * @param interacting
     *            should set to interacting?
     */
    private void startDynamicsRunnable(boolean interacting) {
        if (interacting) {
            interactionStart();
        }
        post(mDynamicsRunnable);
    }

    private void interactionStart() {
        // The interacting flag only changes when a listener is set. Without one, isInteracting()
        // stays false.
        if (!mIsInteracting && mInteractionListener != null) {
            mIsInteracting = true;
            mInteractionListener.onInteractionStart();
        }
    }

    private void interactionEnd() {
        if (mIsInteracting && mInteractionListener != null) {
            mIsInteracting = false;
            mInteractionListener.onInteractionEnd();
        }
    }

    private void updatePanePosition() {
        float position = mPaneDynamics.getPosition();
        int pixelScrollPosition = positionToPixels(mScrollDynamics.getPosition());

        Rect drawRect = RectPool.obtainRect();
        AdapterItem item;

        Iterator<AdapterItem> iterator = mItems.values().iterator();

        while (iterator.hasNext()) {
            item = iterator.next();

            drawRect.set(item.location.drawRect);
            drawRect.offset(getPaneXOffset(position, item.location.pane) + getPaddingLeft(),
                    -pixelScrollPosition + getPaddingTop());

            // Only items overlapping the view bounds get a view. Views already present are moved
            // with offsets rather than laid out again, and detached ones are re-added first.
            if (drawRect.intersects(0, 0, getWidth(), getHeight())) {
                if (item.view != null) {
                    if (item.view.getParent() == null) {
                        addViewAndLayoutParams(item.view);
                    }

                    item.view.offsetLeftAndRight(drawRect.left - item.view.getLeft());
                    item.view.offsetTopAndBottom(drawRect.top - item.view.getTop());
                } else {
                    ensureItemView(item, drawRect,true);
                }
                unionInvalidRectWithView(item.view);
            } else {
                if (item.view != null) {

                    // As long as there is no renderer, or only a standard renderer,
                    // and the view is not focused, remove the view.
                    if ((item.renderer == null
                            || (item.renderer != null && item.rendererIsStandard))
                            && !item.view.isFocused()) {
                        removeItemView(item);

                        if (mRendererFactory != null && item.renderer != null) {
                            mRendererFactory.recycle(item.renderer);
                            item.renderer = null;
                            item.rendererIsStandard = false;
                        }
                    }
                }
            }
        }

        // The backplate areas are added the same way drawBackplate draws them, so a partial
        // invalidate also repaints the backplate under moving panes.
        if (mBackplateBitmap != null) {
            int currentPane = (int) position;
            if (currentPane >= 0 && currentPane < mNumberOfPanes) {
                int offset = mBackplateOffsetX + getPaneRelativeOffset(currentPane);
                mInvalidRect.union(offset, 0,
                        offset + mBackplateBitmap.getWidth(), mBackplateBitmap.getHeight());
            }

            // The backplate of the next pane is drawn too while scrolling
            if (currentPane < mNumberOfPanes - 1) {
                int offset = mBackplateOffsetX + getPaneRelativeOffset(currentPane + 1);
                mInvalidRect.union(offset, 0,
                        offset + mBackplateBitmap.getWidth(), mBackplateBitmap.getHeight());
            }
        }

        RectPool.recycleRect(drawRect);

        if (mScrollListener != null) {
            mScrollListener.onScroll(position, mNumberOfPanes);
        }

        awakenScrollBars(0, false);
        invalidate(mInvalidRect);
    }

    /**
     * Swaps the two item sets, retrieves the adapter items and handles the deleted items.
     * <p>
     * This method is called when the {@link PaneAdapter} is modified by the model.
     */
    private void onDataChanged(boolean stableIds) {
        HashMap<Long, AdapterItem> newItems;
        HashMap<Long, AdapterItem> oldItems;

        // Swap between the two sets to make sure that we do a double buffering.
        if (mItems.equals(mItems1)) {
            newItems = mItems2;
            oldItems = mItems1;
        } else {
            newItems = mItems1;
            oldItems = mItems2;
        }
        // clearItems recycles every location in the target map before reuse.
        clearItems(newItems);

        if (mAdapter != null) {
            mNumberOfPanes = mAdapter.getNumberOfPanes();
            getAdapterItems(newItems, oldItems, stableIds);
        } else {
            mNumberOfPanes = 0;
        }

        // getAdapterItems removes each id that still exists, so what remains here are deleted
        // items. Without stable ids that map was emptied there.
        if (!oldItems.isEmpty()) {
            handleDeletedItems(oldItems, stableIds);
        }

        mItems = newItems;
        mItemsSorted.clear();
        mItemsSorted.addAll(mItems.values());
        Collections.sort(mItemsSorted, new Comparator<AdapterItem>() {
            @Override
            public int compare(AdapterItem item1, AdapterItem item2) {
                // Sorted ascending by zOrder; items later in the list are drawn on top.
                return item1.location.zOrder - item2.location.zOrder;
            }
        });

        if (mScrollListener != null) {
            mScrollListener.onScroll(mPaneDynamics.getPosition(), mNumberOfPanes);
        }

        // Verify so that we are not on an invalid position, then move back to last pane
        if (mPaneDynamics.getPosition() > mNumberOfPanes - 1) {
            moveToPane(mNumberOfPanes - 1);
        }

        // Restores the focus settings that transform() may have blocked.
        setFocusable(mFocusDesired);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        requestLayout();
    }

    private void getAdapterItems(HashMap<Long, AdapterItem> newItems,
            HashMap<Long, AdapterItem> oldItems, boolean enableAnimations) {
        boolean hasStableIds = mAdapter.hasStableIds();

        if (!hasStableIds) {
            // If the adapter IDs are not stable, we can not use renderers.
            enableAnimations = false;

            // Clear oldItems so that items are not diffed.
            oldItems.clear();
        }

        Rect drawRect = RectPool.obtainRect();
        PaneLocation location = PaneLocation.obtain();
        Rect clipRect = RectPool.obtainRect();
        clipRect.set(0, 0, getWidth(), getHeight());

        float currPos = mPaneDynamics.getPosition();

        for (int i = 0; i < mAdapter.getCount(); i++) {
            mAdapter.getLocation(i, location);

            long id;
            AdapterItem item = null;

            if (hasStableIds) {
                id = mAdapter.getItemId(i);
                // Get old item or null if item is to be added.
                item = oldItems.remove(Long.valueOf(id));
            } else {
                // As a fallback just use the position as id.
                id = i;
            }

            // A move animation starts only when the location changed, no renderer is running and
            // the item is visible at either its old or new place.
            if (item != null) {
                if (mRendererFactory != null
                        && !location.equals(item.location)
                        && item.renderer == null
                        && enableAnimations) {
                    if (isLocationVisible(item.location, currPos, clipRect)
                            || isLocationVisible(location, currPos, clipRect)) {
                        item.renderer = mRendererFactory.getMoveRenderer(i);
                        if (item.renderer != null) {
                            drawRect.set(item.location.drawRect);
                            drawRect.offset(
                                    getPaneXOffset(0, item.location.pane) + getPaddingLeft(),
                                    getPaddingTop());
                            item.renderer.start(drawRect, 0, 0, SystemClock.uptimeMillis());
                        }
                    }
                }

                item.location.set(location);
                item.position = i;
                if (item.view != null) {
                    // Marks the view for rebinding in ensureItemView.
                    item.viewValid = false;
                }
            } else {
                item = new AdapterItem();
                item.location = PaneLocation.obtain();
                item.location.set(location);
                item.position = i;
                // id is stable or = i
                item.id = id;

                if (mRendererFactory != null && enableAnimations) {
                    item.renderer = mRendererFactory.getAddRenderer(i);

                    if (item.renderer != null) {
                        drawRect.set(item.location.drawRect);
                        drawRect.offset(getPaneXOffset(0, item.location.pane) + getPaddingLeft(),
                                getPaddingTop());
                        item.renderer.start(drawRect, 0, 0, SystemClock.uptimeMillis());
                    }
                }
            }

            if (item.location.drawRect.bottom > getHeight()) {
                // With mKeepMaxScroll set, updateMaxScroll below leaves mMaxScroll alone. This
                // loop is then the only update, and it can only raise the value.
                float possibleMaxScroll =
                        pixelsToPosition(item.location.drawRect.bottom - getHeight());
                if (possibleMaxScroll > mMaxScroll) {
                    mMaxScroll = possibleMaxScroll;
                }
            }
            newItems.put(id, item);

        }

        updateMaxScroll(newItems.values());

        RectPool.recycleRect(clipRect);
        location.recycle();
        RectPool.recycleRect(drawRect);
    }

    private void updateMaxScroll(Collection<AdapterItem> items) {
        if (!mKeepMaxScroll) {
            final int height = getHeight();
            mMaxScroll = 0;
            for (AdapterItem adapterItem : items) {
                if (adapterItem.location.drawRect.bottom > height) {
                    float possibleMaxScroll = pixelsToPosition(adapterItem.location.drawRect.bottom - height);
                    if (possibleMaxScroll > mMaxScroll) {
                        mMaxScroll = possibleMaxScroll;
                    }
                }
            }
            // Small extra scroll distance below the lowest item
            mMaxScroll += 0.05f;
        }
    }

    private void handleDeletedItems(HashMap<Long, AdapterItem> deletedItems,
            boolean enableAnimations) {
        Rect drawRect = RectPool.obtainRect();

        for (AdapterItem item : deletedItems.values()) {
            // A deleted item cannot stay selected.
            if (item == mSelectedItem) {
                mSelectedItem = null;
            }

            // Items without a view need no delete animation.
            if (item == null || item.view == null) {
                continue;
            }

            Renderer renderer = null;
            if (mRendererFactory != null && enableAnimations) {
                renderer = mRendererFactory.getDeleteRenderer();
            }

            if (renderer != null) {
                Item deletedItem = new Item();
                // The deleted item gets its own location copy, because clearItems below recycles
                // the original.
                deletedItem.location = PaneLocation.obtain();
                deletedItem.location.set(item.location);

                deletedItem.view = item.view;
                deletedItem.renderer = renderer;

                drawRect.set(deletedItem.location.drawRect);
                drawRect.offset(getPaneXOffset(0, deletedItem.location.pane) + getPaddingLeft(),
                        getPaddingTop());

                deletedItem.renderer.start(drawRect, 0, 0, SystemClock.uptimeMillis());
                mDeletedItems.add(deletedItem);
            } else {
                // Views dropped without a renderer are not put in the recycle cache.
                removeViewInLayout(item.view);
                item.view = null;
            }
        }
        clearItems(deletedItems);
        RectPool.recycleRect(drawRect);
    }

    private boolean isLocationVisible(PaneLocation location, float currPos, Rect clipRect) {
        boolean visible = false;

        // Anything more than one pane away from currPos is rejected before the rect math. Only the
        // current and neighbouring panes can be visible.
        if (!((location.pane - currPos) > 1 || (currPos - location.pane) > 1)) {
            Rect drawRect = RectPool.obtainRect();
            drawRect.set(location.drawRect);
            drawRect.offset(getPaneXOffset(currPos, location.pane),
                    -positionToPixels(mScrollDynamics.getPosition()));

            if (drawRect.intersect(clipRect)) {
                visible = true;
            }

            RectPool.recycleRect(drawRect);
        }

        return visible;
    }

    private void clearItems(HashMap<Long, AdapterItem> items) {
        // TODO: Cache all locations, do not regenerate.
        for (AdapterItem item : items.values()) {
            item.location.recycle();
            item.location = null;
        }
        items.clear();
    }

    private void drawUsingTransformer(Canvas canvas) {
        mTransformer.update();

        Rect drawRect = RectPool.obtainRect();
        Rect clipRect = RectPool.obtainRect();
        clipRect.set(0, 0, getWidth(), getHeight());

        for (AdapterItem item : mItems.values()) {
            Object transformerItem = mAdapter.getItem(item.position);
            if (mTransformer.getDrawRect(transformerItem, drawRect)) {
                if (Rect.intersects(clipRect, drawRect)) {
                    if (item.view == null) {
                        // Passing the item's own pane as the position gives an X offset of 0, so
                        // the view is laid out as if its pane were current.
                        layoutItem(item, item.location.pane);
                    }
                    if (mTransformer.isSelected(transformerItem)
                            && !mAdapter.isInteractive(item.position)
                            && mAdapter.isEnabled(item.position)) {
                        drawDrawable(canvas, mSelectedItemDrawable, drawRect);
                    }
                    if (item.view != null) {
                        mTransformer.addItemToDraw(transformerItem, item.view);
                    }
                }
            }
        }

        RectPool.recycleRect(clipRect);
        RectPool.recycleRect(drawRect);

        // True means the transformer needs another frame.
        if (mTransformer.draw(canvas)) {
            // Transform requires an update, redraw in the end
            invalidate();
        }
    }

    private static void drawDrawable(Canvas canvas, Drawable drawable, Rect drawRect) {
        if (drawable != null) {
            drawable.setBounds(drawRect);
            drawable.draw(canvas);
        }
    }

    private void drawDeletedItems(Canvas canvas, float currPos) {
        Iterator<Item> iter = mDeletedItems.iterator();

        while (iter.hasNext()) {
            Item item = iter.next();
            boolean drawMore = drawItemUsingRenderer(canvas, item, currPos);

            if (!drawMore) {
                removeViewInLayout(item.view);
                item.view = null;
                // Deleted items only get renderers from mRendererFactory, so it is set here.
                mRendererFactory.recycle(item.renderer);
                item.renderer = null;
                iter.remove();
            }

            // Invalidate directly!
            invalidate();
        }
    }

    private void drawItems(Canvas canvas, float currPos) {
        Rect clipRect = RectPool.obtainRect();
        clipRect.set(0, 0, getWidth(), getHeight());

        for (AdapterItem item : mItemsSorted) {
            if (item.view != null) {
                if (item.renderer != null) {
                    boolean drawMore = drawItemUsingRenderer(canvas, item, currPos);

                    // Remove the renderer if draw is done, unless it is a standard renderer.
                    if (!drawMore && !item.rendererIsStandard) {
                        mRendererFactory.recycle(item.renderer);
                        item.renderer = null;

                        if (!isLocationVisible(item.location, currPos, clipRect)) {
                            removeItemView(item);
                        }

                        if (mStandardRenderersEnabled) {
                            setStandardRenderer(item);
                        }
                    }
                    // Generate a new frame directly
                    invalidate();
                } else {
                    Bitmap cache = null;
                    // The drawing cache is only blitted when no selection or focus drawable was
                    // painted under the items this frame. The blit paint uses PorterDuff SRC,
                    // which replaces the destination pixels, so it would wipe out that overlay.
                    if (mSrcBlit && !mItemBackgroundDrawn) {
                        // No background drawn, then try to use a cached bitmap for drawing
                        cache = item.view.getDrawingCache(true);
                    }
                    if (cache != null) {
                        // Draw by source blit
                        srcBlitChild(canvas, item.view, cache);
                    } else {
                        // Draw by canvas function
                        drawChild(canvas, item.view, getDrawingTime());
                    }
                    unionInvalidRectWithView(item.view);
                }
            }
        }

        RectPool.recycleRect(clipRect);
    }

    /**
     * Draws an <code>Canvas</code> defined <code>Bitmap</code> object.
     *
     * @param child the view to draw the cache for.
     * @param cache the <code>Bitmap</code> to draw.
     */
    private void srcBlitChild(Canvas canvas, View child, Bitmap cache) {

        int left = child.getLeft();
        int top = child.getTop();
        int right = child.getRight();
        int bottom = child.getBottom();

        if (!canvas.quickReject(left, top, right, bottom,
                Canvas.EdgeType.BW)) {

            int saveCount = canvas.save();
            canvas.translate(left, top);

            canvas.clipRect(0, 0, right - left, bottom - top);

            canvas.drawBitmap(cache, 0, 0, mSrcBlitPaint);

            canvas.restoreToCount(saveCount);
        }
    }

    /**
     * Creates the <code>Paint</code> to set to src blit.
     */
    private void createSrcBlitPaint() {
        mSrcBlitPaint = new Paint();
        mSrcBlitPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        mSrcBlitPaint.setDither(false);
        mSrcBlitPaint.setFilterBitmap(false);
        mSrcBlitPaint.setAntiAlias(false);
    }

    private boolean drawItemUsingRenderer(Canvas canvas, Item item,
            float currPos) {
        boolean drawMore = false;
        if (item.renderer != null) {
            canvas.save();
            // Renderer rects are pane-absolute: pane offset from position 0, no scroll. Shifting
            // the canvas back by the current pane position and the scroll offset puts them on
            // screen. Example: width with margin 600, currPos 1, item on pane 2 gives rect x 1200
            // + padding and canvas shift -600, so it draws at 600 + padding.
            canvas.translate(-getPaneXOffset(0, currPos),
                    -positionToPixels(mScrollDynamics.getPosition()));

            Rect drawRect = RectPool.obtainRect();
            drawRect.set(item.location.drawRect);
            drawRect.offset(getPaneXOffset(0, item.location.pane) + getPaddingLeft(),
                    getPaddingTop());
            drawMore = item.renderer.draw(
                    item.view,
                    canvas,
                    drawRect,
                    SystemClock.uptimeMillis());
            RectPool.recycleRect(drawRect);

            canvas.restore();
        }
        return drawMore;
    }

    private void layoutItem(AdapterItem item, float currPos) {
        Rect itemDrawRect = RectPool.obtainRect();
        itemDrawRect.set(item.location.drawRect);
        itemDrawRect.offset(getPaneXOffset(currPos, item.location.pane) + getPaddingLeft(),
                -positionToPixels(mScrollDynamics.getPosition()) + getPaddingTop());
        ensureItemView(item, itemDrawRect, true);
        unionInvalidRectWithView(item.view);
        RectPool.recycleRect(itemDrawRect);
    }

    private void ensureItemView(AdapterItem adapterItem, Rect drawRect,
            boolean alwaysAdd) {
        View convertView;
        int position = adapterItem.position;
        boolean prepareForDisplay = false;

        if (mAdapter.hasStableIds()) {
            // Items are added based on ID, so if the id has changed for the
            // position, the pairing of ID and view is no longer valid.
            long currentId = mAdapter.getItemId(position);
            // Item views are paired by id. A different id at the same position means the data
            // changed without a notification.
            if (adapterItem.id != currentId) {
                throw new IllegalStateException("ID has changed!"
                        + "A posible cause of this is that the client has changed"
                        + " the data without notifiying us (via the observer on the adapter)."
                        + "If the IDs are not stable, hasStableIds() should return false.");
            }
        }

        // The view still shows the data of the previous item set and is rebound through the
        // adapter with itself as convertView.
        if (adapterItem.view != null && !adapterItem.viewValid) {
            // Actual view data are from previous swap of arrays..
            convertView = mAdapter.getView(position, adapterItem.view, this);
            // View could now be invalid and we need to remove it if it is reused.
            prepareForDisplay = true;

            // The adapter returned another view, so the old one goes to the recycle cache and the
            // new one replaces it.
            if (convertView != adapterItem.view) {
                LogUtil.reportError("PaneView",
                        "convertView does not seem to be handled efficiently by the adaptor");
                removeItemView(adapterItem);
                addItemView(adapterItem, convertView, alwaysAdd);
            }

            adapterItem.viewValid = true;
        } else if (adapterItem.view == null) {
            // A new view reuses a cached view of the same type when one is available.
            int type = mAdapter.getItemViewType(position);
            View recycledView = removeViewFromCache(type);
            convertView = mAdapter.getView(position, recycledView, this);
            prepareForDisplay = true;

            addItemView(adapterItem, convertView, alwaysAdd);
        }

        if (adapterItem.renderer == null && mStandardRenderersEnabled) {
            setStandardRenderer(adapterItem);
        }

        if (adapterItem.view != null) {
            convertView = adapterItem.view;

            // We just got a potentially new view from the adapter, set up its focus handling.
            if (prepareForDisplay && !mAdapter.isInteractive(adapterItem.position)) {
                if (mAdapter.isEnabled(adapterItem.position)) {
                    convertView.setFocusable(true);
                    convertView.setOnKeyListener(mItemKeyListener);
                    convertView.setOnFocusChangeListener(mItemFocusChangeListener);
                } else {
                    convertView.setFocusable(false);
                    convertView.setOnKeyListener(null);
                    convertView.setOnFocusChangeListener(null);
                }
            }

            // OR-ing EXACTLY with the size builds an exact MeasureSpec. This holds as long as the
            // size fits below the mode bits.
            convertView.measure(
                    MeasureSpec.EXACTLY | adapterItem.location.drawRect.width(),
                    MeasureSpec.EXACTLY | adapterItem.location.drawRect.height());
            convertView.layout(drawRect.left, drawRect.top, drawRect.right, drawRect.bottom);
        }
    }

    private void addItemView(AdapterItem adapterItem, View convertView, boolean alwaysAdd) {
        if (convertView != null) {

            // handle if we already had a view here
            if (adapterItem.view != null) {
                removeItemView(adapterItem);
            }

            adapterItem.view = convertView;
            // The drawing cache is what the source blit in drawItems draws from.
            adapterItem.view.setDrawingCacheEnabled(true);

            if (mItemViewListener != null) {
                mItemViewListener.onViewAdded(adapterItem.position, convertView);
            }

            // With alwaysAdd false the view is bound and measured but not attached. addRootView
            // attaches it later if focus lands on it.
            if (alwaysAdd) {
                addViewAndLayoutParams(convertView);
            }

            convertView.measure(
                    MeasureSpec.EXACTLY | adapterItem.location.drawRect.width(),
                    MeasureSpec.EXACTLY | adapterItem.location.drawRect.height());
        }
    }

    private void removeItemView(AdapterItem adapterItem) {
        if (mItemViewListener != null) {
            mItemViewListener.onViewRemoved(adapterItem.position, adapterItem.view);
        }
        removeViewInLayout(adapterItem.view);

        // The type is taken at the item's current position, since positions are updated before
        // views are removed.
        int viewType = mAdapter.getItemViewType(adapterItem.position);
        addViewToCache(adapterItem.view, viewType);

        adapterItem.view = null;
    }

    private void addViewToCache(View view, int viewType) {
        // Views of the ignored view type (-1) are not recycled
        if (viewType != -1) {
            LinkedList<View> cache = mViewCache.get(viewType);
            if (cache == null) {
                cache = new LinkedList<View>();
                mViewCache.put(viewType, cache);
            }

            // Cached views are reused first in, first out.
            cache.addLast(view);
        }
    }

    private View removeViewFromCache(int viewType) {
        LinkedList<View> cache = mViewCache.get(viewType);
        if (cache != null && !cache.isEmpty()) {
            return cache.removeFirst();
        }
        return null;
    }

    private int getPaneXOffset(float currPos, float pane) {
        // Pixel distance of a pane from the given position. Example: pane 2 seen from position
        // 1.25 at width 600 is 0.75 * 600 = 450.
        return positionToPixels(pane - currPos);
    }

    private int positionToPixels(float position) {
        // Pane positions and scroll positions are both in units of mWidthWithMargin. Example: 1.5
        // with a width of 600 is 900 pixels.
        return Math.round(mWidthWithMargin * position);
    }

    private float pixelsToPosition(float pixels) {
        // Before the first size change the width is 0. Every pixel distance then converts to 0, so
        // drags, flings and scroll() cannot move anything.
        return mWidthWithMargin == 0 ? 0 : pixels / mWidthWithMargin;
    }

    private void unionInvalidRectWithView(View view) {
        if (view != null) {
            mInvalidRect.union(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        }
    }

    private AdapterItem findItem(View view) {
        for (AdapterItem item : mItems.values()) {
            if (item.view == view) {
                return item;
            }
        }
        return null;
    }

    private class PaneDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            onDataChanged(mAdapter.hasStableIds());
        }
    }

    /**
     * Scroll listener which be executed when the pane is changed.
     */
    public interface ScrollListener {
        /**
         * @param paneOffset
         *            the offset of pane.
         * @param numberOfPanes
         *            the number of panes.
         */
        void onScroll(float paneOffset, int numberOfPanes);
    }

    /**
     * Listener that will be notified when interaction starts and ends.
     */
    public interface InteractionListener {
        /**
         * Will be called when user starts to or animation starts to scroll.
         */
        void onInteractionStart();

        /**
         * Will be called when user ends scrolling or animation ends.
         */
        void onInteractionEnd();
    }

    /**
     * Filter for drawing the view by way of an off-screen canvas.
     */
    public interface DrawFilter {

        /**
         * @return a Canvas if this filter needs an offline canvas, otherwise <code>null</code>.
         */
        Canvas getOffScreenCanvas();

        /**
         * Resize the the off screen bitmap in response to PaneView resize
         */
        void onSizeChanged(int width, int height);

        /**
         * @return <code>true</code> if this filter is active.
         */
        boolean isActive();

        /**
         * Apply the filter to the on-screen canvas
         * @param onscreenCanvas The on-screen canvas
         * @return <code>true</code> if a new frame has been drawn.
         */
        boolean draw(Canvas onscreenCanvas);

    }

    /**
     * Listener that will be notified when a {@link PaneView} is touched.
     */
    public interface PaneViewTouchListener {
        /**
         * 
         * Will be called when the view is long pressed outside of any item.
         * 
         * @param x
         *            The x position.
         * @param y
         *            The y position.
         * @return True if handled.
         */
        boolean onLongPress(int x, int y);

        /**
         * Will be called if an item was not clicked on.
         * 
         * @param x
         *            The x position.
         * @param y
         *            The y position.
         */
        void onClick(int x, int y);
    }

    /**
     * Listener that will be notified when PaneView is adding and removing views.
     */
    public interface ItemViewListener {

        /**
         * A view has been added, reused or re-created. Depending on how the
         * adapter handles convertView all of these situations can occur. This listener is to be
         * used if the item view needs extra handling when added. The view passed is the same as is
         * returned by {@link PaneAdapter#getView(int, View, ViewGroup)} and will always be
         * laid out appropriately afterwards.
         * @param position the adapter position
         * @param view the view for the item
         */
        void onViewAdded(int position, View view);

        /**
         * A view has been removed from the hierarchy.
         * @param position the adapter position
         * @param view the view for the item
         */
        void onViewRemoved(int position, View view);
    }

    /**
     * Class representing a generic item
     */
    private static class Item {
        protected View view;
        protected PaneLocation location;
        protected Renderer renderer;
        protected boolean rendererIsStandard;
    }

    /**
     * Class representing an item from the adapter
     * <p>
     * Extends Item to avoid duplication.
     */
    private static class AdapterItem extends Item {
        private int position;
        private long id;
        protected boolean viewValid = true;
    }

    @Override
    public void getFocusedRect(Rect r) {
        if (mSelectedItem != null && mSelectedItem.view != null) {
            mSelectedItem.view.getFocusedRect(r);
            offsetDescendantRectToMyCoords(mSelectedItem.view, r);
        } else {
            super.getFocusedRect(r);
        }
    }

    @Override
    public void requestChildFocus(View child, View focused) {

        // The selection follows the focused child, or clears it if the child is not an item view.
        AdapterItem item = findItem(child);
        if (item != null) {
            mSelectedItem = item;
        } else {
            mSelectedItem = null;
        }
        super.requestChildFocus(child, focused);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // On focus gain, reset mSelectedItem
        if (gainFocus) {
            // Gaining focus itself clears any item selection.
            mSelectedItem = null;
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Map forward/backward focus to right/left focus
        if (direction == FOCUS_FORWARD) {
            direction = FOCUS_RIGHT;
        }
        else if (direction == FOCUS_BACKWARD) {
            direction = FOCUS_LEFT;
        }

        // Without a previous rect, the search starts from the opposite corner, so it enters from
        // the edge the focus moves from.
        if (previouslyFocusedRect == null) {
            previouslyFocusedRect = new Rect();

            switch (direction) {
                case FOCUS_UP:
                case FOCUS_LEFT:
                    // DPAD_UP/DPAD_LEFT - use the bottom right corner
                    int height = getHeight();
                    int width = getWidth();
                    previouslyFocusedRect.set(width, height, width, height);
                    break;
                case FOCUS_DOWN:
                case FOCUS_RIGHT:
                    // DPAD_DOWN/RIGHT - use the the top left corner
                    previouslyFocusedRect.set(0, 0, 0, 0);
                    break;
            }
        }

        View nextFocusable = android.view.FocusFinder.getInstance().findNextFocusFromRect(this,
                previouslyFocusedRect, direction);

        return nextFocusable != null && nextFocusable.requestFocus(direction, previouslyFocusedRect);
    }

    private void offsetRectToRootCoords(View view, Rect rect) {
        // Assumes the root view is a ViewGroup.
        ViewGroup v = (ViewGroup) getRootView();
        if (v != null) {
            v.offsetDescendantRectToMyCoords(view, rect);
        }
    }

    private void getFocusRectInRootCoords(View view, Rect focusRect) {
        view.getFocusedRect(focusRect);
        offsetRectToRootCoords(view, focusRect);
    }

    private void addRootView(View view) {
        // Is view a child of our PaneView?
        ViewParent vp = view.getParent();
        View v = view;
        // Walks up to the child of this view. If the chain ends at null, the view is not below
        // this view and its topmost ancestor is added.
        while (vp != null && vp != this) {
            v = (View) vp;
            vp = v.getParent();
        }

        if (vp == null) {
            // Not attached below this view, add its topmost ancestor as a child
            addViewAndLayoutParams(v);
        }
    }

    private ArrayList<View> getFocusableViewsOnPane(int direction, int pane) {
        ArrayList<View> ret = new ArrayList<View>();
        int pixelScrollPosition = positionToPixels(mScrollDynamics.getPosition());

        Rect drawRect = RectPool.obtainRect();
        for (AdapterItem item : mItems.values()) {

            if (!mAdapter.isEnabled(item.position)) {
                // Skip disabled items
                continue;
            }

            drawRect.set(item.location.drawRect);
            // Lays items out as if the given pane were current. Example: pane 2 viewed as pane 2
            // gets offset 0.
            drawRect.offset(getPaneXOffset(pane, item.location.pane) + getPaddingLeft(), -pixelScrollPosition + getPaddingTop());

            // Only horizontal overlap is tested, so items scrolled off vertically still count.
            if (drawRect.right > 0 && drawRect.left < getWidth()) {
                if (item.view != null) {
                    item.view.offsetLeftAndRight(drawRect.left - item.view.getLeft());
                    item.view.offsetTopAndBottom(drawRect.top - item.view.getTop());
                } else {
                    // The view is bound but not attached until focus lands on it.
                    ensureItemView(item, drawRect, false);
                }
                if (item.view != null) {
                    item.view.addFocusables(ret, direction, 0);
                }
            }
        }

        RectPool.recycleRect(drawRect);

        return ret;
    }

    private void addViewAndLayoutParams(View view) {
        LayoutParams p = view.getLayoutParams();
        // Views without layout params get WRAP_CONTENT params, because addViewInLayout needs some.
        if (p == null) {
            p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        // Added without requesting a new layout, since this runs during layout and drawing.
        addViewInLayout(view, -1, p, true);
    }

    private boolean detectUserPaneSwitch(View oldFocus, View newFocus, int direction) {
        boolean panedSwitched = false;

        if (direction == FOCUS_LEFT || direction == FOCUS_RIGHT) {

            Rect newFocusRect = RectPool.obtainRect();
            Rect oldFocusRect = RectPool.obtainRect();
            Rect scrollRect = RectPool.obtainRect();

            getFocusRectInRootCoords(newFocus, newFocusRect);
            getFocusRectInRootCoords(oldFocus, oldFocusRect);

            // Set one pixel outside the side of the pane
            getDrawingRect(scrollRect);
            offsetRectToRootCoords(this, scrollRect);

            if (direction == FOCUS_LEFT) {
                // Builds a zero-width strip one pixel outside the pane edge in the focus
                // direction.
                scrollRect.right = --scrollRect.left;
            } else if (direction == FOCUS_RIGHT) {
                scrollRect.left = ++scrollRect.right;
            }

            // If the pane edge beats the found view as a candidate, the found view lies beyond the
            // next pane and the move counts as a pane switch.
            if (FocusFinder.isBetterCandidate(direction, oldFocusRect, scrollRect,
                    newFocusRect)) {
                // The next candidate is farther away than next pane, so scroll to the next pane
                panedSwitched = true;
            }

            RectPool.recycleRect(newFocusRect);
            RectPool.recycleRect(oldFocusRect);
            RectPool.recycleRect(scrollRect);
        }

        return panedSwitched;
    }

    /**
     * Method to get the next pane to the left, considers mirror mode
     *
     * @param currentPane Current pane
     * @return the pane relative currentPane
     */
    private int getLeftPane(int currentPane) {
        if (mDoMirror) {
            return currentPane + 1;
        }
        else {
            return currentPane - 1;
        }
    }

    /**
     * Method to get the next pane to the right, considers mirror mode
     *
     * @param currentPane Current pane
     * @return the pane relative currentPane
     */
    private int getRightPane(int currentPane) {
        if (mDoMirror) {
            return currentPane - 1;
        }
        else {
            return currentPane + 1;
        }
    }

    /**
     * Check if there is any panes to the left, considers mirror mode
     *
     * @param currentPane Current pane
     * @return True if there are panes to the left of currentPane
     */
    private boolean panesToTheLeft(int currentPane) {
        boolean ret = true;
        if (mDoMirror) {
            if (currentPane + 1 >= getNumberOfPanes()) {
                ret = false;
            }
        }
        else {
            if (currentPane <= 0) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Check if there is any panes to the right, considers mirror mode
     *
     * @param currentPane Current pane
     * @return True if there are panes to the right of currentPane
     */
    private boolean panesToTheRight(int currentPane) {
        boolean ret = true;
        if (mDoMirror) {
            if (currentPane <= 0) {
                ret = false;
            }
        }
        else {
            if (currentPane + 1 >= getNumberOfPanes()) {
                ret = false;
            }
        }

        return ret;
    }

    private View focusSearchOffScreen(View oldFocus, int direction) {
        View foundFocus = null;

        int pane = getCurrentPane();

        Rect oldRect = null;
        if (oldFocus != null) {
            oldRect = new Rect();
            oldFocus.getFocusedRect(oldRect);
            offsetDescendantRectToMyCoords(oldFocus, oldRect);
        }

        // Focus next pane
        if (direction == FOCUS_LEFT && panesToTheLeft(pane)) {
            ArrayList<View> focusables = getFocusableViewsOnPane(direction, getLeftPane(pane));
            if (oldRect != null) {
                // Collapses the old rect to the left edge, keeping its vertical span, before
                // searching the other pane's focusables.
                oldRect.right = 0;
                oldRect.left = 0;

                foundFocus = mFocusFinder.findNextFocusFromRect(focusables, this, oldRect,
                        FOCUS_RIGHT);
            } else {
                foundFocus = mFocusFinder.findNextFocus(focusables, this, null,
                        FOCUS_RIGHT);
            }

            if (foundFocus == null && mFocusDesired) {
                // Return own focus
                setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                foundFocus = this;
            }

            // The pane moves whether or not a focusable view was found.
            moveToLeftPane();
        } else if (direction == FOCUS_RIGHT && panesToTheRight(pane)) {
            ArrayList<View> focusables = getFocusableViewsOnPane(direction, getRightPane(pane));

            if (oldRect != null) {
                // Set to right edge
                oldRect.left = getWidth();
                oldRect.right = oldRect.left;

                foundFocus = mFocusFinder.findNextFocusFromRect(focusables, this, oldRect,
                        FOCUS_LEFT);
            } else {
                foundFocus = mFocusFinder.findNextFocus(focusables, this, null, FOCUS_LEFT);
            }

            if (foundFocus == null && mFocusDesired) {
                // Return own focus
                setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                foundFocus = this;
            }
            moveToRightPane();
        } else if (direction == FOCUS_DOWN || direction == FOCUS_UP) {
            ArrayList<View> focusables = getFocusableViewsOnPane(direction, pane);
            if (oldRect != null) {
                foundFocus = mFocusFinder.findNextFocusFromRect(focusables, this, oldRect,
                        direction);
            }
        }

        // Make sure the found focus is attached below this view
        if (foundFocus != null && foundFocus != this) {
            // Views bound without attaching must be added before they can take focus.
            addRootView(foundFocus);
        }

        return foundFocus;
    }

    /**
     * Scroll if the new focused View is off-screen. Left and right focus will NOT trigger this, simply because
     * the horizontal value will be different before and after, so we can not determine whether the focus was found
     * inside the pane, or on another pane.
     *
     * @param foundFocus the sought focus
     * @param direction the direction from the old focus
     */
    private void scrollToFocus(View foundFocus, int direction) {
        if (foundFocus != null) {
            if (direction == FOCUS_DOWN) {
                // Example: a bottom at 850 in an 800 pixel view at width 600 scrolls 50 / 600,
                // about 0.083 pane widths.
                int growDelta = foundFocus.getBottom() - getHeight();
                if (growDelta > 0) {
                    scroll(pixelsToPosition(growDelta));
                }
            }
            else if (direction == FOCUS_UP) {
                // Scrolls by the view's top. For a view above the top edge that is negative, so
                // the content moves down.
                int growDelta = foundFocus.getTop();
                if (growDelta < getPaddingTop()) {
                    scroll(pixelsToPosition(growDelta));
                }
            }
        }
    }

    @Override
    public void setFocusable(boolean focusable) {
        // Records the wish for focus so it can be restored after a transformer or data change.
        mFocusDesired = focusable;
        super.setFocusable(focusable);
    }

    /**
     * Overridden method which knows the actual focused view, to use when determine FocusFinders
     * logic
     */
    @Override
    public View focusSearch(int direction) {
        // Runs the full search with PaneView as the old focus; the superclass search is used only
        // if that finds nothing.
        View focusedChild = focusSearch(this, direction);

        if (focusedChild == null) {
            focusedChild = super.focusSearch(direction);
        }

        return focusedChild;
    }

    @Override
    public View focusSearch(View oldFocus, int direction) {

        View foundFocus;
        // Let descendants take focus again
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        if (mPreventExternalFocus) {
            // Only search within this view
            foundFocus = android.view.FocusFinder.getInstance().findNextFocus(this, oldFocus,
                    direction);
        } else {
            // Delegate search to parent
            foundFocus = getParent().focusSearch(oldFocus, direction);
        }

        if (!mPreferExternalFocus) {
            if (foundFocus != null && oldFocus != null) {
                // Detect if user has switched pane occurs for FOCUS_LEFT/FOCUS_RIGHT
                if (detectUserPaneSwitch(oldFocus, foundFocus, direction)) {
                    // The next pane is closer than the found focus, so search the next pane instead
                    foundFocus = null;
                }
            }
        }

        if (foundFocus == null) {
            foundFocus = focusSearchOffScreen(oldFocus, direction);
        } else {
            // For up and down, a result from the current pane, off-screen items included, wins
            // over the external one.
            if ((direction == FOCUS_UP || direction == FOCUS_DOWN) && !mPreferExternalFocus) {
                // Search the current pane, off-screen items included, and prefer its result
                View newFocus = focusSearchOffScreen(oldFocus, direction);
                if (newFocus != null) {
                    foundFocus = newFocus;
                }
            }
        }

        scrollToFocus(foundFocus, direction);

        return foundFocus;
    }

}
