package com.talnerix.keyboardplussamsung.keyboards;

/**
 * How the keys of a keyboard are squeezed: not at all, split to both sides with a gap in the
 * middle, or compacted to one side.
 */
public enum CondenseType {
    None,
    Split,
    CompactToRight,
    CompactToLeft;

    /**
     * The condensed mode of a condensed-mode key: -110 normal, -111 split, -112 compact to the
     * right, -113 compact to the left.
     */
    public static CondenseType fromKeyCode(int keyCode) {
        switch (keyCode) {
            case -111:
                return Split;
            case -112:
                return CompactToRight;
            case -113:
                return CompactToLeft;
            default:
                return None;
        }
    }
}
