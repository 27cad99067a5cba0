/*
 * Reads and writes the system clipboard through the ClipData API, using the clipboard service
 * taken from the ClipboardDiagram's context at construction. A write replaces the primary clip
 * with a single plain-text item. A read looks only at the first item.
 */
package com.talnerix.keyboardplussamsung.devicespecific;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

// Implements Clipboard with Android 3+ clipboard(copy/paste) APIs.
@TargetApi(11)
final class ClipboardV11 implements Clipboard {
	private final Context mAppContext;
  private final ClipboardManager cbV11;
  
  ClipboardV11(ClipboardDiagram diagram) {
  	mAppContext = diagram.getContext();
  	cbV11 = (ClipboardManager) mAppContext.getSystemService(Context.CLIPBOARD_SERVICE);
  }

  @Override
  public void setText(CharSequence text) {
  	ClipData clip = ClipData.newPlainText("Styled Text", text);
    cbV11.setPrimaryClip(clip);
  }

  @Override
  public CharSequence getText() {
		ClipData cp = cbV11.getPrimaryClip();
		CharSequence sequence = null;
		// Returns null when there is no primary clip or it holds no items. Otherwise the first
		// item is coerced to text even if it holds a URI or an intent.
		if(cp != null && cp.getItemCount() > 0) {
			ClipData.Item cpi = cp.getItemAt(0);
			sequence = cpi.coerceToText(mAppContext);
		}
    return sequence;
  }
}
