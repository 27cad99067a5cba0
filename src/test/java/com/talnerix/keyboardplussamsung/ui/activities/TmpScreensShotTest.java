package com.talnerix.keyboardplussamsung.ui.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import com.talnerix.keyboardplussamsung.KPlusInputMethodService;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpScreensShotTest {
    @Test
    public void shots() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Class<?>[] cs = {WizardActivity.class, KChangeKeyboardSize.class, KEmojiSelectActivity.class, KEmojiPopupActivity.class,
            SubscribeActivity.class, KHelpActivity.class, AboutInfoActivity.class, KSoundGalleryActivity.class, KRateActivity.class,
            KRandomizeActivity.class, KInfoActivity.class, KChangeLanguageActivity.class, GeneralSettingsActivity.class, ChangeFontActivity.class};
        for (Class<?> c : cs) {
            if (c == GeneralSettingsActivity.class) {
                String imeId = new ComponentName(app, KPlusInputMethodService.class).flattenToShortString();
                Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, imeId);
                Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, imeId);
                app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("sound_on", true).commit();
            }
            Activity a = (Activity) Robolectric.buildActivity((Class) c, new Intent(app, c)).setup().get();
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            View d = a.getWindow().getDecorView();
            Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
            d.draw(new Canvas(b));
            try (FileOutputStream o = new FileOutputStream("/tmp/screens-shots/" + c.getSimpleName() + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        }
    }
}
