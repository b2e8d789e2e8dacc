package com.melleren.phonemodelfinder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import registry.RegistryServer;

/** Drives the app from MainActivity as a user does, against the carriers' stand-in. */
final class Ui
{
    static RegistryServer registry() throws Exception
    {
        // registry.port must be set; if it is not, Integer.getInteger gives null and unboxing it
        // throws.
        return RegistryServer.start(Integer.getInteger("registry.port"));
    }

    static MainActivity launch() throws IOException
    {
        // Reset so that an operator from an earlier test cannot be mistaken for a new result.
        MainActivity.operator = null;
        // Robolectric's native graphics aborts or hangs when its first PNG compress or file decode
        // runs on the app's image threads, several at once. One of each here first avoids that.
        File png = new File(System.getProperty("java.io.tmpdir"), "first.png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BitmapFactory.decodeFile(png.getPath());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void await(BooleanSupplier condition) throws InterruptedException
    {
        // 2000 tries of 10 ms give up after about 20 s. idle() runs the runOnUiThread work queued
        // on the paused main looper.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold once time runs out.
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until no thread runs the app's code, so none outlives the test. */
    static void awaitAppThreads() throws InterruptedException
    {
        // The current thread is excluded, because its own stack holds com.melleren frames.
        await(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey() != Thread.currentThread()
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith("com.melleren"))));
    }

    /** Types the number and taps search. Returns the message shown, or null once the captcha shows. */
    static String search(MainActivity main, String number) throws InterruptedException
    {
        // Counted beforehand so that an earlier toast is not taken as this search's message.
        int toasts = ShadowToast.shownToastCount();
        main.numberEditText.setText(number);
        main.searchButton.performClick();
        await(() -> main.captchaLayout.getVisibility() == View.VISIBLE || ShadowToast.shownToastCount() > toasts);
        return ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : null;
    }

    /** Types the answer and taps send. Returns the result screen, or null after a message. */
    static ResultActivity send(MainActivity main, String answer) throws InterruptedException
    {
        int toasts = ShadowToast.shownToastCount();
        main.captchaEditText.setText(answer);
        main.sendButton.performClick();
        // peek leaves the intent in place; get below takes it, so the next call sees only newer
        // ones.
        await(() -> shadowOf(main).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent == null ? null : Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }
}
