/*
 * Keeps the signed-in user's profile and a few flags in one private SharedPreferences file, so
 * they survive restarts. Every constructor opens the same file and an editor, and two of them also
 * write a profile, one from a JSON reply and one from a uid and email. Setters commit at once
 * through the shared editor. Getters read back with an empty string or false as defaults, so a key
 * never written reads as empty rather than null.
 */
package com.velranex.presto.thumper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesManager {
    /**
     * One editor serves every method, so a commit also saves puts still pending from an earlier
     * call.
     */
    SharedPreferences.Editor editor;
    SharedPreferences pref;
    Context _context;
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    //Sharet vales
    private static final String PREFER_NAME = "PREFER_NAME";
    private static final String IS_USER_LOGIN = "IS_USER_LOGIN";
    /**
     * Key names in the file; renaming one leaves values saved under the old name unread.
     */
    public static final String MAGO_ID = "MAGO_ID";
    public static final String USER_ID = "USER_ID";
    public static final String USER_NAME = "USER_NAME";
    public static final String MAGO_NOMBRE = "MAGO_NOMBRE";
    public static final String MAGO_UUID = "MAGO_UUID";
    public static final String MAGO_CODE = "MAGO_CODE";
    public static final String MAGO_EMAIL = "MAGO_EMAIL";
    public static final String NOTI_AVAILABLE = "NOTI_AVAILABLE";
    public static final String SECS = "SECS";
    private static FirebaseAuth auth;

    public PreferencesManager(Context c){
        this._context= c;
        pref = _context.getSharedPreferences(PREFER_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * Writes nothing when "username" is empty. A missing key throws JSONException, and puts made
     * before it and not yet committed are dropped with a fresh editor.
     */
    public PreferencesManager(Context c, JSONObject jsonObject){
        this._context= c;
        pref = _context.getSharedPreferences(PREFER_NAME, PRIVATE_MODE);
        editor = pref.edit();
        try {
            if (!jsonObject.getString("username").equals("")) {
                editor.putBoolean(IS_USER_LOGIN, false);
                // uuid is stored twice, under MAGO_ID and MAGO_UUID.
                editor.putString(MAGO_ID, jsonObject.getString("uuid"));
                editor.putString(MAGO_NOMBRE, jsonObject.getString("name"));
                editor.putString(USER_ID, jsonObject.getString("id"));
                editor.putString(USER_NAME, jsonObject.getString("username"));
                editor.putString(MAGO_EMAIL, jsonObject.getString("email"));
                editor.putString(MAGO_UUID, jsonObject.getString("uuid"));
                editor.putString(SECS, "");
                editor.putBoolean(NOTI_AVAILABLE, true);
                editor.commit();
                // The login flag and code are set only when id_play_store equals this app's id.
                // IS_USER_LOGIN was just committed as false, so the check below always passes.
                if (BuildConfig.APPLICATION_ID.equals(jsonObject.getString("id_play_store")))
                {
                    if (!pref.getBoolean(IS_USER_LOGIN, false)){
                        editor.putBoolean(IS_USER_LOGIN, true);
                        editor.putString(MAGO_CODE, jsonObject.getString("code"));
                        editor.commit();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            editor = pref.edit();
        }
    }

    /**
     * Writes only when uid is non-empty and no login is recorded yet, so an existing session keeps
     * its fields. A null uid throws NullPointerException.
     */
    public PreferencesManager(Context c, String uid, String email){
        this._context= c;
        pref = _context.getSharedPreferences(PREFER_NAME, PRIVATE_MODE);
        editor = pref.edit();
        if (!uid.equals("") && !pref.getBoolean(IS_USER_LOGIN, false)){
            editor.putBoolean(IS_USER_LOGIN, true);
            editor.putString(MAGO_EMAIL, email);
            editor.putString(USER_ID, uid);
            editor.putString(MAGO_ID, uid);
            editor.putString(SECS, "");
            editor.putBoolean(NOTI_AVAILABLE, true);
            editor.commit();
        }
    }

    /**
     * Marks the user logged in while blanking every profile field; exceptions are caught and
     * ignored.
     */
    public void createPrefernce(){
        try{
            editor.putBoolean(IS_USER_LOGIN, true);
            editor.putString(MAGO_ID, "");
            editor.putString(MAGO_UUID, "");
            editor.putString(MAGO_NOMBRE, "");
            editor.putString(USER_NAME, "");
            editor.putString(MAGO_EMAIL, "");
            editor.putString(USER_ID, "");
            editor.putString(MAGO_CODE, "");
            editor.putString(SECS, "");
            editor.putBoolean(NOTI_AVAILABLE, true);
            editor.commit();
        }catch (Exception e){}
    }

    /**
     * Unlike createPrefernce it sets the login flag to false; both leave NOTI_AVAILABLE true.
     */
    public void logout(){
        editor.putBoolean(IS_USER_LOGIN, false);
        editor.putString(MAGO_ID, "");
        editor.putString(USER_ID, "");
        editor.putString(MAGO_UUID, "");
        editor.putString(MAGO_NOMBRE, "");
        editor.putString(MAGO_EMAIL, "");
        editor.putString(MAGO_CODE, "");
        editor.putString(USER_NAME, "");
        editor.putString(SECS, "");
        editor.putBoolean(NOTI_AVAILABLE, true);
        editor.commit();
    }

    /**
     * Here username goes into MAGO_ID, while the JSON constructor puts uuid there. USER_NAME and
     * MAGO_UUID are left as they were.
     */
    public void setInfoUser(JSONObject jsonObject)
    {
        // Put before the try. On JSONException this flag and any earlier fields are dropped with a
        // fresh editor.
        editor.putBoolean(IS_USER_LOGIN, true);
        try {
            editor.putString(MAGO_ID, jsonObject.getString("username"));
            editor.putString(MAGO_NOMBRE, jsonObject.getString("name"));
            editor.putString(USER_ID, jsonObject.getString("id"));
            editor.putString(MAGO_EMAIL, jsonObject.getString("email"));
            editor.putString(MAGO_CODE, jsonObject.getString("code"));
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
            editor = pref.edit();
        }
    }

    /**
     * False when the file has never been written.
     */
    public boolean isUserLoggedIn() {
        return pref.getBoolean(IS_USER_LOGIN, false);
    }

    public String getMagoId(){
        return pref.getString(MAGO_ID, "");
    }
    /**
     * The commit also saves any other puts pending on the shared editor.
     */
    public void setIsUserLogin(Boolean flag){
        editor.putBoolean(IS_USER_LOGIN, flag);
        editor.commit();
    }
    public void setMagoCode(String code){
        editor.putString(MAGO_CODE, code);
        editor.commit();
    }
    public void setMagoId(String code){
        editor.putString(MAGO_ID, code);
        editor.commit();
    }
    public void setMagoEmail(String email){
        editor.putString(MAGO_EMAIL, email);
        editor.commit();
    }

    public String getSecs(){
        return pref.getString(SECS, "");
    }

    /**
     * Free-form text; the two profile constructors, createPrefernce and logout reset it to empty.
     */
    public void setSecs(String secs){
        editor.putString(SECS, secs);
        editor.commit();
    }

    public String getMagoUuid(){
        return pref.getString(MAGO_UUID, "");
    }
    public String getMagoCode(){
        return pref.getString(MAGO_CODE,"");
    }
    public String getUserName(){
        return pref.getString(USER_NAME, "");
    }
    public String getMagoNombre(){
        return pref.getString(MAGO_NOMBRE, "");
    }
    public String getUserId(){
        return pref.getString(USER_ID, "");
    }
    public String getMagoEmail(){
        return pref.getString(MAGO_EMAIL, "");
    }
    /**
     * Defaults to false when unset, though each method here that builds or clears a profile stores
     * true.
     */
    public Boolean getNotiAvailable(){
        return pref.getBoolean(NOTI_AVAILABLE, false);
    }

    public void setNotiAvailable(Boolean flag){
        editor.putBoolean(NOTI_AVAILABLE, flag);
        editor.commit();
    }

}
