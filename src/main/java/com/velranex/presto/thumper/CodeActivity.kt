/*
 * Validates a purchase code against the backend in one of two modes, chosen by the "login" intent
 * extra. The sign-up button posts the trimmed code and the app id, plus the stored user id in
 * login mode, through fetchCode. On success, success() either marks the user logged in, stores the
 * returned code and opens MainActivity, or passes the returned code and id on to SingUpActivity;
 * in both cases this screen finishes. Failures show a Toast chosen by error_code, and a used code
 * also opens a dialog with the email the server returns.
 */
package com.velranex.presto.thumper

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.loopj.android.http.ResponseHandlerInterface
import cz.msebera.android.httpclient.Header
import kotlinx.android.synthetic.main.activity_code.*
import org.json.JSONObject

class CodeActivity : AppCompatActivity() {

    lateinit var preferencesManager: PreferencesManager
    var URL_VALIDATE_CODE = "https://app-backend.example/apps/call_master_init1/api/v1/validateCode.php"

    /**
     * Read once in onCreate from the intent. The cancel, submit and success handlers all branch on
     * it.
     */
    var isLogin: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_code)


        preferencesManager = PreferencesManager(applicationContext)

        isLogin = intent.getBooleanExtra("login", false)

        if(isLogin) {
            lbl_user.visibility = View.VISIBLE
            // The username extra is shown only in login mode, and the label is hidden otherwise.
            lbl_user.text = intent.getStringExtra("username")
        } else {
            lbl_user.visibility = View.GONE
        }

        btn_cancelar.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                if(isLogin) {
                    // In login mode, cancel reopens the login screen before finishing, so the user
                    // goes back to login rather than to whatever was below. Otherwise it only
                    // finishes.
                    var intent: Intent = Intent(this@CodeActivity, LoginPrestoActivity::class.java)
                    startActivity(intent)
                    finish()

                } else {
                    finish()
                }

            }
        })

        btn_singup.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // The untouched mask means no code was entered
                if (!txt_code.text.toString().trim().equals("XXXX-XXXX-XXXX-XXXX")) {
                    val params: RequestParams = RequestParams()
                    params.put("code", txt_code.text.toString().trim())
                    // The app id sent is this package's name, as a fixed string.
                    params.put("app_id", "com.velranex.presto.thumper")

                    if (isLogin) {
                        // Only login mode ties the code to the stored user.
                        params.put("user_id", preferencesManager.getUserId())
                    }

                    fetchCode(params)
                } else {
                    Toast.makeText(
                        applicationContext,
                        resources.getString(R.string.enter_purchase_code),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })

    }

    fun fetchCode(params: RequestParams) {
        var client: AsyncHttpClient = AsyncHttpClient()
        // 20000 ms gives the request 20 seconds.
        client.setTimeout(20000)
        client.post(
            URL_VALIDATE_CODE,
            params,
            object : JsonHttpResponseHandler(), ResponseHandlerInterface {
                override fun onStart() {
                    super.onStart()
                    progress.visibility = View.VISIBLE
                }

                override fun onFinish() {
                    super.onFinish()
                    progress.visibility = View.INVISIBLE
                }

                override fun onProgress(bytesWritten: Long, totalSize: Long) {
                    super.onProgress(bytesWritten, totalSize)
                }

                override fun onSuccess(
                    statusCode: Int,
                    headers: Array<Header>?,
                    response: JSONObject?
                ) {
                    super.onSuccess(statusCode, headers, response)
                    success(response)
                }

                override fun onFailure(
                    statusCode: Int,
                    headers: Array<Header>?,
                    throwable: Throwable?,
                    errorResponse: JSONObject?
                ) {
                    super.onFailure(statusCode, headers, throwable, errorResponse)

                    // Error code 2 shows the invalid-code message. Code 3 shows the used-code
                    // message plus a dialog with the body's email field. Any other case shows the
                    // body's msg text.
                    if (errorResponse != null && errorResponse.getInt("error_code") == 2) {

                        Toast.makeText(
                            applicationContext,
                            resources.getString(R.string.invalid_code),
                            Toast.LENGTH_LONG
                        ).show()

                    } else if (errorResponse != null && errorResponse.getInt("error_code") == 3) {
                        // Used Code
                        Toast.makeText(
                            applicationContext,
                            resources.getString(R.string.used_code),
                            Toast.LENGTH_LONG
                        ).show()

                        // The dialog shows the email the server reports for the code that was
                        // already used.
                        showDialogCode(errorResponse.getString("email"))
                    } else {
                        Toast.makeText(
                            applicationContext,
                            errorResponse?.getString("msg"),
                            Toast.LENGTH_LONG
                        ).show()

                    }
                }
            })
    }

    /**
     * Receives the success body and reads its "code" field in both modes, and its "id" field in
     * sign-up mode. In login mode it sets the logged-in flag and stores the code before opening
     * the main screen.
     */
    fun success(json: JSONObject?) {
        if(isLogin) {
            preferencesManager.setIsUserLogin(true)
            preferencesManager.setMagoCode(json?.getString("code"))
            var intent: Intent = Intent(this@CodeActivity, MainActivity::class.java)
            startActivity(intent)
            finish()

        } else {
            var intent: Intent = Intent(this@CodeActivity, SingUpActivity::class.java)
            // The extras "code" and "idCode" carry the server's code and its id into the sign-up
            // screen.
            intent.putExtra("code", json?.getString("code"))
            intent.putExtra("idCode", json?.getString("id"))
            startActivity(intent)
            finish()
        }
    }

    /**
     * Shows a non-cancelable dialog from custom_cade_used with the email in its body. Its button
     * only dismisses it, so the user stays here and can enter another code.
     */
    fun showDialogCode(email: String){
        var dialog: Dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.custom_cade_used)

        var tvTitle: TextView = dialog.findViewById(R.id.tvTitle)
        var tvBody: TextView = dialog.findViewById(R.id.tvBody)
        tvBody.setText(email)

        var btn_agree: Button = dialog.findViewById(R.id.btn_yes)

        btn_agree.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: android.view.View?) {

                dialog.dismiss()
            }
        })

        dialog.show()
    }
}
