/*
 * Declares one method that receives two scale factors and two translation offsets.
 */
package com.talnerix.keyboardplussamsung.ui;

public interface Passengerable {
    void setItemExpandExtraData(float scaleX, float scaleY, float translationX, float translationY);
}
