package com.sonyericsson.android.socialphonebook.smartsearch;

/**
 * A fixed-length row of 0/1 flags, with a key and a type attached. Every entry of mStateBits is 0
 * or 1, and getSetCount relies on this when it sums them.
 */
public class MatchState {
    private int[] mStateBits; //0 for unset, 1 for set.
    private int mLen = 0;
    private String mKeyForResult = null;
    private int mTypeForResult = 1;


    /**
     * Constructor for MatchState.
     */
    public MatchState(int len) {
        mStateBits = new int[len];
        mLen = len;
        unsetAll();
    }

    /**
     * Parses the toString() format. A '1' sets a position and any other character leaves it unset,
     * so "1020" gives length 4 with positions 0 and 2 set.
     */
    public MatchState(String strState) {
        mLen = strState.length();
        mStateBits = new int[mLen];
        for (int i = 0; i < mLen; ++i) {
            mStateBits[i] = (strState.charAt(i) == '1') ? 1 : 0;
        }
    }

    public void setKey(String keyForResult) {
        mKeyForResult = keyForResult;
    }

    public String getKey() {
        return mKeyForResult;
    }

    public void setType(int type) {
        mTypeForResult = type;
    }

    public int getType() {
        return mTypeForResult;
    }

    public MatchState copy() {
        MatchState copyState = new MatchState(mLen);
        for (int i = 0; i < mLen; ++i) {
            if (isSet(i)) {
                // The copy gets the flags and key of this state, but not its type. Its type stays
                // at the default of 1.
                copyState.set(i);
            }
        }
        copyState.setKey(this.mKeyForResult);
        return copyState;
    }



    public MatchState() {
        // The default length is 128, so set() ignores positions from 128 up.
        this(128); //set the length as 128
    }

    /**
     * Set the specified position.
     *
     * @param pos
     *            The specified position
     */
    public void set(int pos) {
        // Positions outside 0 to mLen - 1 are ignored rather than throwing, and isSet reports them
        // as unset.
        if (pos >= mLen || pos < 0) {
            return;
        }
        mStateBits[pos] = 1;
    }

    /**
     * Unset the specified position.
     *
     * @param pos
     *            The specified position
     */
    public void unset(int pos) {
        if (pos >= mLen || pos < 0) {
            return;
        }
        mStateBits[pos] = 0;
    }

    /**
     * Set all the position.
     */
    public void setAll() {
        for (int i = 0; i < mLen; ++i) {
            mStateBits[i] = 1;
        }
    }

    /**
     * Unset all the position.
     */
    public void unsetAll() {
        for (int i = 0; i < mLen; ++i) {
            mStateBits[i] = 0;
        }
    }

    /**
     * Check whether the MatchState has set the specified position.
     *
     * @param pos
     *            The specified position
     * @return To set the specified position, return true, otherwise false
     */
    public boolean isSet(int pos) {
        if (pos >= mLen || pos < 0) {
            return false;
        }
        return (mStateBits[pos] == 1) ? true : false;
    }

    /**
     * Get the length of the MatchState.
     *
     * @return The length of the MatchState
     */
    public int getLen() {
        return mLen;
    }

    /**
     * Get set count, i.e. the number of 1's.
     *
     * @return The number of 1's of the MatchState.
     */
    public int getSetCount() {
        int cnt = 0;
        for (int i = 0; i < mLen; ++i) {
            cnt += mStateBits[i];
        }
        return cnt;
    }

    /**
     * Get last set position, i.e., from right to left, find the first 1.
     *
     * @return The last set position of the MatchState.
     */
    public int getLastSetPos() {
        // Returns -1 when no position is set. getFirstSetPos does the same.
        int lastSetPos = -1;
        for (int i = mLen - 1; i >= 0; --i) {
            if (mStateBits[i] == 1) {
                lastSetPos = i;
                break;
            }
        }
        return lastSetPos;
    }

    /**
     * Get first set position, i.e., from left to right, find the first 1.
     *
     * @return The first set position of the MatchState.
     */
    public int getFirstSetPos() {
        int firstSetPos = -1;
        for (int i = 0; i < mLen; ++i) {
            if (mStateBits[i] == 1) {
                firstSetPos = i;
                break;
            }
        }
        return firstSetPos;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mLen; ++i) {
            sb.append((mStateBits[i] == 1) ? '1' : '0');
        }
        return sb.toString();
    }
}
