/*
 * Walks the menu and the screens it opens, along with the web, stored-prediction, card,
 * delete-notice and info screens. Robolectric does not launch started intents, so each test checks
 * the intent with Support.nextStarted and builds the target screen itself when it needs to go
 * further. Stored predictions come from a JSON array kept in preferences and from a config node in
 * the Firebase database. Sent predictions are checked through the notification text that
 * Support.notified returns.
 */
package com.velranex.presto.thumper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The menu and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Clicks the view and returns the class name of the screen that the click started.
     */
    private static String started(Activity activity, int id) {
        Support.click(activity, id);
        return Support.nextStarted().getComponent().getClassName();
    }

    @Test
    public void theMenuOpensEachScreenAndStoresTheSwitchAtOnce() throws Exception {
        String uuid = Support.storeAccount();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu button only starts MenuActivity, so the menu is built separately to go on.
        assertEquals(MenuActivity.class.getName(), started(main, R.id.btn_menu));
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        Support.click(menu, R.id.lly_predictions);
        Intent web = Support.nextStarted();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The predictions item opens the web screen on the device link, which ends in the stored
        // account's uuid.
        assertEquals("https://app.example/thump/#/login?uuid_prestoinit=" + uuid, web.getStringExtra("url"));
        int[] sends = {R.id.lly_send_offline, R.id.lly_send_card_offline};
        Class<?>[] screens = {SendPredictionActivity.class, SendCardPredictionActivity.class};
        for (int i = 0; i < sends.length; i++) {
            Support.click(menu, sends[i]);
            Intent send = Support.nextStarted();
            assertEquals(screens[i].getName(), send.getComponent().getClassName());
            // getBooleanExtra defaults to true here, so false proves each send screen is opened
            // with edit explicitly set to false.
            assertFalse(send.getBooleanExtra("edit", true));
        }
        assertEquals(MyAccountActivity.class.getName(), started(menu, R.id.lly_myaccount));
        assertEquals(InfoActivity.class.getName(), started(menu, R.id.lly_info));
        Switch notifications = menu.findViewById(R.id.swt_not);
        // Notifications start enabled; one click stores false straight away, before the menu is
        // left, and toasts Off.
        assertTrue(notifications.isChecked());
        notifications.performClick();
        assertFalse(new PreferencesManager(menu).getNotiAvailable());
        assertEquals("Off", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Answers the logout question with the given button, then idles the main looper so that
     * anything the click posted runs before the caller checks the result.
     */
    private MenuActivity logOut(int answer) throws Exception {
        Support.storeAccount();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        Support.click(menu, R.id.lly_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    @Test
    public void loggingOutClearsTheAccountAndOpensLogin() throws Exception {
        // Yes clears the stored account, leaving an empty id, and starts the login screen.
        MenuActivity menu = logOut(DialogInterface.BUTTON_POSITIVE);
        PreferencesManager preferences = new PreferencesManager(menu);
        assertFalse(preferences.isUserLoggedIn());
        assertEquals("", preferences.getMagoId());
        assertEquals(LoginPrestoActivity.class.getName(), Support.nextStarted().getComponent().getClassName());
    }

    @Test
    public void answeringNoKeepsTheAccount() throws Exception {
        // No leaves the account stored and the menu open.
        MenuActivity menu = logOut(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new PreferencesManager(menu).isUserLoggedIn());
        assertFalse(menu.isFinishing());
    }

    @Test
    public void theWebPageLoadsTheLinkAndBackWalksItsHistory() {
        String url = "https://app.example/thump/#/login?uuid_prestoinit=abc";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", url);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.mywebview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // With history available, back steps the WebView back once instead of closing; the back
        // image closes the screen regardless.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        Support.click(activity, R.id.imgbackB);
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds six prediction entries: entry i has label prefix+i, subtitle sub+i, colour
     * rgb(10,i,20) and vibrate 0,100, so entry 3 of config("cloud") reads cloud3 and sub3.
     */
    private static JSONArray config(String prefix) throws Exception {
        JSONArray secs = new JSONArray();
        for (int i = 1; i <= 6; i++) {
            secs.put(new JSONObject().put("label", prefix + i).put("subtitle", "sub" + i)
                    .put("color", "rgb(10," + i + ",20)").put("vibrate", "0,100"));
        }
        return secs;
    }

    @Test
    public void storedPredictionsComeFromTheCacheAndTheCloud() throws Exception {
        String uuid = Support.storeAccount();
        // The cache and the cloud hold different configs so the test can tell where a label came
        // from; the cloud stores the array as the secs field of a JSON string.
        new PreferencesManager(RuntimeEnvironment.getApplication()).setSecs(config("cached").toString());
        FirebaseDatabase.getInstance().getReference("thumper/devices/" + uuid + "/config")
                .setValue(new JSONObject().put("secs", config("cloud")).toString());
        // Only create runs, and the looper has not been idled yet, so the labels read now come
        // from the cache.
        SendPredictionActivity send = Robolectric.buildActivity(SendPredictionActivity.class).create().get();
        assertEquals("cached1", ((TextView) send.findViewById(R.id.lbl_1)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper runs, the cloud config replaces the labels and is written to the cache.
        assertEquals("cloud6", ((TextView) send.findViewById(R.id.lbl_6)).getText().toString());
        assertEquals("sub6", ((TextView) send.findViewById(R.id.sublbl_6)).getText().toString());
        assertEquals(config("cloud").toString(), new PreferencesManager(send).getSecs());
        // Tapping tile 3 sends its entry, which is notified as label - subtitle.
        Support.click(send, R.id.ctly_3);
        assertEquals("cloud3 - sub3", Support.notified(send));
    }

    @Test
    public void tilesBeyondAShortConfigSendNothing() throws Exception {
        Support.storeAccount();
        // A two-entry config, so tiles 3 to 6 have no entry.
        JSONArray two = new JSONArray().put(config("short").get(0)).put(config("short").get(1));
        new PreferencesManager(RuntimeEnvironment.getApplication()).setSecs(two.toString());
        SendPredictionActivity send = Robolectric.buildActivity(SendPredictionActivity.class).setup().get();
        // Tapping tile 6 must not fail; tile 2 then sends its entry as usual.
        Support.click(send, R.id.ctly_6);
        Support.click(send, R.id.ctly_2);
        assertEquals("short2 - sub2", Support.notified(send));
    }

    @Test
    public void withoutACloudConfigTheCacheStays() throws Exception {
        Support.storeAccount();
        new PreferencesManager(RuntimeEnvironment.getApplication()).setSecs(config("cached").toString());
        SendPredictionActivity send = Robolectric.buildActivity(SendPredictionActivity.class).setup().get();
        // With no config in the database the screen toasts, keeps showing the cached entries and
        // leaves the cache as it was.
        assertEquals("Can't get config from cloud", ShadowToast.getTextOfLatestToast());
        assertEquals("cached2", ((TextView) send.findViewById(R.id.lbl_2)).getText().toString());
        assertEquals(config("cached").toString(), new PreferencesManager(send).getSecs());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCardIsSentAsValueAndSuitOrJoker() {
        SendCardPredictionActivity card = Robolectric.buildActivity(SendCardPredictionActivity.class).setup().get();
        // Native graphics gives the layout real sizes, so each button's left and right edges can
        // be checked against the window width.
        int width = card.getWindow().getDecorView().getWidth();
        int[] buttons = {R.id.btnone, R.id.btntwo, R.id.btnthree, R.id.btnfour, R.id.btnfive, R.id.btnsix, R.id.btnseven,
                R.id.btneigth, R.id.btnnine, R.id.btnten, R.id.btnj, R.id.btnq, R.id.btnk,
                R.id.btnpica, R.id.btntrebol, R.id.btndiamante, R.id.btncorazon, R.id.btnjoker};
        for (int id : buttons) {
            View button = card.findViewById(id);
            int[] at = new int[2];
            button.getLocationInWindow(at);
            // The failure message names the resource of the button that sticks out.
            assertTrue(card.getResources().getResourceEntryName(id) + " off the screen", at[0] >= 0 && at[0] + button.getWidth() <= width);
        }
        Support.click(card, R.id.btnseven);
        Support.click(card, R.id.btncorazon);
        Support.click(card, R.id.btn_send);
        String hearts = card.getString(R.string.card_heart);
        // Label and subtitle are both the value, a space and the suit, so 7 with hearts gives 7, a
        // space and the card_heart string on each side of the dash.
        assertEquals("7 " + hearts + " - 7 " + hearts, Support.notified(card));
        Support.click(card, R.id.btnjoker);
        Support.click(card, R.id.btn_send);
        // The joker sends an empty value, so both halves read " JOKER" with a leading space.
        assertEquals(" JOKER -  JOKER", Support.notified(card));
        Support.click(card, R.id.btnq);
        Support.click(card, R.id.btn_send);
        // Q picked after the joker carries no suit, so both halves are "Q " with a trailing space.
        assertEquals("Q  - Q ", Support.notified(card));
    }

    @Test
    public void theDeleteAccountNoticeCloses() {
        InfoDeleteAccountActivity notice = Robolectric.buildActivity(InfoDeleteAccountActivity.class).setup().get();
        Support.click(notice, R.id.btn_ok);
        assertTrue(notice.isFinishing());
    }

    @Test
    public void eachInfoLinkOpensItsPage() {
        LoginPrestoActivity login = Robolectric.buildActivity(LoginPrestoActivity.class).setup().get();
        // The support link on the login screen opens InfoActivity.
        assertEquals(InfoActivity.class.getName(), started(login, R.id.support));
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        // Each link id maps to the page at the same index; face and tvFace share one page, as do
        // youtu and youtube.
        int[] links = {R.id.face, R.id.tvFace, R.id.insta, R.id.youtu, R.id.youtube, R.id.textView10, R.id.aviso};
        String[] pages = {"https://www.facebook.com/examplepage", "https://www.facebook.com/examplepage",
                "https://www.instagram.com/examplepage", "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID",
                "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID", "https://vendor.example",
                "http://vendor.example/aviso_privacidad_thumper.php"};
        for (int i = 0; i < links.length; i++) {
            Support.click(info, links[i]);
            Intent page = Support.nextStarted();
            // Every link is opened as an ACTION_VIEW intent on its page.
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(pages[i], page.getDataString());
        }
    }
}
