/*
 * Login screen that checks the typed user and password, posts them to the login endpoint and, on
 * success, routes to MainActivity or CodeActivity depending on the returned JSON. A second path
 * runs through showDialogRecoverPass, recoverPass and showDialogInfo: it collects an email, posts
 * it to the recovery endpoint and shows the outcome in an info dialog. Both requests share the
 * R.id.progress bar, showing it in onStart and hiding it in onFinish. Each request is sent only
 * after conn.testConnetion() returns true, so conn must be set in onCreate before any click can
 * happen.
 */
package com.velranex.presto.thumper

import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams

import cz.msebera.android.httpclient.Header

import org.json.JSONObject

class LoginPrestoActivity : AppCompatActivity() {

    /**
     * Both endpoints receive form parameters through AsyncHttpClient.post; the login one gets
     * "login" and "pass", the recovery one gets "email".
     */
    var URL_LOGIN: String = "https://service-host.example/apps/call_master_init1/api/v1/loginThumper.php"
    var URL_RECOVER_PASSWORD: String = "https://service-host.example/apps/call_master_init1/api/v1/recuperaContrasenia.php"

    /**
     * Assigned in onCreate and only read inside click listeners, so it is always set before use.
     */
    lateinit var conn: Connection
    /**
     * Assigned only inside login, which runs after a successful login response.
     */
    lateinit var progressDialog: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_presto)


        conn = Connection(this)


        // Opens CodeActivity with no extras, unlike the post-login path, which passes login=true
        // and the username.
        findViewById<AppCompatButton>(R.id.btn_registrer).setOnClickListener {
            val intent = Intent(this, CodeActivity::class.java)
            startActivity(intent)
        }

        findViewById<AppCompatButton>(R.id.btn_login).setOnClickListener {

            // Whitespace-only input counts as empty, so "   " shows the prompt and stops before
            // any request is built.
            val username = findViewById<EditText>(R.id.txt_usuario).text.toString()
            if (username.trim() == "") {
                Toast.makeText(
                    this@LoginPrestoActivity,
                    resources.getText(R.string.enter_user_or_email),
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }

            val pass = findViewById<EditText>(R.id.txt_pass).text.toString()
            if (pass.trim() == "") {
                Toast.makeText(
                    this@LoginPrestoActivity,
                    resources.getText(R.string.enter_password),
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }


            val params = RequestParams()
            // The fields are read again and trimmed, so the server gets the trimmed text that
            // passed the checks above.
            params.put("login", findViewById<EditText>(R.id.txt_usuario).text.toString().trim())
            params.put("pass", findViewById<EditText>(R.id.txt_pass).text.toString().trim())

            // When testConnetion() returns false, nothing is sent from this listener.
            if (conn.testConnetion()) {
                fetchLogin(params)
            }


        }

        findViewById<TextView>(R.id.forget_password).setOnClickListener {
            if (conn.testConnetion()) {
                showDialogRecoverPass()
            }
        }
        findViewById<TextView>(R.id.support).setOnClickListener {
            val intent = Intent(this, InfoActivity::class.java)
            startActivity(intent)
        }


        // Opens the service site in whatever app handles ACTION_VIEW for that URI.
        findViewById<TextView>(R.id.lbl_version).setOnClickListener {
            val openURL = Intent(Intent.ACTION_VIEW)
            openURL.data = Uri.parse("https://service-host.example")
            startActivity(openURL)
        }
    }


    fun fetchLogin(params: RequestParams) {

        val client = AsyncHttpClient()
        // The AsyncHttpClient timeout is in milliseconds, so requests give up after 20 seconds.
        client.setTimeout(20000)

        client.post(URL_LOGIN, params, object : JsonHttpResponseHandler() {

            override fun onStart() {
                super.onStart()
                // INVISIBLE in onFinish keeps the bar's layout space, so the screen does not shift
                // when the bar toggles.
                val progress: ProgressBar = findViewById(R.id.progress)
                progress.visibility = View.VISIBLE
            }

            override fun onFinish() {
                super.onFinish()
                val progress: ProgressBar = findViewById(R.id.progress)
                progress.visibility = View.INVISIBLE
            }

            override fun onProgress(bytesWritten: Long, totalSize: Long) {
                super.onProgress(bytesWritten, totalSize)
            }

            override fun onSuccess(
                statusCode: Int,
                headers: Array<out Header>?,
                response: JSONObject?
            ) {
                super.onSuccess(statusCode, headers, response)
                // Any 2xx JSON object response goes to login; the body's fields decide where the
                // user goes next.
                login(response)


            }

            override fun onFailure(
                statusCode: Int,
                headers: Array<out Header>?,
                throwable: Throwable?,
                errorResponse: JSONObject?
            ) {
                super.onFailure(statusCode, headers, throwable, errorResponse)
                // error_code 2 is reported as a wrong user or password. Any other failure shows
                // the server's "msg", or the sorry text when there is none.
                if (errorResponse != null && errorResponse.optInt("error_code") == 2){
                    Toast.makeText(
                        applicationContext,
                        resources.getText(R.string.user_incorrect),
                        Toast.LENGTH_LONG
                    ).show()
                }else{
                    Toast.makeText(
                        applicationContext,
                        errorResponse?.optString("msg", null) ?: resources.getString(R.string.sorry),
                        Toast.LENGTH_LONG
                    ).show()
                }


            }
        })

    }


    fun login(json: JSONObject?) {

        //progress bar
        progressDialog = ProgressDialog(this)
        progressDialog.setTitle("Application is loading, please wait")
        progressDialog.setMessage("Application is loading, please wait")
        progressDialog.setCancelable(false)
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
            "Cancel",
            DialogInterface.OnClickListener { dialog, which -> progressDialog.dismiss() })
        progressDialog.show()

        // The instance is not kept, so it is built only for what its constructor does with the
        // response, before the routing below reads the same JSON.
        PreferencesManager(this, json)
        //progress bar
        progressDialog.dismiss()
        // An empty "username" skips both branches, so the user stays on this screen with no
        // message. Otherwise an "id_play_store" equal to this app's package name opens
        // MainActivity, and any other value opens CodeActivity with login=true and the username as
        // extras.
        if (json!!.getString("username") != "")
            if (json.getString("id_play_store")=="com.velranex.presto.thumper") {
                startActivity(Intent(this, MainActivity::class.java))
                // finish() removes the login screen from the back stack, so Back does not return
                // to it.
                finish()
            } else {
                val intent = Intent(this, CodeActivity::class.java)
                intent.putExtra("login", true)
                intent.putExtra("username",json.getString("username"))
                startActivity(intent)
                finish()
            }


    }

    fun recoverPass(params: RequestParams) {

        val client = AsyncHttpClient()
        client.setTimeout(20000)

        client.post(URL_RECOVER_PASSWORD, params, object : JsonHttpResponseHandler() {
            override fun onStart() {
                super.onStart()
                val progress: ProgressBar = findViewById(R.id.progress)
                progress.visibility = View.VISIBLE
            }

            override fun onFinish() {
                super.onFinish()
                val progress: ProgressBar = findViewById(R.id.progress)
                progress.visibility = View.INVISIBLE
            }

            override fun onProgress(bytesWritten: Long, totalSize: Long) {
                super.onProgress(bytesWritten, totalSize)
            }

            override fun onSuccess(
                statusCode: Int,
                headers: Array<out Header>?,
                response: JSONObject?
            ) {
                super.onSuccess(statusCode, headers, response)
                // A successful recovery shows the returned "email" as the title with the
                // sent-instructions text and the success icon.
                showDialogInfo(response?.getString("email").toString(),resources.getText(R.string.instru_sended).toString(), true)

            }

            override fun onFailure(
                statusCode: Int,
                headers: Array<out Header>?,
                throwable: Throwable?,
                errorResponse: JSONObject?
            ) {
                super.onFailure(statusCode, headers, throwable, errorResponse)
                // error_code 2 shows the server-returned email with the invalid-email text, and 3
                // shows the try-later text. Any other code, or a missing body, falls through to
                // the "msg" toast, or the sorry text when there is no "msg".
                if (errorResponse != null && errorResponse.optInt("error_code") == 2){
                    // getString reads the "email" that the server returned for code 2, not the
                    // text typed in the dialog.
                    val email= errorResponse.getString("email")
                    showDialogInfo(email, resources.getText(R.string.email_not_valid).toString(), false)
                }else if(errorResponse != null && errorResponse.optInt("error_code") == 3){
                    // An empty title leaves only the try-later message in the dialog body.
                    showDialogInfo("", resources.getText(R.string.password_later).toString(), false)
                }
                else{
                    Toast.makeText(
                        applicationContext,
                        errorResponse?.optString("msg", null) ?: resources.getString(R.string.sorry),
                        Toast.LENGTH_LONG
                    ).show()
                }

            }
        })

    }


    /**
     * Builds a fresh dialog on each call; no references to it outlive the call.
     */
    fun showDialogRecoverPass() {

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A non-cancelable dialog ignores Back and outside taps, so only the two buttons close it.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.custom_dialog_forget_pasword)


        val txtEmail = dialog.findViewById<EditText>(R.id.txt_email)
        val btn_recover_password = dialog.findViewById<Button>(R.id.btn_recover_password)
        val btn_cancel = dialog.findViewById<Button>(R.id.btn_cancel)

        btn_recover_password.setOnClickListener {

            // A non-blank email starts the request and closes the dialog at once, without waiting
            // for the response; showDialogInfo or a toast reports the result later. A blank email
            // shows a toast and leaves the dialog open.
            if (txtEmail.text.toString().trim() != "") {
                val params = RequestParams()
                params.put("email", txtEmail.text.toString().trim())
                recoverPass(params)

                dialog.dismiss()
            } else {
                Toast.makeText(
                    applicationContext,
                    resources.getText(R.string.enter_email),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        btn_cancel.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Shows a one-button, non-cancelable dialog; only btn_yes closes it. The flag picks the icon,
     * for example true shows R.drawable.sucess and false shows R.drawable.warning.
     */
    fun showDialogInfo(title: String, body:String, sucess: Boolean) {

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.custom_dialog_info)


        val tvTitle = dialog.findViewById<TextView>(R.id.tvTitle)
        val tvBody = dialog.findViewById<TextView>(R.id.tvBody)
        val icon = dialog.findViewById<ImageView>(R.id.icon)
        val btn_yes = dialog.findViewById<Button>(R.id.btn_yes)

        if(sucess) {
            icon.setBackgroundResource(R.drawable.sucess)
        } else{
            icon.setBackgroundResource(R.drawable.warning)

        }

        tvTitle.text = title
        tvBody.text = body

        btn_yes.setOnClickListener {
            dialog.dismiss()

        }


        dialog.show()
    }

    /**
     * Runs each time the screen returns to the foreground, including after onCreate, and calls
     * logout whenever isUserLoggedIn() returns false.
     */
    override fun onResume() {
        super.onResume()
        val preferencesManager = PreferencesManager(applicationContext)
        if (!(preferencesManager.isUserLoggedIn())) {
            preferencesManager.logout()
        }
    }
}
