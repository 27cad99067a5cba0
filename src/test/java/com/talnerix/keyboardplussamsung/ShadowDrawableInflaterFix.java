package com.talnerix.keyboardplussamsung;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableInflater;
import android.view.InflateException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * appcompat 23.x wraps an activity's Resources in TintResources, whose class loader under
 * Robolectric is the JVM class path, so a drawable given by class name (as in every framework
 * ProgressBar) is loaded outside the sandbox. This loads it inside the sandbox.
 */
@Implements(value = DrawableInflater.class, minSdk = 24)
public class ShadowDrawableInflaterFix {
    @Implementation
    protected Drawable inflateFromClass(String className) {
        try {
            return Class.forName(className, true, DrawableInflater.class.getClassLoader())
                    .asSubclass(Drawable.class).getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            InflateException ie = new InflateException("Class is not a Drawable " + className);
            ie.initCause(e);
            throw ie;
        }
    }
}
