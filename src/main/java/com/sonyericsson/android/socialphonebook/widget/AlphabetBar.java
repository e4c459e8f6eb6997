/*
 * A vertical index bar view that draws one label per section, taken from a string-array resource,
 * from top to bottom. It can highlight a set of sections and turns touches into a section index.
 * init loads the labels and sizes the per-section arrays, then XML attributes set colors, text
 * size and box padding. onMeasure asks for a size derived from the font. onSizeChanged fits the
 * font and each label's horizontal scale to the real size, then works out box height, how many
 * rows fit and where each label goes; onDraw only reads these. setHighlight keeps highlighted
 * sections as a 64-bit mask plus the span from the lowest to the highest index, and the scrubber
 * drawable is drawn over that span behind the text.
 */
package com.sonyericsson.android.socialphonebook.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.util.Arrays;

public class AlphabetBar extends View
        implements View.OnTouchListener {

    /**
     * The cap matches the highlight mask, which is a long with one bit per section.
     */
    public static final int MAX_SECTION_COUNT = 64;

    private static final String TAG = "AlphabetBar";

    /**
     * Step by which a label that is too wide has its horizontal scale reduced, once per pass.
     */
    private static final float DECREASED_TEXT_SCALE_X = 0.05f;

    /**
     * Lowest horizontal scale a label can get, whether from its length or from squeezing.
     */
    private static final float MIN_TEXT_SCALE_X = 0.3f;

    /**
     * A label with more than one character starts at scale 1 minus length times this, so "ABC"
     * gets 0.7.
     */
    private static final float TEXT_SCALEX_FACTOR = 0.1f;

    private static final int ROUND = 4;

    /**
     * Step in pixels for shrinking an auto-fitted text size until the font fits a box.
     */
    private static final float FONT_SIZE_DECREMENT = 0.3f;

    /**
     * A label measured wider than this fraction of the content width gets squeezed horizontally.
     */
    private static final float BOX_WIDTH_FACTOR = 0.95f;

    /**
     * Without box padding the font takes this share of the box height, so box height = font height
     * / 0.95.
     */
    private static final float BOX_HEIGHT_FACTOR = 0.95f;

    /**
     * Bit i set means section i is highlighted; bit i is only tested while i < mDrawSectionCnt.
     */
    private long mHighlightBits;

    private Paint mPaint;

    private String[] mSections;

    private int mSectionCnt;

    /**
     * mTextWidths, mTextScaleXs and mCharXOffset are indexed like mSections and filled in
     * onSizeChanged.
     */
    private float[] mTextWidths;

    private float[] mTextScaleXs;

    private float[] mCharXOffset;

    /**
     * Baseline y of the first drawn row; each later row adds mBoxHeight.
     */
    private float mYOffset;

    private float mBoxHeight;

    private float mBoxWidth;

    /**
     * Start and length of the highlight rectangle; the length covers any unhighlighted gaps
     * between the lowest and highest highlighted index.
     */
    private int mHighlightFromIndex = -1;

    private int mHighlightCount = 0;

    private int mTextColor = Color.parseColor("#80FFFFFF");

    private int mTextColorHighlight = Color.parseColor("#FF31DAFE");

    private int mBackColorHighlight = Color.parseColor("#0DFFFFFF");

    /**
     * Index of the label with the most characters; its measured width decides the wanted view
     * width.
     */
    private int mMaxSectionIndex;

    /**
     * Rows actually drawn; fewer than mSectionCnt when boxes had to grow to fit the font.
     */
    private int mDrawSectionCnt;

    /**
     * A value of 0 or less means the text size is worked out from the view height on each size
     * change; a positive value is a fixed size in pixels.
     */
    private int mTextSize = -1;

    private int mBoxPaddingTop = 0;

    private int mBoxPaddingBottom = 0;

    /**
     * True when either padding attribute was given; box height then becomes top padding + bottom
     * padding + font height.
     */
    private boolean mBoxPaded = false;

    /**
     * Outside listener that gets every raw event; the view keeps itself as the real touch
     * listener.
     */
    private OnTouchListener mTouchListener = null;

    private OnAlphabetBarTouchListener mBarTouchListener = null;

    private Rect mHighlightRect = new Rect();

    protected Drawable mScrubberDrawable = null;

    public AlphabetBar(Context aContext) {
        super(aContext);
        mHighlightBits = 0L;
        init(aContext);
    }

    public AlphabetBar(Context aContext, AttributeSet anAttrs) {
        super(aContext, anAttrs);
        mHighlightBits = 0L;
        init(aContext);

        // Indexes 0 to 5 below are positions within R.styleable.AlphabetBar.
        TypedArray a = aContext.obtainStyledAttributes(anAttrs,
                R.styleable.AlphabetBar);
        setTextColor(a.getColor(0,
                mTextColor));
        setTextColorHightlight(a.getColor(
                1,
                mTextColorHighlight));
        setBackColorHightlight(a.getColor(
                2,
                mBackColorHighlight));
        // 0 when the attribute is absent, which keeps automatic text sizing.
        int textSize = a
                .getDimensionPixelOffset(3, 0);
        setTextSize(textSize);

        // -1 when absent; setBoxPadding treats a negative side as 0, and if both are negative,
        // padding mode is not turned on.
        int boxPaddingTop = a.getDimensionPixelSize(
                4, -1);
        int boxPaddingBottom = a.getDimensionPixelSize(
                5, -1);
        setBoxPadding(boxPaddingTop, boxPaddingBottom);

        a.recycle();
    }

    public final int getSectionCount() {
        SpbLog.method(TAG);

        return mSectionCnt;
    }

    public final void setTextColor(int aColor) {
        SpbLog.begin(TAG);

        if (mTextColor != aColor) {
            mTextColor = aColor;
            invalidate();
        }

        SpbLog.end(TAG);
    }

    public final void setTextColorHightlight(int aColor) {
        SpbLog.begin(TAG);

        if (mTextColorHighlight != aColor) {
            mTextColorHighlight = aColor;
            invalidate();
        }

        SpbLog.end(TAG);
    }

    public final void setBackColorHightlight(int aColor) {
        SpbLog.begin(TAG);

        if (mBackColorHighlight != aColor) {
            mBackColorHighlight = aColor;
            invalidate();
        }

        SpbLog.end(TAG);
    }

    /**
     * A non-positive size leaves the paint alone; the font is then fitted in the next
     * onSizeChanged. Layout is requested because the measured size depends on the font.
     */
    public final void setTextSize(int aSize) {
        SpbLog.begin(TAG);

        if (mTextSize != aSize) {
            mTextSize = aSize;
            if (aSize > 0) {
                mPaint.setTextSize(aSize);
            }
            requestLayout();
            invalidate();
        }

        SpbLog.end(TAG);
    }

    /**
     * Example: setBoxPadding(-1, 4) gives padding mode on, top 0 and bottom 4; (-1, -1) turns it
     * off.
     */
    public final void setBoxPadding(int aTop, int aBottom) {
        SpbLog.begin(TAG);

        boolean boxPaded = false;
        int boxPaddingTop;
        int boxPaddingBottom;

        if (aTop >= 0) {
            boxPaded = true;
            boxPaddingTop = aTop;
        } else {
            boxPaddingTop = 0;
        }
        if (aBottom >= 0) {
            boxPaded = true;
            boxPaddingBottom = aBottom;
        } else {
            boxPaddingBottom = 0;
        }

        if (mBoxPaded != boxPaded
                || mBoxPaddingTop != boxPaddingTop
                || mBoxPaddingBottom != boxPaddingBottom) {

            mBoxPaded = boxPaded;
            mBoxPaddingTop = boxPaddingTop;
            mBoxPaddingBottom = boxPaddingBottom;

            requestLayout();
            invalidate();
        }

        SpbLog.end(TAG);
    }

    /**
     * Reads the first aCount entries. Indexes outside the section range are dropped, and
     * duplicates just set the same bit again. Example: {5, 2, 9} sets bits 2, 5 and 9, with from 2
     * and count 8, so the rectangle covers sections 2 through 9. With no valid index the mask is 0
     * and the count is 0, so no rectangle is drawn.
     */
    public final void setHighlight(int[] aSectionIndexes, int aCount) {
        SpbLog.begin(TAG);

        int from;
        int to;
        long bits = 0L;

        from = 0;
        to = -1;
        for (int i = 0; i < aCount; i++) {
            int index = aSectionIndexes[i];
            // The range check also keeps the shift below 64, since mSectionCnt never exceeds
            // MAX_SECTION_COUNT.
            if (0 <= index && index < mSectionCnt) {
                bits |= (1L << index);
                if (to == -1) {
                    from = index;
                    to = index;
                } else if (index < from) {
                    from = index;
                } else if (index > to) {
                    to = index;
                }
            }
        }

        // The span is derived from the mask, so an unchanged mask means nothing to redraw.
        if (mHighlightBits != bits) {
            mHighlightBits = bits;
            mHighlightFromIndex = from;
            mHighlightCount = to - from + 1;
            invalidate();
        }

        SpbLog.end(TAG);
    }

    /**
     * Always returns true, so the view takes every event. The section is floor((y - top padding) /
     * mBoxHeight), clamped to 0 through mSectionCnt - 1. Example: top padding 10, box 20 and y 55
     * give 45 / 20 = section 2.
     */
    @Override
    public final boolean onTouch(View aView, MotionEvent anEvent) {
        SpbLog.begin(TAG);

        if (mTouchListener != null) {
            mTouchListener.onTouch(aView, anEvent);
        }

        // Only events on this view are mapped, since its own coordinates are used.
        if (mBarTouchListener != null && aView == this) {
            float relativeRawY = anEvent.getY();
            relativeRawY -= getPaddingTop();
            int section;
            if (relativeRawY < 0) {
                section = 0;
            } else {
                section = (int) (relativeRawY / mBoxHeight);
                if (section >= mSectionCnt) {
                    section = mSectionCnt - 1;
                }
            }
            mBarTouchListener.onTouch(aView, section, anEvent);
        }

        SpbLog.end(TAG);
        return true;
    }

    /**
     * Stores the listener instead of registering it, so this view stays registered on itself and
     * can forward each event in onTouch.
     */
    @Override
    public final void setOnTouchListener(OnTouchListener al) {
        SpbLog.begin(TAG);

        mTouchListener = al;

        SpbLog.end(TAG);
    }

    public final void setOnAlphabetBarTouchListener(OnAlphabetBarTouchListener al) {
        SpbLog.begin(TAG);

        mBarTouchListener = al;

        SpbLog.end(TAG);
    }

    /**
     * The highlight rectangle spans the full content width and mHighlightCount boxes from the
     * first highlighted one. Labels are drawn row by row with the scale and x offset stored per
     * section.
     */
    @Override
    protected final void onDraw(Canvas aCanvas) {
        SpbLog.begin(TAG);

        super.onDraw(aCanvas);

        if (mHighlightCount > 0) {
            // mHighlightFromIndex < mSectionCnt
            float left = getPaddingLeft();
            float top = getPaddingTop() + mHighlightFromIndex
                    * mBoxHeight;
            float right = getPaddingLeft() + mBoxWidth;
            float bottom = top + mBoxHeight * mHighlightCount;
            mHighlightRect.set((int) left, (int) top, (int) right, (int) bottom);
            mScrubberDrawable.setBounds(mHighlightRect);
            mScrubberDrawable.draw(aCanvas);
        }

        float y = mYOffset;
        // Mask bit for row i, shifted once per row.
        long idx = (1 << 0);
        for (int i = 0; i < mDrawSectionCnt; i++) {
            mPaint.setTextScaleX(mTextScaleXs[i]);

            if ((mHighlightBits & idx) == 0L) {
                mPaint.setColor(mTextColor);
            } else {
                mPaint.setColor(mTextColorHighlight);
            }
            aCanvas.drawText(mSections[i], mCharXOffset[i], y, mPaint);
            y += mBoxHeight;
            idx <<= 1;
        }

        SpbLog.end(TAG);
    }

    @Override
    protected final void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec) {
        SpbLog.begin(TAG);

        int width = measureWidth(aWidthMeasureSpec);
        int height = measureHeight(aHeightMeasureSpec);
        setMeasuredDimension(width, height);

        SpbLog.end(TAG);
    }

    /**
     * setTextSize runs first so the paint's font metrics are final before box height and offsets
     * are derived from them.
     */
    @Override
    protected final void onSizeChanged(int aW, int aH, int aOldw,
            int aOldh) {
        SpbLog.begin(TAG);

        setTextSize(aW, aH);

        mBoxWidth = (int) (aW - getPaddingLeft() - getPaddingRight());
        int rectHight = aH - getPaddingTop() - getPaddingBottom();

        float fontHight = mPaint.descent() - mPaint.ascent();
        float boxHight;
        if (mBoxPaded) {
            boxHight = mBoxPaddingTop + mBoxPaddingBottom + fontHight;
        } else {
            boxHight = fontHight / BOX_HEIGHT_FACTOR;
        }
        // Boxes share the content height evenly but never get shorter than the font needs.
        // Example: 260 px for 26 sections gives 10 px; if the font needs 12, boxes become 12 and
        // 260 / 12 = 21 rows are drawn.
        mBoxHeight = (float) rectHight / mSectionCnt;
        if (Float.compare(mBoxHeight, boxHight) < 0) {
            mBoxHeight = boxHight;
            mDrawSectionCnt = (int) ((rectHight) / mBoxHeight);
        } else {
            mDrawSectionCnt = mSections.length;
        }

        // Centers each label horizontally in the content width, using its width after squeezing.
        for (int i = 0; i < mDrawSectionCnt; i++) {
            mCharXOffset[i] = getPaddingLeft()
                    + ((mBoxWidth - mTextWidths[i]) / 2);
        }

        // Centers the font vertically in the first box (inside the paddings, in padding mode).
        // Subtracting the negative ascent moves from the top of the text down to its baseline.
        mYOffset = getPaddingTop();
        if (mBoxPaded) {
            mYOffset += mBoxPaddingTop
                    + (mBoxHeight - mBoxPaddingTop - mBoxPaddingBottom - fontHight) / 2
                    - mPaint.ascent();
        } else {
            mYOffset += ((mBoxHeight - fontHight) / 2) - mPaint.ascent();
        }

        SpbLog.end(TAG);
    }

    /**
     * Throws if the resource array is null, empty, or longer than MAX_SECTION_COUNT. The longest
     * label is found by character count, and on a tie the earlier one wins.
     */
    private void init(Context aContext) {
        mSections = aContext.getResources().getStringArray(
                R.array.spb_arrays_contacts_list_scroll_bar_characters_txt);
        if (mSections != null) {
            mSectionCnt = mSections.length;
            if (mSectionCnt != 0) {
                if (mSectionCnt <= MAX_SECTION_COUNT) {
                    mMaxSectionIndex = 0;
                    String maxSection = mSections[0];
                    for (int i = 1; i < mSectionCnt; i++) {
                        if (mSections[i].length() > maxSection.length()) {
                            mMaxSectionIndex = i;
                            maxSection = mSections[i];
                        }
                    }

                    mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    mPaint.setTypeface(Typeface.MONOSPACE);

                    mTextWidths = new float[mSectionCnt];
                    mTextScaleXs = new float[mSectionCnt];
                    Arrays.fill(mTextScaleXs, 1.0f);
                    mCharXOffset = new float[mSectionCnt];

                    mScrubberDrawable = getContext().getResources()
                            .getDrawable(R.drawable.scrubber);

                    // Calls super to register the view itself, since this class's override only
                    // stores outside listeners.
                    super.setOnTouchListener(this);
                } else {
                    throw new IllegalArgumentException(
                            "the number of sections is too much.");
                }
            } else {
                throw new IllegalArgumentException(
                        "the number of sections is zero.");
            }
        } else {
            throw new NullPointerException(
                    "spb_arrays_contacts_list_scroll_bar_characters_txt");
        }
    }

    /**
     * With EXACTLY, or with no fixed text size, the spec size is taken as is. Otherwise the width
     * is the longest label's width + 1 plus the horizontal padding, capped by the spec under
     * AT_MOST.
     */
    private int measureWidth(int aMeasureSpec) {
        SpbLog.begin(TAG);

        int mode = MeasureSpec.getMode(aMeasureSpec);
        int specSize = MeasureSpec.getSize(aMeasureSpec);
        int size;
        if (mode == MeasureSpec.EXACTLY || mTextSize <= 0) {
            size = specSize;
        } else {
            size = (int) (mPaint.measureText(mSections[mMaxSectionIndex])) + 1
                    + getPaddingLeft() + getPaddingRight();
            if (mode == MeasureSpec.AT_MOST) {
                size = Math.min(size, specSize);
            }
        }

        SpbLog.end(TAG);
        return size;
    }

    /**
     * Works like measureWidth. Each row gets the same minimum box height as in onSizeChanged, plus
     * 1 pixel, times the section count.
     */
    private int measureHeight(int aMeasureSpec) {
        SpbLog.begin(TAG);

        int mode = MeasureSpec.getMode(aMeasureSpec);
        int specSize = MeasureSpec.getSize(aMeasureSpec);
        int size;
        if (mode == MeasureSpec.EXACTLY || mTextSize <= 0) {
            size = specSize;
        } else {
            int sectionHeight;
            if (mBoxPaded) {
                sectionHeight = mBoxPaddingTop + mBoxPaddingBottom
                        + (int) (mPaint.descent() - mPaint.ascent()) + 1;
            } else {
                sectionHeight = (int) ((mPaint.descent() - mPaint.ascent()) / BOX_HEIGHT_FACTOR) + 1;
            }
            size = mSectionCnt * sectionHeight + getPaddingTop() + getPaddingBottom();
            if (mode == MeasureSpec.AT_MOST) {
                size = Math.min(size, specSize);
            }
        }

        SpbLog.end(TAG);
        return size;
    }

    /**
     * With no fixed size, starts at view height / section count and, if the font is taller than
     * the target box, scales it down in proportion, then steps down by 0.3 until it fits or
     * reaches 0. Example: height 520, 26 sections, no padding: box 20 × 0.95 = 19 and start size
     * 20; a font height of 23 gives 20 × 19 / 23 ≈ 16.5, then further steps as needed.
     */
    private void setTextSize(int aWidth, int aHeight) {
        if (mTextSize <= 0) {
            float boxHeight = (float) (aHeight - getPaddingTop() - getPaddingBottom())
                    / mSectionCnt;
            if (mBoxPaded) {
                boxHeight -= mBoxPaddingTop + mBoxPaddingBottom;
            } else {
                boxHeight *= BOX_HEIGHT_FACTOR;
            }
            float textSize = (float) aHeight / mSectionCnt;
            mPaint.setTextSize(textSize);
            float fontHeight = mPaint.descent() - mPaint.ascent();
            if (fontHeight > boxHeight) {
                textSize = textSize * boxHeight / fontHeight;
                while (textSize > 0) {
                    mPaint.setTextSize(textSize);
                    if ((mPaint.descent() - mPaint.ascent()) <= boxHeight) {
                        break;
                    }
                    textSize -= FONT_SIZE_DECREMENT;
                }
            }
        }

        getTextWidths(mTextWidths);

        int maxWidth = aWidth - getPaddingLeft() - getPaddingRight();
        // The squeeze starts when a label is wider than 95% of the content width but only stops
        // once it fits the full width, or when the scale reaches 0.3.
        for (int i = 0; i < mSectionCnt; i++) {
            if (mSections[i].length() <= 1) {
                mTextScaleXs[i] = 1.0f;
            } else {
                mTextScaleXs[i] = 1.0f - (mSections[i].length()
                        * TEXT_SCALEX_FACTOR);
                if (mTextScaleXs[i] < MIN_TEXT_SCALE_X) {
                    mTextScaleXs[i] = MIN_TEXT_SCALE_X;
                }
            }
            mPaint.setTextScaleX(mTextScaleXs[i]);
            mTextWidths[i] = mPaint.measureText(mSections[i]);
            // mTextWidths[i] / maxWidth > BOX_WIDTH_FACTOR
            if (Float.compare(mTextWidths[i], maxWidth * BOX_WIDTH_FACTOR) > 0) {
                do {
                    mTextScaleXs[i] -= DECREASED_TEXT_SCALE_X;
                    if (Float.compare(mTextScaleXs[i], MIN_TEXT_SCALE_X) < 0) {
                        mTextScaleXs[i] = MIN_TEXT_SCALE_X;
                        mPaint.setTextScaleX(mTextScaleXs[i]);
                        mTextWidths[i] = mPaint.measureText(mSections[i]);
                        break;
                    } else {
                        mPaint.setTextScaleX(mTextScaleXs[i]);
                        mTextWidths[i] = mPaint.measureText(mSections[i]);
                    }
                } while (Float.compare(mTextWidths[i], maxWidth) > 0);
            }
        }
    }

    /**
     * Measures each label with its stored scale, so the paint is left at the last label's scale.
     */
    private void getTextWidths(float[] aTextWidths) {
        for (int i = 0; i < mSections.length; i++) {
            mPaint.setTextScaleX(mTextScaleXs[i]);
            aTextWidths[i] = mPaint.measureText(mSections[i]);
        }
    }

    /**
     * aSection is the clamped index computed in onTouch.
     */
    public interface OnAlphabetBarTouchListener {
        public boolean onTouch(View aView, int aSection, MotionEvent anEvent);

    }
}
