package com.talnerix.keyboardplussamsung.devicespecific;

/**
 * Enumeration of Android devices multi-touch levels.
 */
public enum MultiTouchSupportLevel {
  /**
   * Device does not support multi-touch.
   */
  None,
  /**
   * Device supports multi-touch but does not provide distinct values for
   * multiple pointers.
   */
  Basic,
  /**
   * Device provides distinct values for multiple pointers.
   */
  Distinct
}
