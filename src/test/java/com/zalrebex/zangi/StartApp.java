package com.zalrebex.zangi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;

/**
 * Starts the app as the device would: MainApp from the manifest, then the launcher MainActivity,
 * then the activity it opens. Prints the activity, its fragments and the texts on screen, and
 * writes a PNG of the window (a common phone's size) to target/start.png. Run with
 * mvn -B test -Dtest=StartApp [-Dzangi.signedIn=true]
 * (zangi.signedIn signs an account up at the server stand-in, stores its session and starts the engine,
 * as the app's registration does, before the launcher runs.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Reads a JVM system property; when it is unset or anything other than true, the run
        // starts as a new install.
        if (Boolean.getBoolean("zangi.signedIn")) {
            String email = "member@example.org";
            SignedInSession.signUp(email);
            // after a sign-in the registration screens start the engine
            Engine.getInstance().startEngine();
        }
        // setup() takes the launcher through resume; the activity it starts is only recorded, and
        // it is built by hand below.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the launcher posted during start-up before its next intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Null when the launcher started nothing; then the launcher's own window is printed and
        // drawn.
        if (next != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> target =
                    (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // Frames come at the display's pace, as on a device: the home tabs lay themselves out
            // again on every frame, which an unpaced choreographer would repeat without end.
            ShadowChoreographer.setPaused(true);
            // Built with the launcher's intent, so its extras reach the opened screen.
            activity = Robolectric.buildActivity(target, next).setup().get();
            // One second of looper clock lets the paced frames and delayed tasks run; with the
            // choreographer paused, frames come only as this clock moves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        System.out.println("activity: " + activity.getClass().getName());
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                System.out.println("fragment: " + f.getClass().getName());
            }
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // At least 1x1: createBitmap rejects a zero size, which a window that was never laid out
        // reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, so the file lands under the working directory the test runs in; target
        // must already exist there.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Views that are not visible are skipped together with everything under them, so only what
        // is on screen prints.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
