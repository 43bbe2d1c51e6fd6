package com.velranex.presto.thumper;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher activity opens the login screen, or shows the key and links to the database. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    private Intent launcher() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void loggedOutOpensTheLoginScreen() {
        Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        assertEquals(LoginPrestoActivity.class.getName(), Support.nextStarted().getComponent().getClassName());
    }

    @Test
    public void loggedInShowsTheKeyAndConnects() throws Exception {
        String uuid = Support.storeAccount();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        assertEquals(uuid, ((TextView) main.findViewById(R.id.lbl_key)).getText().toString());
        assertEquals("connected", Support.read("thumper/devices/" + uuid + "/status"));
        assertEquals(main.getColor(R.color.connected), ((TextView) main.findViewById(R.id.lbl_key)).getCurrentTextColor());
    }
}
