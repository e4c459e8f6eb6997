/*
 * Finds where a digit query can be placed inside a digitized name key and scores each placement.
 * match() fills the shared fields and mState, then alternates two steps: matchFromCurState places
 * the remaining query digits greedily, and toNextMatchedState backtracks the last placed digit to
 * a later unit start. Each complete placement is scored by getMatchResultWeight, and a copy of the
 * best one is kept. getCharsMatchedIdx turns a state into per-display-character highlight
 * fractions, which SearchResultCursor passes to HighlightStyleFactory.
 */
package com.sonyericsson.android.socialphonebook.smartsearch;

import android.text.TextUtils;

import com.sonyericsson.android.socialphonebook.util.SpbLog;

public class SmartMatch {
    private static final String TAG = "SmartMatch";

    /**
     * Key markup: '[' and ']' wrap a group that is shown as one display character, and '|'
     * separates units. '.' is an unknown character that takes a display slot but is never matched.
     */
    private static final char SYM_CHAR_BOUND_LEFT = '[';
    private static final char SYM_CHAR_BOUND_RIGHT = ']';
    private static final char SYM_SEPERATOR = '|';
    private static final char SYM_UNKNOWN_CHAR = '.';

    /**
     * These fields are overwritten by each match() call, so one instance serves one match at a
     * time.
     */
    private int mDigitCnt;
    private int mLen;
    private String mDigitContactName;

    private String mDigits;

    /**
     * mState is changed in place while searching. maxWeightState holds a copy of the best complete
     * placement from the latest match() call.
     */
    private MatchState mState;

    MatchState maxWeightState;

    /**
     * Any character other than the four markup symbols counts as a digit, so a unit is a maximal
     * run of such characters.
     */
    private static boolean isDigit(char c) {
        return c != SYM_UNKNOWN_CHAR && c != SYM_SEPERATOR && c != SYM_CHAR_BOUND_LEFT
                && c != SYM_CHAR_BOUND_RIGHT;
    }

    private static boolean isDisplayable(char c) {
        return c == SYM_UNKNOWN_CHAR || isDigit(c);
    }

    /**
     * Each displayable character outside brackets fills one slot, with 1.0 if it is set and 0.0 if
     * not. Each bracket group fills one slot with the fraction of its characters that are set, and
     * '|' takes no slot. Example: key "[12][34]5" with positions 1, 2 and 8 set gives 1.0, 0.0,
     * 1.0, then zeros. Returns null for a null state or a null key.
     */
    public static float[] getCharsMatchedIdx(MatchState s) {
        float[] ret = null;

        if (s != null) {
            String allKey = s.getKey();
            if (allKey != null) {
                int KeyLen = allKey.length();
                int sLen = s.getLen();

                if (KeyLen != sLen) {
                    SpbLog.e(TAG, "Hilight error: length not match");
                }
                // The array is sized to the whole key, so slots after the last display character
                // stay 0.0, and a length mismatch above is only logged.
                ret = new float[KeyLen];

                for (int i = 0; i < KeyLen; i++) {
                    ret[i] = 0.0f;
                }

                int thisCJKLen = 0;
                int idx = 0;
                boolean CJK = false;
                for (int i = 0; i < KeyLen && i < sLen; i++) {
                    char c = allKey.charAt(i);

                    if (c == SYM_CHAR_BOUND_LEFT) {
                        CJK = true;
                        thisCJKLen = 0;
                    }

                    if (c == SYM_CHAR_BOUND_RIGHT) {
                        CJK = false;
                        // An empty group "[]" has nothing to divide by, so it is logged, its slot
                        // stays 0.0, and the slot is still consumed.
                        if (thisCJKLen != 0) {
                            ret[idx] /= thisCJKLen;
                        } else {
                            SpbLog.e("smartsearch.match.getCharsMatchedIdx(hilight)",
                                    "unknown error");
                        }

                        thisCJKLen = 0;
                        idx++;

                    }

                    if (isDisplayable(c)) {
                        if (CJK) {
                            thisCJKLen++;

                            if (s.isSet(i)) {
                                ret[idx] += 1.0f;
                            }

                        } else {

                            if (s.isSet(i)) {
                                ret[idx] = 1.0f;
                            }
                            idx++;
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Returns -1 for null, otherwise a score where higher is better. A unit is fully matched when
     * every character in it is set. It is partially matched when its first character is set, not
     * all characters are set, and it is longer than one. idx counts gaps: units whose first
     * character is set, coming after a unit whose first character is not set, once an earlier such
     * unit has been seen.
     */
    public static int getMatchResultWeight(MatchState s) {
        int ret = 0;

        if (s == null) {
            ret = -1;
        } else {
            String allKey = s.getKey();
            int KeyLen = allKey.length();
            int sLen = s.getLen();

            int idx = 0;
            int matchUnitCnt = 0;
            int continueUnitCnt = 0;
            boolean isInUnit = false;
            int unitMatchedCnt = 0;
            boolean thisUnitMatched = false;
            boolean lastUnitMatched = true;
            boolean thisUnitAllMatched = true;
            int unitLen = 0;
            int allUnitNum = 0;
            int sKeyLen = 0;

            boolean alreadyInMatched = false;

            for (int i = 0; i < KeyLen && i < sLen; i++) {
                char c = allKey.charAt(i);

                boolean isDigit = isDigit(c);

                //for CHAR
                if(isDigit)
                    sKeyLen ++;

                // The first markup character after a unit closes that unit. Further markup in a
                // row finds isInUnit false and does nothing.
                if (!isDigit && isInUnit) {
                    allUnitNum ++;
                    matchUnitCnt += thisUnitAllMatched ? 1 : 0;
                    //for unit jump
                    continueUnitCnt += thisUnitAllMatched ? 0
                            :(thisUnitMatched && unitLen > 1 ? 1 : 0);

                    lastUnitMatched = thisUnitMatched;

                    unitMatchedCnt = 0;
                    unitLen = 0;
                    thisUnitAllMatched = true;//last unit matched, then match next
                    // default true

                }

                if (isDigit) {
                    unitLen += 1;

                    if (!s.isSet(i)) {
                        thisUnitAllMatched = false;
                    } else {
                        unitMatchedCnt += 1;
                    }
                }

                // At a unit's first character, unitMatchedCnt holds only that character, so
                // thisUnitMatched means the first character is set.
                if (isDigit && !isInUnit) {
                    if (unitMatchedCnt > 0) {
                        thisUnitMatched = true;
                    } else {
                        thisUnitMatched = false;
                    }

                    if (!lastUnitMatched && thisUnitMatched && alreadyInMatched) {
                        idx += 1;
                    }
                    // 第一次进入matched

                    if (thisUnitMatched) {
                        alreadyInMatched = true;
                    }
                }

                isInUnit = isDigit;
            }

            if (isInUnit) {
                allUnitNum ++;
                matchUnitCnt += thisUnitAllMatched ? 1 : 0;
                // for unit jump cont
                continueUnitCnt += thisUnitAllMatched ? 0 :
                    (thisUnitMatched && unitLen > 1 ? 1 : 0);
            }

            float weight = 1000;

            if (LocaleUtil.getLocaleType() == s.getType()) {
                weight = weight + 1000;
            }

            //match one by one count for alpha, ONE unit one matched char for key
            if ((s.getType() & 2) != 0) {
                    // With type bit 2 set, the score rises with the share of fully or partially
                    // matched units (up to 200), plus 2 per such unit.
                    weight = weight
                            + (continueUnitCnt + matchUnitCnt) / (float) allUnitNum * 100 * 2;

                    weight = weight + (continueUnitCnt + matchUnitCnt) * 2;

            } else {

                // Otherwise, fewer partial units score higher, and each position before the first
                // set one costs 50 here and 5 more below.
                weight = weight - (continueUnitCnt - 1) * 100;
                weight = weight - s.getFirstSetPos() * 50;
            }

            if (idx > 0) {
                weight = weight - idx * 200;
            }

            weight = weight - s.getFirstSetPos() * 5;

            // Adds the share of digit characters that are set, up to 100. Example: key "12|34"
            // with positions 0 and 1 set, no type bit 2 and no locale match. This gives one full
            // unit, no partial unit and no gap, so 1000 + 100 + 50 = 1150 when the first set
            // position is 0.
            if(sKeyLen > 0)
                weight = weight
                     + s.getSetCount() / (float) sKeyLen * 100;

            SpbLog.i(TAG, allKey + "\n\t "
                    + s.toString() + "\n\t "
                    + "partialMatchedUnitCount=" + continueUnitCnt + "\n\t "
                    + "fullMatchedUnitCount=" + matchUnitCnt + "\n\t "
                    + "discreteUnit=" + idx + "\n\t "
                    + "unitCount=" + allUnitNum + "\n\t "
                    + "type=" + s.getType() + "\n\t "
                    + "firstSetPos=" + s.getFirstSetPos() + "\n\t "
                    + "setCount=" + s.getSetCount() + "\n\t "
                    + "charCount=" + sKeyLen + "\n\t "
                    + "weight=" + weight);

            ret = (int) weight;
        }

        return ret;
    }

    private void initState() {
        if (mDigitContactName != null && mDigitContactName.length() > 0) {
            mState = new MatchState(mDigitContactName.length());
        }
    }

    // move to next matched state
    // false if no next state
    private boolean toNextMatchedStateOneChar() {
        // Moves the last set position to the next later unit start that holds the same character.
        // The position is unset first, so on failure the state is one set position shorter, which
        // lets the caller try the one before it.
        boolean ret = false;
        int len = mDigitContactName.length();
        int lastSetPos = mState.getLastSetPos();
        char oldchar;
        if (lastSetPos >= 0) {
            oldchar = mDigitContactName.charAt(lastSetPos);
        } else {
            oldchar = mDigits.charAt(0);
        }

        mState.unset(lastSetPos);

        boolean isAtAStart = true;

        for (int i = lastSetPos + 1; i < len; i++) {

            if (isAtAStart && !atDigitAreaStart(i)) {
                continue;
            } else {
                isAtAStart = true;
            }

            char c = mDigitContactName.charAt(i);

            if (c == oldchar) {
                mState.set(i);
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * Keeps dropping the last set position and trying to move the one before it. Returns true at
     * the first move that succeeds, and false once no set position is left, which ends the loop in
     * match().
     */
    private boolean toNextMatchedState() {
        mState.getLastSetPos();
        boolean ret = false;

        while (true) {
            ret = toNextMatchedStateOneChar();

            if (ret == true) {
                ret = true;
                break;
            } else {
                if (mState.getLastSetPos() < 0) {
                    ret = false;
                    break;
                } else {
                    continue;
                }
            }
        }

        return ret;
    }

    /**
     * A negative index counts as a split, as do '.' and '|'.
     */
    private boolean atSplit(int index) {
        boolean ret = false;

        if (index >= 0) {
            char c = mDigitContactName.charAt(index);
            if (c == SYM_UNKNOWN_CHAR || c == SYM_SEPERATOR) {
                ret = true;
            }
        } else {
            ret = true;
        }

        return ret;
    }

    private boolean atDigit(int index) {
        boolean ret = false;

        if (index >= 0 && index < mLen) {
            char c = mDigitContactName.charAt(index);
            ret = isDigit(c);
        }

        return ret;
    }

    /**
     * True for index < 0 and for the first character of a unit, meaning a digit whose previous
     * position is not a digit.
     */
    private boolean atDigitAreaStart(int index) {
        boolean ret = false;

        if (index < 0) {
            ret = true;
        } else {
            if (atDigit(index) && !atDigit(index - 1)) {
                ret = true;
            }
        }

        return ret;
    }

    // return true and mark the position if a match is found from posStart, false otherwise
    private boolean matchADigitFromPos(int posStart, char d) {
        boolean ret = false;
        int len = mLen;

        boolean isAtAStart = true;

        // A digit may land at posStart without being a unit start only when it directly follows a
        // set position in the same unit. At every other position, only unit starts are tried.
        // Example: name "12|34", query "13": '1' sets 0, then '3' fails as a continuation at 1 and
        // is found at unit start 3.
        if (posStart > 0 && !atDigitAreaStart(posStart) && mState.isSet(posStart - 1)) {
            isAtAStart = false;
        }

        for (int i = posStart; i < len; i++) {
            if (isAtAStart && !atDigitAreaStart(i)) {
                continue;
            } else {
                isAtAStart = true;
            }

            if (atSplit(i)) {
                continue;
            }
            char c = mDigitContactName.charAt(i);
            if (c == d) {
                ret = true;
                mState.set(i);
                break;
            }
        }

        return ret;
    }

    private boolean matchFromCurState() {
        int len = mDigitCnt;

        // The set count is used as the index of the next query digit, so after backtracking only
        // the digits that lost their place are placed again. Returns false as soon as one digit
        // finds no position.
        int startPos = mState.getLastSetPos() + 1;
        int lastBlockIdx = mState.getSetCount();

        boolean ret = true;

        int i = lastBlockIdx;
        while (i < len) {
            char c = mDigits.charAt(i);

            boolean match = matchADigitFromPos(startPos, c);
            if (match) {
                startPos = mState.getLastSetPos() + 1;

                int rt = mState.getSetCount();
                if (rt == i + 1) {
                }

            } else {
                ret = false;
                break;
            }

            i++;
        }
        return ret;
    }

    /**
     * Returns null when either string is empty or no complete placement exists. Otherwise it
     * returns a copy of the highest-weight placement, and on equal weights the earliest one found
     * wins.
     */
    public MatchState match(String digName, String digits, int type) {
        MatchState ret = null;
        if ((!TextUtils.isEmpty(digName)) && (!TextUtils.isEmpty(digits))) {
            mDigitContactName = digName;
            mDigits = digits;

            mLen = mDigitContactName.length();
            mDigitCnt = mDigits.length();

            int resultCnt = 0;

            int maxWeight = -10000;

            maxWeightState = null;
            initState();
            mState.setKey(digName);
            mState.setType(type);

            // A failed placement still backtracks, so later alternatives are tried until
            // toNextMatchedState runs out.
            while (true) {
                boolean match = matchFromCurState();

                if (match) {
                    resultCnt++;

                    int weight = getMatchResultWeight(mState);
                    if (weight > maxWeight) {
                        maxWeight = weight;
                        maxWeightState = mState.copy();
                    }

                }
                if (!toNextMatchedState()) {
                    break;
                }
            }

            if (resultCnt == 0) {
                ret = null;
            } else {
                ret = maxWeightState.copy();
            }
        }

        return ret;
    }

    /**
     * A plain substring test of the query against the name, with no markup handling or scoring.
     */
    public static boolean matchNumber(String name, String digits) {
        return name.contains(digits);
    }
}
