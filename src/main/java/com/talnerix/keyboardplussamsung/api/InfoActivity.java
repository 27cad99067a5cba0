/*
 * An empty Activity subclass that adds no behavior of its own.
 */
package com.talnerix.keyboardplussamsung.api;

import android.app.Activity;

public class InfoActivity extends Activity {
}
