/*
 * Drives the purchase-code, sign-up, my-account, change-password and edit-account screens under
 * Robolectric against the backend that Support.backend starts before each test. Each test builds a
 * screen, fills its fields with Support.type and presses a button with Support.click. It then
 * reads the result from a field error, a toast, a dialog body, the next started intent or the
 * stored preferences. Tests that need a signed-in user first call loggedIn or
 * Support.storeAccount, because the password and account screens work on whatever account is
 * stored. Dialog replies arrive asynchronously, so dialogBody waits for one, and
 * ShadowDialog.reset must run between two requests in one test.
 */
package com.velranex.presto.thumper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The purchase code, sign up, my account, changing the password and editing the account. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Opened on the application context, so it reads back what the screens under test stored; the
     * only write through it is the email change in the my-account test.
     */
    private PreferencesManager preferences;

    @Before
    public void setUp() throws Exception {
        // Runs before every test so that each request the screens send has a backend to answer it.
        Support.backend();
        preferences = new PreferencesManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns the error text set on the EditText with the given id, or null when none is set,
     * which lets a test assert that a later field was never flagged.
     */
    private static String error(Activity activity, int field) {
        CharSequence error = ((EditText) activity.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }

    /** Waits for the result dialog and returns its body. */
    private static String dialogBody() throws InterruptedException {
        // The reply comes back off the main thread, so this blocks until some dialog exists; if an
        // earlier dialog is still the latest one it returns at once with that old body, hence the
        // reset before a second request.
        Support.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvBody)).getText().toString();
    }

    /** Stores a backend account as the login reply does. */
    private Map<String, String> loggedIn() throws Exception {
        // Of the two flags, true is the kind of account that LoginTest shows going straight to the
        // main screen; the returned map carries its username, email, name, uuid and code for later
        // comparisons.
        Map<String, String> account = Support.account("eva", true);
        // The constructor call alone stores the account, so the instance itself is not kept.
        new PreferencesManager(RuntimeEnvironment.getApplication(), new JSONObject(account));
        return account;
    }

    @Test
    public void aPurchaseCodeIsCheckedAndRefused() throws Exception {
        CodeActivity code = Robolectric.buildActivity(CodeActivity.class).setup().get();
        // Without the login extra the user label stays hidden.
        assertFalse(Support.shown(code, R.id.lbl_user));
        // An empty code is refused locally with a toast before anything is sent.
        Support.click(code, R.id.btn_singup);
        assertEquals(code.getString(R.string.enter_purchase_code), ShadowToast.getTextOfLatestToast());
        Support.type(code, R.id.txt_code, "ABCD-EFGH-IJKL-MNOP");
        Support.click(code, R.id.btn_singup);
        // A well-formed code that the backend does not accept shows invalid_code and starts no
        // screen.
        Support.waitForToast(code, R.string.invalid_code);
        assertNull(Support.nextStarted());
        // Outside login mode, cancel only closes the screen; in the next test it starts the login
        // screen instead.
        Support.click(code, R.id.btn_cancelar);
        assertTrue(code.isFinishing());
        assertNull(Support.nextStarted());
    }

    @Test
    public void cancellingTheCodeCheckInLoginModeReturnsToLogin() {
        // In login mode the screen shows the passed username, and cancelling starts
        // LoginPrestoActivity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CodeActivity.class)
                .putExtra("login", true).putExtra("username", "bea");
        CodeActivity code = Robolectric.buildActivity(CodeActivity.class, intent).setup().get();
        assertEquals("bea", ((TextView) code.findViewById(R.id.lbl_user)).getText().toString());
        Support.click(code, R.id.btn_cancelar);
        assertEquals(LoginPrestoActivity.class.getName(), Support.nextStarted().getComponent().getClassName());
    }

    /**
     * Every call builds a fresh screen with the same code extras, so the typed input is the only
     * thing that differs between calls.
     */
    private SingUpActivity signUp(String email, String username, String pass, String repeat) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingUpActivity.class)
                .putExtra("idCode", "12").putExtra("code", "ABCD-EFGH-IJKL-MNOP");
        SingUpActivity activity = Robolectric.buildActivity(SingUpActivity.class, intent).setup().get();
        Support.type(activity, R.id.txt_email, email);
        Support.type(activity, R.id.txt_username, username);
        Support.type(activity, R.id.txt_pwd, pass);
        Support.type(activity, R.id.txt_repit_pwd, repeat);
        Support.click(activity, R.id.btn_singup);
        return activity;
    }

    @Test
    public void signingUpStoresTheAccountAndOpensTheMainScreen() throws Exception {
        // The nanoTime suffix gives a username and email that no earlier test or run has taken,
        // because sign-up refuses taken ones, as the next test shows.
        String username = "fay" + System.nanoTime();
        SingUpActivity activity = signUp(username + "@example.com", username, "secret", "secret");
        // Sign-up finishes only after the backend replies, so the test waits for that before
        // checking the started screen and the stored name and email.
        Support.waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), Support.nextStarted().getComponent().getClassName());
        assertEquals(username, preferences.getUserName());
        assertEquals(username + "@example.com", preferences.getMagoEmail());
    }

    @Test
    public void signUpChecksItsFieldsInOrderAndRefusesTakenNames() throws Exception {
        // With every field blank, only the email gets an error, so fields are checked from email
        // down and checking stops at the first failure; a single space counts as empty.
        SingUpActivity activity = signUp(" ", "", "", "");
        assertEquals(activity.getString(R.string.enter_email), error(activity, R.id.txt_email));
        assertNull(error(activity, R.id.txt_username));
        activity = signUp("gil@example.com", " ", "", "");
        assertEquals(activity.getString(R.string.enter_username), error(activity, R.id.txt_username));
        activity = signUp("gil@example.com", "gil", " ", "");
        assertEquals(activity.getString(R.string.enter_password), error(activity, R.id.txt_pwd));
        // Matching is checked last and is reported on the repeat field.
        activity = signUp("gil@example.com", "gil", "secret", "other");
        assertEquals(activity.getString(R.string.pass_dont_match), error(activity, R.id.txt_repit_pwd));
        // This account already exists on the backend, so each attempt below reuses one of its
        // username or email and changes the other by prefixing new.
        Map<String, String> taken = Support.account("hal", false);
        activity = signUp("new" + taken.get("email"), taken.get("username"), "secret", "secret");
        Support.waitForToast(activity, R.string.username_used);
        activity = signUp(taken.get("email"), "new" + taken.get("username"), "secret", "secret");
        Support.waitForToast(activity, R.string.email_used);
        // A refused sign-up leaves the screen open for another try.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void myAccountShowsTheAccountOpensItsScreensAndRefreshes() throws Exception {
        // Stores the fixed account whose username, name, email and code the loop below expects.
        Support.storeAccount();
        ActivityController<MyAccountActivity> controller = Robolectric.buildActivity(MyAccountActivity.class).setup();
        MyAccountActivity account = controller.get();
        int[] fields = {R.id.tv_username, R.id.tv_name, R.id.tv_email, R.id.tv_code};
        String[] shown = {"ana", "Ana Mago", "ana@example.com", "CODE-7"};
        // fields[i] must show shown[i], so the two arrays are kept in the same order.
        for (int i = 0; i < fields.length; i++) {
            assertEquals(shown[i], ((TextView) account.findViewById(fields[i])).getText().toString());
        }
        int[] buttons = {R.id.btn_change_pasword, R.id.btn_edit, R.id.btn_delete_count};
        Class<?>[] opened = {ChangePaswordActivity.class, EditMyAccountActivity.class, InfoDeleteAccountActivity.class};
        // Each button in turn must start the screen at the same index of opened.
        for (int i = 0; i < buttons.length; i++) {
            Support.click(account, buttons[i]);
            assertEquals(opened[i].getName(), Support.nextStarted().getComponent().getClassName());
        }
        // Changing the stored email and then cycling the lifecycle shows that the screen rereads
        // the stored account when it returns to the foreground, not only when it is created.
        preferences.setMagoEmail("ana@new.example.com");
        controller.pause().stop().restart().start().resume();
        assertEquals("ana@new.example.com", ((TextView) account.findViewById(R.id.tv_email)).getText().toString());
    }

    /**
     * Builds a fresh change-password screen on each call, types the current, new and repeated
     * password, and submits.
     */
    private ChangePaswordActivity changePassword(String pass, String newPass, String repeat) {
        ChangePaswordActivity activity = Robolectric.buildActivity(ChangePaswordActivity.class).setup().get();
        Support.type(activity, R.id.txt_pwd, pass);
        Support.type(activity, R.id.txt_new_pwd, newPass);
        Support.type(activity, R.id.txt_repit_new_pwd, repeat);
        Support.click(activity, R.id.btn_submit);
        return activity;
    }

    @Test
    public void changingThePasswordTakesTheCurrentOne() throws Exception {
        loggedIn();
        // The stored account's password is secret, so this change succeeds and sets it to fresh.
        ChangePaswordActivity activity = changePassword("secret", "fresh", "fresh");
        assertEquals("Password has been changed", dialogBody());
        // Confirming the success dialog closes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(activity.isFinishing());
        // Clears the finished dialog so that dialogBody below waits for the new reply instead of
        // returning the old body.
        ShadowDialog.reset();
        // The password is now fresh, so giving secret as the current one is refused, and
        // confirming that dialog leaves the screen open.
        activity = changePassword("secret", "again", "again");
        assertEquals(activity.getString(R.string.pass_inccorect), dialogBody());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void changingThePasswordChecksItsFieldsFirst() {
        // A blank current password, and then an empty new one, are caught by toasts before any
        // request is made.
        ChangePaswordActivity activity = changePassword(" ", "fresh", "fresh");
        assertEquals(activity.getString(R.string.enter_password), ShadowToast.getTextOfLatestToast());
        activity = changePassword("secret", "", "");
        assertEquals(activity.getString(R.string.enter_new_password), ShadowToast.getTextOfLatestToast());
        activity = changePassword("secret", "fresh", "other");
        // A mismatch shows as an error on the repeat field, and the absence of any dialog shows
        // that none of the three attempts reached the backend.
        assertEquals(activity.getString(R.string.pass_dont_match), error(activity, R.id.txt_repit_new_pwd));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Types only the email and password; the name field keeps the value the screen filled in from
     * the stored account.
     */
    private EditMyAccountActivity edit(String email, String pass) {
        EditMyAccountActivity activity = Robolectric.buildActivity(EditMyAccountActivity.class).setup().get();
        Support.type(activity, R.id.txt_email, email);
        Support.type(activity, R.id.txt_pass, pass);
        Support.click(activity, R.id.btn_submit);
        return activity;
    }

    @Test
    public void editingTheAccountStoresTheReply() throws Exception {
        Map<String, String> account = loggedIn();
        EditMyAccountActivity activity = Robolectric.buildActivity(EditMyAccountActivity.class).setup().get();
        // On opening, the name and email fields are filled from the stored account.
        assertEquals(account.get("name"), ((EditText) activity.findViewById(R.id.txt_name)).getText().toString());
        assertEquals(account.get("email"), ((EditText) activity.findViewById(R.id.txt_email)).getText().toString());
        // With the correct password the backend's reply is stored, so the preferences now hold the
        // new email.
        activity = edit("new" + account.get("email"), "secret");
        assertEquals(activity.getString(R.string.saved), dialogBody());
        assertEquals("new" + account.get("email"), preferences.getMagoEmail());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editingTheAccountRefusesAWrongPasswordAndAnotherAccountsEmail() throws Exception {
        Map<String, String> account = loggedIn();
        // The password is checked before the email: a blank password is refused even with a valid
        // email, and a blank email is refused only once the password is filled.
        EditMyAccountActivity activity = edit(account.get("email"), " ");
        assertEquals(activity.getString(R.string.enter_password), ShadowToast.getTextOfLatestToast());
        activity = edit(" ", "secret");
        assertEquals(activity.getString(R.string.enter_email), ShadowToast.getTextOfLatestToast());
        // A wrong password is refused by the backend and shown as a toast.
        activity = edit(account.get("email"), "wrong");
        Support.waitForToast(activity, R.string.pass_inccorect);
        // Another existing account's email is refused in a dialog, and the stored email stays
        // unchanged.
        activity = edit(Support.account("ian", false).get("email"), "secret");
        assertEquals(activity.getString(R.string.email_used), dialogBody());
        assertEquals(account.get("email"), preferences.getMagoEmail());
    }

    @Test
    public void editingTheAccountShowsTheSorryDialogForAnErrorWithoutACode() throws Exception {
        loggedIn();
        EditMyAccountActivity activity = Robolectric.buildActivity(EditMyAccountActivity.class).setup().get();
        // Points the update request at a failing server, which makes the screen fall back to its
        // sorry message.
        activity.setURL_PUT_USER(Support.failingServer());
        Support.type(activity, R.id.txt_pass, "secret");
        Support.click(activity, R.id.btn_submit);
        assertEquals(activity.getString(R.string.sorry), dialogBody());
    }
}
