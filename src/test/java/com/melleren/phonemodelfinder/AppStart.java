package com.melleren.phonemodelfinder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: launches MainActivity in Robolectric, with the carriers' stand-in
 * running as its proxy, and writes a picture of the screen to target/main-screen.png. The plain
 * test run leaves it out; run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        // Starts the registry server on registry.port once per JVM, before the activity exists.
        Ui.registry();
        System.out.println("Carriers' stand-in on 127.0.0.1:" + System.getProperty("registry.port"));
        View screen = Ui.launch().getWindow().getDecorView();
        // createBitmap throws if the decor view measured 0 in either direction.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target folder must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png"))
        {
            // PNG is lossless, so the quality 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen written to target/main-screen.png");
    }
}
