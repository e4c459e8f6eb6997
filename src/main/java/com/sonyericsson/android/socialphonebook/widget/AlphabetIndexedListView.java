package com.sonyericsson.android.socialphonebook.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.cursor.Indexer;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

/**
 * This view hosts a SpbListView view and an AlphabetBar view. The list view displays a list
 * of item. The AlphabetBar view has a sensitiveness of touch event for
 * char. When user touches a char of the AlphabetBar view, the list view jumps
 * to the items which begin as the presented char.<br>
 * The list header in the top of list view is changed depending on the section. In the AlphabetBar view,
 * the characters of the visible sections are highlighted.<br><br>
 * 
 * What you must do here is to set the attribute of {@code SpbListView} and
 * {@code AlphabetBar} and to set an adapter, which must be an
 * IndexedListAdapter object providing an {@code Indexer}.
 */
public final class AlphabetIndexedListView extends RelativeLayout implements
        AbsListView.OnScrollListener, AlphabetBar.OnAlphabetBarTouchListener,
        SpbListView.OnAdapterChangedListener, View.OnTouchListener {
    private static final String TAG = "AlphabetIndexedListView";

    /**
     * Use this interface to get notify on touch events from 
     * {@link AlphabetIndexedListView}.
     */
    public interface OnAlphabetListTouchListener {
        /**
         * This method is called back on touch events at {@link AlphabetIndexedListView}.
         * @param aView The touched view.
         * @param anEvent The {@link MotionEvent} of the touch.
         * @return true: Finish event calling
         *          false: Continue event calling
         */
        public boolean onTouchList(View aView, MotionEvent anEvent);
    }

    /** minimum horizontal text scale of the index box. */
    private static final float MIN_TEXT_SCALE_X = 0.3f;
    /** horizontal text scale decrease per character of the index box text. */
    private static final float TEXT_SCALEX_FACTOR = 0.1f;
    /** horizontal text scale step used while the index box text is too wide. */
    private static final float DECREASED_TEXT_SCALE_X = 0.05f;

    private SpbListView mList;
    private AlphabetBar mAlphabetBar;
    private TextView mListHeader;
    private TextView mIndexBox;

    private boolean mAlphabetBarEnable;
    private boolean mHeaderEnable;
    private boolean mIndexBoxEnable;
    private boolean mGoneAlphabetBar = false;

    private int mScrollState;
    private float mY;
    /** cached horizontal text scale of the index box per text length. */
    private float[] mTextScaleXs = null;
    private int[] mSectionIndexes;

    private ListAdapter mAdapter = null;
    private DataSetObserver mDataSetObserver;
    private Indexer mIndexer = null;

    private OnAlphabetListTouchListener mAlphabetListTouchListener;

    /**
     * Constructor. The view widgets are not yet obtained. So its data has to be set
     * later on.
     * 
     * @param aContext: Context
     */
    public AlphabetIndexedListView(Context aContext) {
        super(aContext);

    }

    /**
     * Constructor. The view widgets are not yet obtained. So its data has to be set
     * later on.
     * 
     * @param aContext: Context
     * @param aAttrs: {@code AttributeSet}
     */
    public AlphabetIndexedListView(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);

    }

    /**
     * Constructor. The view widgets are not yet obtained. So its data has to be set
     * later on.
     * 
     * @param aContext: Context
     * @param aAttrs: {@code AttributeSet}
     * @param aDefStyle: default Style
     */
    public AlphabetIndexedListView(Context aContext, AttributeSet aAttrs,
            int aDefStyle) {
        super(aContext, aAttrs, aDefStyle);

    }

    @Override
    protected void onFinishInflate() {
        SpbLog.begin(TAG);
        super.onFinishInflate();
        // The list is the one required child: without it this view cannot work, so inflation fails
        // here instead of with a null list later. The alphabet bar, header and index box are all
        // optional.
        mList = (SpbListView) findViewById(android.R.id.list);
        if (mList == null) {
            throw new RuntimeException(
                    "Your content must have a SpbListView whose id attribute is 'android.R.id.list'");
        }
        // These registrations are what drive the header, bar highlighting and index box updates
        // and what tell this view when the adapter changes.
        mList.registerOnScrollListener(this);
        mList.setOnAdapterChangedLister(this);
        mList.setOnTouchListener(this);

        mAlphabetBar = (AlphabetBar) findViewById(R.id.alphabet_bar);
        if (mAlphabetBar != null) {
            mAlphabetBar.setOnAlphabetBarTouchListener(this);
        }

        mListHeader = (TextView) findViewById(R.id.list_header);
        mIndexBox = (TextView) findViewById(R.id.index_box);

        mAlphabetBarEnable = false;
        mHeaderEnable = false;
        mIndexBoxEnable = false;

        // Sized once to the bar's section count; getSectionIndexes fills it on every scroll and
        // returns how many entries are valid.
        if (mAlphabetBar != null) {
            mSectionIndexes = new int[mAlphabetBar.getSectionCount()];
        }
        SpbLog.end(TAG);
    }

    @Override
    public void onAdapterChanged(ListAdapter aAdapter) {
        // Detach from the previous adapter first, so an adapter that is no longer shown stops
        // calling back into this view.
        if (mAdapter != null && mDataSetObserver != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }

        mAdapter = aAdapter;
        if (aAdapter != null && aAdapter instanceof IndexedListAdapter) {
            final IndexedListAdapter adapter = (IndexedListAdapter) aAdapter;

            mIndexer = adapter.getIndexer();

            mDataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    // Ignores late notifications from an adapter that has since been replaced. The
                    // indexer is fetched again because the adapter may hand out a new one after
                    // its data changes.
                    if (mAdapter == adapter) {
                        mIndexer = adapter.getIndexer();
                        setIndexEnable();
                    }
                }
            };
            mAdapter.registerDataSetObserver(mDataSetObserver);
        } else {
            mIndexer = null;
            mDataSetObserver = null;
        }
        // Runs in both branches, so a plain ListAdapter turns the bar, header and index box off.
        setIndexEnable();
    }

    @Override
    public void onScroll(AbsListView aView, int aFirstVisibleItem,
            int aVisibleItemCount, int aTotalItemCount) {
        SpbLog.begin(TAG);

        if (mHeaderEnable) {
            setListHeader(aFirstVisibleItem);
        }

        if (mAlphabetBarEnable || mIndexBoxEnable) {
            final int headerCount = mList.getHeaderViewsCount();
            final int footerCount = mList.getFooterViewsCount();
            // Turn list positions into adapter positions by leaving out header and footer rows.
            // Example: 2 headers, 1 footer, first visible 1, 10 visible gives firstPos 0 and
            // visibleCnt 10 - 1 - (2 - 1) = 8. If only header rows are visible, the count is 0.
            int firstPos = aFirstVisibleItem;
            int visibleCnt = aVisibleItemCount - footerCount;

            if (aFirstVisibleItem < headerCount) {
                firstPos = 0;
                if (visibleCnt > headerCount - aFirstVisibleItem) {
                    visibleCnt -= headerCount - aFirstVisibleItem;
                } else {
                    visibleCnt = 0;
                }
            } else {
                firstPos -= headerCount;
            }

            int count = mIndexer.getSectionIndexes(firstPos, visibleCnt,
                    mSectionIndexes);
            if (mAlphabetBarEnable) {
                mAlphabetBar.setHighlight(mSectionIndexes, count);
            }

            // While scrolling, the index box is shown only during a fling, with the first visible
            // section. onScrollStateChanged hides it again on idle.
            if (mIndexBoxEnable && mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                if (count > 0) {
                    setIndexBoxText(mIndexer.getIndexBoxText(mSectionIndexes[0]));
                    setIndexBoxVisible(true);
                }
            }
        }

        SpbLog.end(TAG);
    }

    @Override
    public void onScrollStateChanged(AbsListView aView, int aScrollState) {
        SpbLog.method(TAG);

        mScrollState = aScrollState;

        if (aScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (mIndexBoxEnable) {
                setIndexBoxVisible(false);
            }
        }
    }

    @Override
    public boolean onTouch(View aView, int aSectionIndex, MotionEvent anEvent) {
        SpbLog.begin(TAG);
        // The outside listener sees every event first. Its return value does not change how the
        // event is handled here.
        notifyToListTouchListner(aView, anEvent);

        int action = anEvent.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Without an indexer the event is not consumed. SpbLog.end keeps begin/end paired
                // on this early return.
                if (mIndexer == null) {
                    SpbLog.end(TAG);
                    return false;
                }

                if (mIndexBoxEnable) {
                    setIndexBoxText(mIndexer.getIndexBoxText(aSectionIndex));
                    setIndexBoxVisible(true);
                }

                int position;
                int headerCount = mList.getHeaderViewsCount();

                // DOWN searches from the first visible adapter position. MOVE searches in the
                // direction of the finger, comparing with the Y of the previous event.
                if (action == MotionEvent.ACTION_DOWN) {
                    position = mIndexer.getMovePosition(aSectionIndex,
                            mList.getFirstVisiblePosition() - headerCount);

                } else {
                    // moving upwards searches backwards
                    position = mIndexer.getMovePosition(aSectionIndex,
                            anEvent.getY() < mY);
                }

                // A negative position means no target. Adding the header count turns the adapter
                // position back into a list position.
                if (position >= 0) {
                    position += headerCount;
                    mList.setSelection(position);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIndexBoxEnable) {
                    setIndexBoxVisible(false);
                }
                break;

            default:
                break;
        }
        // Stored for every action, so the next MOVE compares against the latest event.
        mY = anEvent.getY();

        SpbLog.end(TAG);
        return true;
    }

    /**
     * Visible and invisible the index bar at sorting part and the list header are shown
     * depending on the indexer's mode.
     */
    private void setIndexEnable() {
        // Indexing is on only in indexer mode 0. Any other mode, or no indexer, switches every
        // index widget off and hides it.
        if (mIndexer != null && mIndexer.getCurrentMode() == 0) {
            if (mAlphabetBar != null) {
                mAlphabetBarEnable = true;
                // The bar stays enabled but hidden while the indexer has no items.
                if (mIndexer.getItemCount() > 0) {
                    setAlphabetIndexBarVisibility(true);
                } else {
                    setAlphabetIndexBarVisibility(false);
                }
            }

            if (mListHeader != null) {
                mHeaderEnable = true;
            }

            if (mIndexBox != null) {
                mIndexBoxEnable = true;
            }
        } else {
            if (mAlphabetBar != null) {
                mAlphabetBarEnable = false;
                setAlphabetIndexBarVisibility(false);
            }

            if (mListHeader != null) {
                mHeaderEnable = false;
                mListHeader.setVisibility(View.INVISIBLE);
            }

            if (mIndexBox != null) {
                mIndexBoxEnable = false;
                setIndexBoxVisible(false);
            }
        }
    }

    private void setListHeader(int aFirstVisibleItem) {
        int headerCount = mList.getHeaderViewsCount();
        int initialPosition = mIndexer.getInitialPosition();

        // before the indexed items, hide list header
        if (aFirstVisibleItem < headerCount + initialPosition) {
            mListHeader.setVisibility(View.INVISIBLE);
        } else {
            int pos = aFirstVisibleItem - headerCount;
            long id = mAdapter.getItemId(pos);
            // The header shows only when the current item's id is not negative and the next item's
            // id is greater than 0. The last item never shows it.
            if (id < 0) {
                mListHeader.setVisibility(View.INVISIBLE);
            } else {
                if (pos + 1 < mAdapter.getCount()) {
                    long id2 = mAdapter.getItemId(pos + 1);
                    if (id2 > 0) {
                        mListHeader.setVisibility(View.VISIBLE);
                        mListHeader.setText(mIndexer.getSeparatorText(pos));
                    } else {
                        mListHeader.setVisibility(View.INVISIBLE);
                    }
                } else {
                    mListHeader.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Shows or hides the index box.
     * @param aVisible: visibility.
     *                  true: view is visible.
     *                  false: view is invisible.
     */
    public void setIndexBoxVisible(boolean aVisible) {
        if (mIndexBox != null) {
            if (aVisible) {
                mIndexBox.setVisibility(View.VISIBLE);
            } else {
                mIndexBox.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setIndexBoxText(String aText) {
        // Unchanged text returns early, so the scale is not worked out again.
        if (!TextUtils.equals(mIndexBox.getText(), aText)) {
            mIndexBox.setText(aText);

            // Null or one-character text is drawn at full scale, as at the else branch below.
            if (aText != null && aText.length() > 1) {
                // Made on first use and indexed by text length, so the lengths it can hold are 0
                // to the indexer's maximum length.
                if (mTextScaleXs == null) {
                    int max = mIndexer.getIndexBoxTextMaxLength();
                    mTextScaleXs = new float[max + 1];
                }

                int l = aText.length();
                // A zero entry means this length has not been measured yet, because every stored
                // scale is at least MIN_TEXT_SCALE_X.
                if (mTextScaleXs[l] > 0) {
                    mIndexBox.setTextScaleX(mTextScaleXs[l]);
                } else {
                    // Starting guess: length 3 gives 1 - 0.3 = 0.7. Length 8 gives 0.2, which is
                    // clamped to 0.3 and stored without measuring.
                    float scaleX = 1 - l * TEXT_SCALEX_FACTOR;
                    if (scaleX < MIN_TEXT_SCALE_X) {
                        mTextScaleXs[l] = MIN_TEXT_SCALE_X;
                        mIndexBox.setTextScaleX(MIN_TEXT_SCALE_X);
                        return;
                    } else {
                        mIndexBox.setTextScaleX(scaleX);
                    }

                    float textWidth = mIndexBox.getPaint().measureText(aText);
                    int width = mIndexBox.getWidth() - mIndexBox.getPaddingLeft()
                            - mIndexBox.getPaddingRight();
                    // Shrink by 0.05 until the text fits the padded width or the floor is reached.
                    // The width comes from the current layout.
                    while (width < textWidth) {
                        scaleX -= DECREASED_TEXT_SCALE_X;

                        if (scaleX < MIN_TEXT_SCALE_X) {
                            scaleX = MIN_TEXT_SCALE_X;
                            mIndexBox.setTextScaleX(scaleX);
                            break;
                        }

                        mIndexBox.setTextScaleX(scaleX);
                        textWidth = mIndexBox.getPaint().measureText(aText);
                    }
                    // Cached for this length, so later texts of the same length reuse it without
                    // measuring.
                    mTextScaleXs[l] = scaleX;
                }
            } else {
                mIndexBox.setTextScaleX(1);
            }
        }
    }

    private void setAlphabetIndexBarVisibility(boolean aVisible) {
        if (mAlphabetBar != null) {
            if (aVisible) {
                mAlphabetBar.setVisibility(View.VISIBLE);
            } else {
                // GONE gives the bar's space back to the layout. INVISIBLE keeps the space.
                if (mGoneAlphabetBar) {
                    mAlphabetBar.setVisibility(View.GONE);
                } else {
                    mAlphabetBar.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Set the visibility to Gone Alphabet Bar. As default, visibility is invisible.
     * 
     * @param aGone : Set true to make the hidden alphabet index bar gone. Set false to
     * make it invisible. Default value is false.
     */
    public void setGoneAlphabetBar(boolean aGone) {
        // Takes effect the next time the bar is hidden.
        mGoneAlphabetBar = aGone;
    }

    @Override
    public boolean onTouch(View aView, MotionEvent anEvent) {
        notifyToListTouchListner(aView, anEvent);
        // Returning false leaves the event to the list, so scrolling and clicks still work.
        return false;
    }

    /**
     * Returns the listener's result, or false when no listener is set.
     */
    private boolean notifyToListTouchListner(View aView, MotionEvent anEvent) {
        if (mAlphabetListTouchListener != null) {
            return mAlphabetListTouchListener.onTouchList(aView, anEvent);
        }
        return false;
    }

    /**
     * Set a {@link OnAlphabetListTouchListener} instance.
     * 
     * @param aListener : Listener to listen touch event at list zone
     */
    public void setOnAlphabetListTouchListener(OnAlphabetListTouchListener aListener) {
        mAlphabetListTouchListener = aListener;
    }

}
