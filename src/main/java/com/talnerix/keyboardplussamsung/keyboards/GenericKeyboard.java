package com.talnerix.keyboardplussamsung.keyboards;

import android.content.Context;

import com.talnerix.keyboardplussamsung.R;

/**
 * An internal keyboard of the service (symbols, symbols 2, numbers, arrows, phone, date-time).
 */
public class GenericKeyboard extends KPlusKeyboard {

    public GenericKeyboard(Context context, int xmlLayoutResId, int width, int rowHeight, boolean topRow,
                           String name, String sentenceSeparators) {
        super(context, xmlLayoutResId, width, rowHeight, topRow, name, R.drawable.ic_launcher,
                sentenceSeparators, "");
    }
}
