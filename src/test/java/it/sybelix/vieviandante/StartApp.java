package it.sybelix.vieviandante;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import it.drabevan.sybelix.chskel.MainActivitySkel;

/**
 * The start (README): runs the app from its launcher against the GP server stand-in, as a user
 * granting its permissions would, then prints what the home screen shows and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivitySkel main = AppDriver.launch();
        ImageView banner = main.findViewById(R.id.imgBanner);
        AppDriver.waitUntil(() -> banner.getDrawable() != null);
        System.out.println("Home screen shows: " + AppDriver.texts(main.getWindow().getDecorView()));
        File png = new File("target/home.png");
        AppDriver.screenshot(main, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
