/*
 * Launches the app's start screen under Robolectric, follows the screens it starts, optionally
 * logs in, and then prints the final screen's visible texts and saves a PNG of it. follow builds
 * each started activity in turn and returns the last one. start feeds it the launch intent and,
 * after a login, the next started intent. print walks the view tree depth first, and the native
 * graphics mode lets the decor view draw real pixels into the bitmap.
 */
package com.velranex.presto.thumper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.net.BindException;

/**
 * The start command of the README, not a test: launches the activity that the manifest's
 * MAIN/LAUNCHER intent resolves to under Robolectric, follows the screens it opens, and shows the
 * last one: its visible texts on standard output and a picture in target/screen.png. With
 * -Dlogin=... -Dpass=... it logs in on the login screen first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // A BindException means the port is already taken, and the run goes on against the server
        // that holds it.
        try {
            Support.backend();
        } catch (BindException running) {
            // The backend stand-in was started alone and already holds the port.
        }
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Logs in only when a login property is given and the chain ended on the login screen; the
        // password defaults to empty.
        if (System.getProperty("login") != null && activity instanceof LoginPrestoActivity) {
            Support.type(activity, R.id.txt_usuario, System.getProperty("login"));
            Support.type(activity, R.id.txt_pass, System.getProperty("pass", ""));
            Support.click(activity, R.id.btn_login);
            Activity login = activity;
            // Either the screen finishes after a successful login or a toast reports a refusal;
            // login is a copy because the lambda needs an effectively final variable.
            Support.waitFor(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
            Intent next = shadowOf(app).getNextStartedActivity();
            // A refused login starts nothing, so the login screen remains the one shown.
            activity = next == null ? activity : follow(next);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        View root = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view and drawn through a Canvas; the output path is
        // relative to the working directory.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screen.png");
    }

    /**
     * Builds each started activity in turn, at most five, and returns the last one built, or null
     * when the first intent is null; each intent's component must name an Activity subclass.
     */
    private static Activity follow(Intent intent) throws ClassNotFoundException {
        Activity activity = null;
        for (int i = 0; intent != null && i < 5; i++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return activity;
    }

    private static void print(View view) {
        // A view that is not visible hides its whole subtree, so nothing under it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Buttons and edit fields are TextViews too; an empty one shows its hint instead, and
            // a view with neither text nor hint is skipped.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println(view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
