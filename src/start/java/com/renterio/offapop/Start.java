/*
 * Runs the whole app once on Robolectric against a local offers server and reports where it ends
 * up. The server starts in a static field initialiser, and its URL is published as the
 * api.base.url system property before any app code runs. The test fires the launcher intent, then
 * for five seconds advances the main looper and builds every activity the app asks to start,
 * keeping the last one as the screen. Finally it prints the activity with its visible fragments
 * and texts, renders the window to a PNG and stops the server.
 */
package com.renterio.offapop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import offersserver.OffersServer;

/**
 * The README's start (`mvn -B test -Pstart [-Dport=N]`), not a test: starts the offers server's replacement on
 * 127.0.0.1 (port N, default any free port), points the app at it and launches the app as Android does, with
 * Robolectric as the host: OPApplication (made from the manifest), then the launcher activity. It lets the splash
 * run and route, building each activity the app starts (the host's part, nothing more), then prints the screen it
 * landed on with the texts it shows and saves its picture to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /**
     * With no port property the port is 0, which lets the system choose a free port.
     */
    static final OffersServer server = OffersServer.start(Integer.getInteger("port", 0));

    static {
        // This static block runs after the field above, in source order, and before the test
        // method, so the app has the server's address from its first request.
        System.setProperty("api.base.url", server.baseUrl());
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Offers server: " + server.baseUrl() + "\nApplication: " + app.getClass().getName());
        // The launch intent is resolved from the manifest's launcher activity, as a device would
        // resolve it.
        Activity screen = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        // The splash stays 2 s before routing; give the route and its replies time to arrive.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // idleFor moves the looper's clock forward 50 ms, running delayed posts such as the
            // splash's timer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Robolectric records started activities instead of showing them; each one is taken
            // here and built, and the newest becomes the screen.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                screen = launch(next);
            }
            // Real time passes so that replies from network threads can be posted to the main
            // looper.
            Thread.sleep(20);
        }

        StringBuilder name = new StringBuilder(screen.getClass().getSimpleName());
        if (screen instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
                // Only fragments that are visible are appended to the name.
                name.append(f.isVisible() ? " > " + f.getClass().getSimpleName() : "");
            }
        }
        System.out.println("Landed on: " + name + "\nTexts shown:");
        View decor = screen.getWindow().getDecorView();
        printTexts(decor);

        // The decor view's size follows the configured qualifiers: 360 by 640 dp at xhdpi, 2
        // pixels per dp, is 720 by 1280 pixels.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File png = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath() + " (" + picture.getWidth() + "x" + picture.getHeight() + ")");
        server.shutdown();
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        System.out.println("Starting " + intent.getComponent().getClassName());
        // setup() runs create, start, post-create and resume and makes the window visible, so the
        // views are laid out.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Visible, non-empty TextView texts (buttons marked), in view-tree order. */
    private static void printTexts(View view) {
        // isShown fails when the view or any ancestor is hidden, and getGlobalVisibleRect fails
        // when the view is clipped entirely off screen; either way the whole subtree is skipped.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "  [button] " : "  ") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
