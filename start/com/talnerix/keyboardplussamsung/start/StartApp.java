package com.talnerix.keyboardplussamsung.start;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;

import com.talnerix.keyboardplussamsung.ImeTestSupport;
import com.talnerix.keyboardplussamsung.KPlusInputMethodService;
import com.talnerix.keyboardplussamsung.ui.activities.LauncherActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import themesserver.ThemesServer;

/**
 * Starts the app as a device would, with Robolectric doing Android's part and no more: the launcher
 * intent, the activities it starts, the setup that the system settings screens would do, and the
 * keyboard bound to a text field and touched. Each screen shown is saved as a PNG under target/start/.
 * Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final File OUT = new File("target/start");
    private int shot;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ThemesServer server = ThemesServer.start(0);
        System.setProperty("kplus.api.url", server.baseUrl());
        try {
            Context app = RuntimeEnvironment.getApplication();
            launch();

            // What the system's input-method settings and picker do when the user enables the
            // keyboard and makes it the default one.
            String id = new ComponentName(app, KPlusInputMethodService.class).flattenToShortString();
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, id);
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, id);
            launch();

            ImeTestSupport keyboard = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            keyboard.type("hello");
            System.out.println("typed into the field: " + keyboard.text());
            save("keyboard", keyboard.activity.getWindow().getDecorView(), keyboard.view);
        } finally {
            server.stop();
        }
    }

    /** Delivers the launcher intent and follows the activities started from it. */
    private void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        for (int step = 0; intent != null && step < 6; step++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Lets background work (the theme lists from the themes server) finish and post back.
            for (int wait = 0; wait < 30; wait++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
            System.out.println("shown: " + type.getSimpleName());
            if (!activity.isFinishing()) {
                save(type.getSimpleName(), activity.getWindow().getDecorView());
            }
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            intent = next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(activity.getPackageName()) ? next : null;
            if (intent != null && type == LauncherActivity.class && step > 0) {
                break;
            }
        }
    }

    /** Draws the views one below the other into target/start/NN-name.png. */
    private void save(String name, View... views) throws Exception {
        int width = 0, height = 0;
        for (View v : views) {
            width = Math.max(width, v.getWidth());
            height += v.getHeight();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View v : views) {
            v.draw(canvas);
            canvas.translate(0, v.getHeight());
        }
        OUT.mkdirs();
        File file = new File(OUT, String.format("%02d-%s.png", ++shot, name));
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("saved " + file.getPath());
    }
}
