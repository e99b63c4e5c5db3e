package com.pelbevo.weldeto.host;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pelbevo.weldeto.MainActivity;
import com.pelbevo.weldeto.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInRule;

/**
 * The start (README): the backend stand-in in-process, MainActivity under Robolectric (the host, with
 * Play services present), and a PNG of the screen it reaches in target/screenshots/. Not part of the
 * test run (the pom excludes it); run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void start() throws Exception {

        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            View login = controller.get().findViewById(R.id.login);
            // The launch checks end with the buttons shown (no saved session) or the account screen.
            TestSupport.idleUntil(() -> login.getVisibility() == View.VISIBLE);

            View root = controller.get().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/screenshots/MainActivity.png");
            out.getParentFile().mkdirs();
            try (FileOutputStream os = new FileOutputStream(out)) {
                assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
            }
            System.out.println("Screen written to " + out.getAbsolutePath());
        }
    }
}
