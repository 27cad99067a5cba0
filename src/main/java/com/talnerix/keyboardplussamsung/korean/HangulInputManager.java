/*
 * Routes keyboard codes to one of four Hangul composition engines and keeps two strings for the
 * editor. One holds the text the active engine has committed through onCommit; the other holds
 * that text plus the syllable still being composed. putCode picks delete, special-key or character
 * handling and then rebuilds the composing string. setHangulType chooses the engine, and the clear
 * methods reset the strings.
 */
package com.talnerix.keyboardplussamsung.korean;

public class HangulInputManager implements HangulInputProcess.CharCommitListener {

    private HangulInputProcess mHip;
    private HangulInputProcess mHipType2;
    private HangulInputProcess mHipTouchA;
    private HangulInputProcess mHipTouchB;
    private HangulInputProcess mHipTouchC;

    private int mHangulType;

    private StringBuilder mHangulCommit;
    private StringBuilder mHangulComp;

    public HangulInputManager() {
        mHangulCommit = new StringBuilder();
        mHangulComp = new StringBuilder();

        mHipType2 = new HangulInputProcessType2();
        mHipTouchA = new HangulInputProcessTypeTouchA();
        mHipTouchB = new HangulInputProcessTypeTouchB();
        mHipTouchC = new HangulInputProcessTypeTouchC();

        mHipType2.setCommitListener(this);
        mHipTouchA.setCommitListener(this);
        mHipTouchB.setCommitListener(this);
        mHipTouchC.setCommitListener(this);

        mHip = mHipType2;
        mHangulType = 0;
    }

    /**
     * Types 0 to 3 select the Type2, TouchA, TouchB and TouchC engines; any other value falls back
     * to Type2, while mHangulType keeps the value passed in.
     */
    public void setHangulType(int hangulType) {
        mHangulType = hangulType;
        switch (hangulType) {
            case 0: mHip = mHipType2; break;
            case 1: mHip = mHipTouchA; break;
            case 2: mHip = mHipTouchB; break;
            case 3: mHip = mHipTouchC; break;
            default: mHip = mHipType2; break;
        }
    }

    /**
     * Deletes from the engine's buffer first and returns the syllable left there, or 0 once the
     * buffer empties. With no buffer it drops the last committed char instead. With nothing
     * committed either, it changes nothing and returns 0.
     */
    private char putDelete() {
        char c = 0;
        int ch_len;

        ch_len = mHangulCommit.length();
        if (mHip.hasBuffer()) {
            mHip.delete();
            c = mHip.getBufferChar();
            if (!mHip.hasBuffer()) {
                c = 0;
            }
        } else if (ch_len > 1) {
            //avoid negative value
            mHangulCommit.delete(ch_len - 1, ch_len);
        } else if (ch_len > 0) {
            //avoid negative value
            mHangulCommit.setLength(0);
        }
        return c;
    }

    public void clear() {
        mHip.clearBuffer();
        mHangulCommit.setLength(0);
        mHangulComp.setLength(0);
    }

    /**
     * An unfinished syllable stays as composing text, so it survives this reset of the committed
     * text.
     */
    public void clearCommited() {
        mHangulCommit.setLength(0);
        mHangulComp.setLength(0);
        if (mHip.hasBuffer())
            mHangulComp.append(mHip.getBufferChar());
    }

    public String getCommited() {
        return mHangulCommit.toString();
    }

    public String getComposing() {
        return mHangulComp.toString();
    }

    @Override
    public void onCommit(char ch) {
        mHangulCommit.append(ch);
    }

    public char putCode(int code) {
        char c;
        if (code == -5) { // delete key
            c = putDelete();
        } else if (code < 0) {
            c = mHip.putSpecial(code);
        } else {
            c = mHip.putChar((char)code);
        }

        // Update mHangulComp
        mHangulComp.setLength(0);
        mHangulComp.append(mHangulCommit.toString());
        if (c != 0)
            mHangulComp.append(c);

        return c;
    }

    public void setComposing(String composing) {
        mHangulCommit.setLength(0);
        mHangulCommit.append(composing);

        mHangulComp.setLength(0);
        mHangulComp.append(composing);
    }
}
