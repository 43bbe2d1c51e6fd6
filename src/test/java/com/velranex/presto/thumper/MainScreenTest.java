/*
 * Checks how MainActivity reacts to its device's node in the Firebase database and to taps on its
 * own buttons. setUp stores an account and builds the screen, and the returned uuid names the
 * device node under thumper/devices. predict writes a prediction to that node and idles the main
 * looper so the screen's listener runs. The tests then read the vibrator shadow's pattern, the
 * notifications and the screen's views, and read the echo nodes back through Support.read.
 */
package com.velranex.presto.thumper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The live link and predictions, locking and unlocking, and copying the device link on MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Device id returned by storeAccount; every database path in this class is built from it.
     */
    private String uuid;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        uuid = Support.storeAccount();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /** Plays the web console: writes a prediction to the device's vibrate node. */
    private void predict(String secuence) {
        // The prediction's vibrate field and the node's secuence field carry the same pattern
        // string.
        Map<String, Object> prediction = new HashMap<>();
        prediction.put("color", "rgb(200,30,40)");
        prediction.put("label", "Seven");
        prediction.put("subtitle", "Hearts");
        prediction.put("vibrate", secuence);
        Map<String, Object> vibrate = new HashMap<>();
        vibrate.put("secuence", secuence);
        vibrate.put("prediction", prediction);
        FirebaseDatabase.getInstance().getReference("thumper/devices/" + uuid + "/vibrate").setValue(vibrate);
        // Database callbacks are delivered on the main looper, so idling it runs the screen's
        // listener before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private long[] played() {
        // Pattern of the last vibrate call on the application's Vibrator.
        return shadowOf((Vibrator) main.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
    }

    private String prediction() {
        return ((TextView) main.findViewById(R.id.lbl_prediction)).getText().toString();
    }

    @Test
    public void aPredictionVibratesEchoesRecoloursAndNotifies() {
        // Before any prediction arrives, the screen has already set secuence to empty.
        assertEquals("", Support.read("thumper/devices/" + uuid + "/vibrate/secuence"));
        assertTrue(Support.shown(main, R.id.lbl_status));
        predict("0,200,100,300");
        // The four values 0,200,100,300 are played at the start of a 20-entry pattern whose
        // remaining entries are zero.
        assertArrayEquals(new long[] {0, 200, 100, 300, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, played());
        // The screen echoes the played pattern into vibrateOk and sets secuence back to empty.
        assertEquals("0,200,100,300", Support.read("thumper/devices/" + uuid + "/vibrate/vibrateOk"));
        assertEquals("", Support.read("thumper/devices/" + uuid + "/vibrate/secuence"));
        // Label and subtitle are joined with " - ", and the background takes the rgb colour from
        // the prediction.
        assertEquals("Seven - Hearts", prediction());
        assertEquals(Color.rgb(200, 30, 40), ((ColorDrawable) main.findViewById(R.id.cLyt_MainActivity).getBackground()).getColor());
        assertEquals(1, notifications().size());
        assertEquals("Seven - Hearts", Support.notified(main));
    }

    @Test
    public void withNotificationsOffOnlyTheScreenChangesAndBadItemsPlayAsZero() {
        new PreferencesManager(main).setNotiAvailable(false);
        // Items that are not numbers or are negative play as zero, so x,300,-5,40 becomes
        // 0,300,0,40; with notifications off the label still changes but nothing is posted.
        predict("x,300,-5,40");
        assertArrayEquals(new long[] {0, 300, 0, 40}, java.util.Arrays.copyOf(played(), 4));
        assertEquals("Seven - Hearts", prediction());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aDestroyedScreenNeitherPlaysPredictionsNorKeepsRunning() {
        controller.pause().stop().destroy();
        predict("0,200");
        // After destroy, a prediction written to the node is never echoed to vibrateOk.
        assertNull(Support.read("thumper/devices/" + uuid + "/vibrate/vibrateOk"));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // After one second of idling, the main looper has nothing scheduled, so no repeating task
        // of the screen is left running.
        looper.idleFor(Duration.ofSeconds(1));
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
    }

    @Test
    public void aDisconnectedStatusHidesTheLinkAndWhitensTheKey() {
        // Setting the status node to disconected hides the link label and turns the key label
        // white.
        FirebaseDatabase.getInstance().getReference("thumper/devices/" + uuid + "/status").setValue("disconected");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.lbl_status).getVisibility());
        assertEquals(Color.WHITE, ((TextView) main.findViewById(R.id.lbl_key)).getCurrentTextColor());
    }

    @Test
    public void lockHidesTheButtonsAndTheFifthTapUnlocks() {
        // Lock hides the menu and lock buttons, shows unlock and sets the fullscreen flag on the
        // decor view.
        Support.click(main, R.id.btn_lock);
        assertFalse(Support.shown(main, R.id.btn_menu) || Support.shown(main, R.id.btn_lock));
        assertTrue(Support.shown(main, R.id.btn_unlock));
        assertTrue((main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        // Taps one to four leave the screen locked; the fifth restores the buttons and clears
        // fullscreen.
        for (int tap = 1; tap <= 4; tap++) {
            Support.click(main, R.id.btn_unlock);
            assertTrue(Support.shown(main, R.id.btn_unlock));
        }
        Support.click(main, R.id.btn_unlock);
        assertFalse(Support.shown(main, R.id.btn_unlock));
        assertTrue(Support.shown(main, R.id.btn_menu) && Support.shown(main, R.id.btn_lock));
        assertEquals(0, main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void tappingTheStatusCopiesTheDeviceLink() {
        // Tapping the status label puts the device link, ending in this uuid, on the clipboard and
        // confirms with a toast.
        Support.click(main, R.id.lbl_status);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://web.example/thump/#/login?uuid_prestoinit=" + uuid,
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.cliped), ShadowToast.getTextOfLatestToast());
    }
}
