package com.talnerix.keyboardplussamsung.devicespecific;

import android.content.Context;

import net.evendanan.frankenrobot.Diagram;

/**
 * Copy and paste on the system clipboard; FrankenRobot builds the implementation for this API
 * level from a ClipboardDiagram.
 */
public interface Clipboard {

    void setText(CharSequence text);

    CharSequence getText();

    class ClipboardDiagram extends Diagram<Clipboard> {
        private final Context mContext;

        public ClipboardDiagram(Context context) {
            mContext = context;
        }

        public Context getContext() {
            return mContext;
        }
    }
}
