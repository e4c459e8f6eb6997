/*
 * Builds SpannableStringBuilder copies of search-result text, with background-color spans marking
 * the matched characters. One lazily created instance is shared through getInstance. The first
 * overload colors each character by a match ratio. The other two mark ranges given as
 * type/start/count triples or as a plain substring match. Those two take span objects from a pool
 * indexed by match number, so several spans in one string are always distinct objects. Pooled
 * spans keep the color that was current when they were created.
 */
package com.sonyericsson.android.socialphonebook.smartsearch;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;

import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory for highlight style.
 *
 */
public class HighlightStyleFactory {

    private static final String TAG = "HighlightStyleFactory";

    private static HighlightStyleFactory sFactory = null;

    private static final int DEFAULT_BACK_GROUND_COLOR = 0xFF009FCD;
    /**
     * Changing this color only affects spans created after the change, not spans already in the
     * pool.
     */
    private static int sBackgroundColor = DEFAULT_BACK_GROUND_COLOR;
    private List<BackgroundColorSpan> mColorSpanPool = new ArrayList<BackgroundColorSpan>();

    private static final float CJK_COLOR_BASE_RATIO = 0.6f;

    private HighlightStyleFactory() {
        // Singleton.
    }

    /**
     * get instance
     *
     * @return instance of HighlightStyleFactory
     */
    public static HighlightStyleFactory getInstance() {
        if (sFactory == null) {
            sFactory = new HighlightStyleFactory();
        }
        return sFactory;
    }

    public static void setBackgroundColor(int colorRGB) {
        sBackgroundColor = colorRGB;
    }

    public void destroy() {
        if (mColorSpanPool != null) {
            // The instance is kept; the next getColorSpan call refills the pool with the current
            // color.
            mColorSpanPool.clear();
        }
        // Do not set the sFactory to null. HighlightStyleFactory may be used later.
    }

    /**
     * Construct a CharSequence based on given input arguments.
     *
     * @param key
     *            The key string.
     * @param matchedIdx
     *            The match ratio of each character of the key.
     * @return Highlight CharSequence.
     */
    public CharSequence constructHighlightStyle(String key, float[] matchedIdx) {
        int index1 = 0;
        int keyLength = key.length();

        SpannableStringBuilder styleStr = new SpannableStringBuilder(key);

        if (matchedIdx == null) {
            return styleStr;
        }

        // Characters beyond the shorter of key and matchedIdx get no span.
        while (index1 < keyLength && index1 < matchedIdx.length) {
            CharacterStyle cs = null;

            // Fully matched characters get the full color, partially matched ones a darker shade.
            if (matchedIdx[index1] > 0.999) {
                // Full matches use the fixed default color, not sBackgroundColor. Ratios at or
                // below 0.001 get no span at all.
                cs = new BackgroundColorSpan(DEFAULT_BACK_GROUND_COLOR);
            } else if (matchedIdx[index1] > 0.001) {
                // Example: a ratio of 0.5 gives 0.6 + 0.4 * 0.5 = 0.8. The default color's
                // channels 0, 159 and 205 become 0, 127 and 164, a darker shade.
                float ratio = CJK_COLOR_BASE_RATIO + (1 - CJK_COLOR_BASE_RATIO) * matchedIdx[index1];
                cs = new BackgroundColorSpan(Color.rgb((int) (Color.red(DEFAULT_BACK_GROUND_COLOR) * ratio),
                        (int) (Color.green(DEFAULT_BACK_GROUND_COLOR) * ratio),
                        (int) (Color.blue(DEFAULT_BACK_GROUND_COLOR) * ratio)));
            }

            if (cs != null) {
                styleStr.setSpan(cs, index1, index1 + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            ++index1;
        }

        return styleStr;
    }

    public CharSequence constructHighlightStyle(String str, String digitStr, int[] matchedIndex) {
        if (str == null || str.isEmpty() || digitStr == null || digitStr.isEmpty() || matchedIndex == null
                || matchedIndex.length == 0) {
            // Unlike the ratio overload, empty or missing input returns null rather than the plain
            // text.
            return null;
        }

        SpbLog.d(TAG, "HighlightStyle: name=" + str + "; digits=" + digitStr);

        SpannableStringBuilder styleStr = new SpannableStringBuilder(str);
        int index = 0;
        int len = str.length();
        int start = 0;
        int end = 0;
        int spanSize = 0;
        int digitMatched = digitStr.length();
        // Example: digits "23" with triples [0,0,1, 0,3,5]. The first triple covers span 0..1 and
        // leaves 1 digit. The second asks for 5 digits but only 1 remains, so it covers 3..4,
        // digitMatched reaches 0 and the loop ends.
        while (true) {
            //the pair    (start, end)  decides the highlight area
            //matchedIndex format: [type (int), pos (int), count (int)]
            int type = matchedIndex[index++];
            start = matchedIndex[index++];
            spanSize = matchedIndex[index++];
            end = start;
            SpbLog.d(TAG, type + "; " + start + "; " + spanSize);
            // type 1: only the first character is highlighted
            if (type == 1) {
                // Type 1 highlights just the first character but still consumes spanSize digits.
                ++end;
                digitMatched -= spanSize;
            } else if (spanSize <= digitMatched) {
                end += spanSize;
                digitMatched -= spanSize;
            } else {
                end += digitMatched;
                digitMatched = 0;
            }

            // The loop stops without setting this span; spans set by earlier triples stay in
            // place.
            if (start >= len || end > len) {
                //can't happen
                SpbLog.d(TAG, "(start >= len || end > len) should not happen.");
                SpbLog.d(TAG, "name=" + str + ", digits=" + digitStr);
                SpbLog.d(TAG, "start=" + start + ", end=" + end);
                for (int i = 0; i < matchedIndex.length; i += 3) {
                    SpbLog.d(TAG, matchedIndex[i] + ", " + matchedIndex[i + 1]
                            + ", " + matchedIndex[i + 2]);
                }
                break;
            }
            // After reading triple k, index is 3k+3, so each triple gets pool span k. Reusing one
            // span object would move it rather than add a second highlight.
            styleStr.setSpan(getColorSpan(index / 3 - 1), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (digitMatched <= 0 || index >= matchedIndex.length) {
                break;
            }
        }

        return styleStr;
    }

    public CharSequence constructHighlightStyle(String oriStr, String digitStr) {
        if (oriStr == null || oriStr.isEmpty() || digitStr == null || digitStr.isEmpty()) {
            return null;
        }

        // Only the first occurrence is marked. For example, "0123123" with "123" gives span 1..4.
        int start = oriStr.indexOf(digitStr);
        if (start == -1) {
            return null;
        }
        int end = start + digitStr.length();
        SpannableStringBuilder styleStr = new SpannableStringBuilder(oriStr);
        styleStr.setSpan(getColorSpan(0), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return styleStr;
    }

    private CharacterStyle getColorSpan(int index) {
        int spansInPool = mColorSpanPool.size();
        // The pool grows until it has index+1 entries, so index 2 on an empty pool creates three
        // spans.
        while (index >= spansInPool) {
            mColorSpanPool.add(new BackgroundColorSpan(sBackgroundColor));
            spansInPool++;
        }
        return mColorSpanPool.get(index);
    }

}
