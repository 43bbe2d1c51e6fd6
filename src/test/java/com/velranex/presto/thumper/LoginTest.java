/*
 * Runs the login screen against the backend, each test starting from a fresh LoginPrestoActivity
 * built in setUp. The tests type into its user and password fields or open its recovery form.
 * Results are read from the next started intent, the stored preferences, toasts and the recovery
 * dialogs, with Support.waitFor used wherever the answer arrives asynchronously. Two tests cut the
 * network or the internet permission through Robolectric shadows to see the screen refuse before
 * anything is sent.
 */
package com.velranex.presto.thumper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Logging in, recovering a password and the connection check, the backend stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private LoginPrestoActivity login;

    @Before
    public void setUp() throws Exception {
        Support.backend();
        login = Robolectric.buildActivity(LoginPrestoActivity.class).setup().get();
    }

    /**
     * Both fields are overwritten on each call, so one screen serves several attempts in a row.
     */
    private void logIn(String user, String pass) {
        Support.type(login, R.id.txt_usuario, user);
        Support.type(login, R.id.txt_pass, pass);
        Support.click(login, R.id.btn_login);
    }

    @Test
    public void anAccountForThisAppOpensTheMainScreen() throws Exception {
        Map<String, String> account = Support.account("ana", true);
        // Logs in by username with the password secret; an account made with the true flag goes
        // straight to MainActivity and stores its uuid and code.
        logIn(account.get("username"), "secret");
        Support.waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), Support.nextStarted().getComponent().getClassName());
        PreferencesManager preferences = new PreferencesManager(login);
        assertTrue(preferences.isUserLoggedIn());
        assertEquals(account.get("uuid"), preferences.getMagoId());
        assertEquals(account.get("code"), preferences.getMagoCode());
    }

    @Test
    public void anotherAppsAccountOpensTheCodeCheckInLoginMode() throws Exception {
        Map<String, String> account = Support.account("bea", false);
        // An account made with the false flag, logged in by email, is sent to CodeActivity in
        // login mode with its username, and nothing is stored as logged in.
        logIn(account.get("email"), "secret");
        Support.waitFor(login::isFinishing);
        Intent next = Support.nextStarted();
        assertEquals(CodeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("login", false));
        assertEquals(account.get("username"), next.getStringExtra("username"));
        assertFalse(new PreferencesManager(login).isUserLoggedIn());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() throws Exception {
        // A blank user and an empty password are refused locally, so each toast is already there
        // without waiting.
        logIn(" ", "secret");
        assertEquals(login.getString(R.string.enter_user_or_email), ShadowToast.getTextOfLatestToast());
        logIn("ana", "");
        assertEquals(login.getString(R.string.enter_password), ShadowToast.getTextOfLatestToast());
        // A wrong password needs the backend's reply, so the test waits for the toast, and the
        // screen stays open.
        logIn(Support.account("carl", true).get("username"), "wrong");
        Support.waitForToast(login, R.string.user_incorrect);
        assertFalse(login.isFinishing());
        // A failing server makes the screen show its generic error toast; waitFor polls because
        // the previous toast stays the latest one until the reply arrives.
        login.setURL_LOGIN(Support.failingServer());
        logIn("ana", "secret");
        Support.waitFor(() -> "Server error".equals(ShadowToast.getTextOfLatestToast()));
    }

    private Dialog recover(String email) {
        // The link opens the recovery form as the latest dialog, and the email is written straight
        // into its field before the button is pressed.
        Support.click(login, R.id.forget_password);
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.txt_email)).setText(email);
        form.findViewById(R.id.btn_recover_password).performClick();
        return form;
    }

    private void waitForInfo(Dialog form, String title, int body) throws InterruptedException {
        // The answer dialog replaces the form as the latest one; its title and body are checked
        // and it is closed with the yes button.
        Support.waitFor(() -> ShadowDialog.getLatestDialog() != form);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) info.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(login.getString(body), ((TextView) info.findViewById(R.id.tvBody)).getText().toString());
        info.findViewById(R.id.btn_yes).performClick();
    }

    @Test
    public void recoveringAPasswordSendsItOnceForAKnownEmail() throws Exception {
        String email = Support.account("dan", false).get("email");
        Dialog form = recover(email);
        // A known email closes the form at once, and the answer uses the email as its title.
        assertFalse(form.isShowing());
        waitForInfo(form, email, R.string.instru_sended);
        // A second request for the same email gets password_later with an empty title, so the
        // instructions are sent only once.
        waitForInfo(recover(email), "", R.string.password_later);
        // An unknown email is answered with email_not_valid.
        waitForInfo(recover("nobody@example.com"), "nobody@example.com", R.string.email_not_valid);
    }

    @Test
    public void recoveringWithoutAnEmailAsksForOne() {
        // A blank email keeps the form open and asks for an email with a toast.
        Dialog form = recover(" ");
        assertTrue(form.isShowing());
        assertEquals(login.getString(R.string.enter_email), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutANetworkADialogOffersToRetry() {
        ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks every network that the shadow manager knows as disconnected, so the screen's
        // connectivity check fails.
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        // Instead of the recovery form, an alert titled sinConexion appears.
        Support.click(login, R.id.forget_password);
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.sinConexion), shadowOf(offline).getTitle().toString());
        offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The retry is posted to the main looper; idling the looper runs it, finds no network
        // again, and shows a second, distinct alert with the lblsinConexion message.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(offline, again);
        assertEquals(login.getString(R.string.lblsinConexion), shadowOf(again).getMessage().toString());
    }

    @Test
    public void withoutTheInternetPermissionNothingIsPosted() {
        // With INTERNET denied, the login is refused with a toast and no dialog is shown.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.INTERNET);
        logIn("ana", "secret");
        assertEquals(login.getString(R.string.dont_internet_permi), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
