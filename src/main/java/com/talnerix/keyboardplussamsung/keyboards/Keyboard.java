package com.talnerix.keyboardplussamsung.keyboards;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

/**
 * A keyboard layout read by the platform from a layout XML (rows of keys with the android:
 * attributes), laid out for a given width and row height: widths in "%p" are fractions of the
 * width, heights in "%p" fractions of the row height.
 */
public class Keyboard extends android.inputmethodservice.Keyboard {

    public Keyboard(Context context, int xmlLayoutResId, int width, int rowHeight) {
        super(context, xmlLayoutResId, 0, width, rowHeight);
    }

    /**
     * A key of the layout, with the platform fields (codes, label, x, y, width, height...).
     */
    public static class Key extends android.inputmethodservice.Keyboard.Key {

        public Key(Row parent) {
            super(parent);
        }

        public Key(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
            super(res, parent, x, y, parser);
        }
    }
}
