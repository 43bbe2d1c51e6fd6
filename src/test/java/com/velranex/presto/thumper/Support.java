package com.velranex.presto.thumper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: a stored account, the backend stand-in, waiting on the main looper. */
final class Support {
    private static HttpServer failing;

    private Support() {
    }

    /** The address of a server of the test's own that fails each post with a body lacking error_code. */
    static synchronized String failingServer() throws IOException {
        if (failing == null) {
            failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            failing.createContext("/", exchange -> {
                byte[] body = "{\"msg\":\"Server error\"}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(500, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            failing.start();
        }
        return "http://127.0.0.1:" + failing.getAddress().getPort() + "/";
    }

    /** Stores an account for this app as the login reply does, and returns its uuid. */
    static String storeAccount() throws JSONException {
        String uuid = UUID.randomUUID().toString();
        JSONObject json = new JSONObject().put("id", "7").put("uuid", uuid).put("name", "Ana Mago")
                .put("username", "ana").put("email", "ana@example.com").put("code", "CODE-7")
                .put("id_play_store", BuildConfig.APPLICATION_ID);
        new PreferencesManager(RuntimeEnvironment.getApplication(), json);
        return uuid;
    }

    static Object read(String path) {
        return FirebaseDatabase.getInstance().getReference(path).get().getResult().getValue();
    }

    /** Starts the backend stand-in and grants INTERNET, as a device's installer would. */
    static void backend() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.INTERNET);
        backend.Backend.start();
    }

    static Map<String, String> account(String name, boolean forThisApp) {
        return backend.Backend.addAccount(name + UUID.randomUUID(), name + UUID.randomUUID() + "@example.com", "secret", forThisApp);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    static void waitForToast(Activity activity, int text) throws InterruptedException {
        waitFor(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The title of the first notification that the activity's app posted. */
    static String notified(Activity activity) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE).toString();
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
