/*
 * Runs the nested test class through JUnitCore, so the Robolectric runner rather than a plain JVM
 * builds the Android environment, and main turns the outcome into the process exit code. The
 * runner has already created the application before the test body runs, so the server address is
 * stored first and onCreate is then called a second time by hand with it in place. The activity
 * loop ends when a screen starts nothing further, leaving the last screen for the texts and the
 * screenshot.
 */
package com.prireria.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.data.Definitions;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import restserver.RestServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as its host: starts the stand-in REST server, points the
 * "BaseUrl" setting at it, starts SEAApplication and the launcher activity from the manifest and
 * follows the screens it hands on to. Prints the screen reached and its texts, and saves a
 * screenshot as target/start.png.
 */
public class StartApp {

    public static void main(String[] args) {
        // JUnit catches failures instead of throwing them, so each stack trace is printed here;
        // the exit code is 1 on any failure and 0 otherwise.
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures())
            failure.getException().printStackTrace();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        @Test
        public void start() throws Exception {
            RestServer server = new RestServer(0);
            System.out.println("REST server: " + server.getUrl());
            SEAApplication app = (SEAApplication) RuntimeEnvironment.getApplication();
            // commit writes synchronously, so the value is stored before onCreate runs on the next
            // line.
            app.getSharedData().edit().putString(Definitions.cBaseUrl, server.getUrl()).commit();
            app.onCreate();

            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = null;
            // Each pass builds the activity named by the previous intent and hands it that intent,
            // so its extras reach the new screen; setup takes it through create, start and resume.
            // getNextStartedActivity consumes the recorded start, and null ends the chain.
            while (intent != null) {
                Class<? extends Activity> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, intent).setup().get();
                System.out.println("started " + type.getSimpleName());
                intent = shadowOf(activity).getNextStartedActivity();
            }

            System.out.println("screen: " + activity.getClass().getSimpleName());
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // setup has laid out the decor view, so its size gives the bitmap; NATIVE graphics
            // mode on the class is what lets draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // FileOutputStream does not create directories, so target must exist; PNG is lossless
            // and ignores the quality argument.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/start.png");
            server.stop();
        }

        /**
         * Walks the tree depth first, skipping any subtree whose root is not VISIBLE, and prints
         * only non-empty texts; buttons are included because Button extends TextView.
         */
        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE)
                return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                System.out.println("  text: " + ((TextView) view).getText());
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
