package com.talnerix.keyboardplussamsung;

import com.talnerix.keyboardplussamsung.keyboards.KeyboardSwitcher;

/**
 * This interface is a provider that can be used as a parameter type. This is useful if you want to make sure you send the object that
 * implements the method you want.
 */
public interface KPlusContextProvider {
    /**
     * Will return the {@linkplain com.talnerix.keyboardplussamsung.keyboards.KeyboardSwitcher KeyboardSwitcher} used by the service.
     * @return the KeyboardSwitcher instance
     */
    KeyboardSwitcher getKeyboardSwitcher();
}
