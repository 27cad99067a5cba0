/*
 * Reads and writes the system clipboard through the older text-only clipboard manager, taken from
 * the ClipboardDiagram's context when the object is built.
 */
package com.talnerix.keyboardplussamsung.devicespecific;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.ClipboardManager;

// Implements Clipboard with the legacy android.text clipboard(copy/paste) APIs.
@TargetApi(3)
final class ClipboardV3 implements Clipboard {
  private final ClipboardManager cbV3;

  ClipboardV3(ClipboardDiagram diagram) {
    cbV3 = (ClipboardManager) diagram.getContext().getSystemService(
        Context.CLIPBOARD_SERVICE);
  }

  public void setText(CharSequence text) {
    cbV3.setText(text);
  }

  public CharSequence getText() {
    // Yields null when no text is held, the same empty result that ClipboardV11 gives.
    return cbV3.hasText() ? cbV3.getText() : null;
  }
}
