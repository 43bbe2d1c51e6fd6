/*
 * Lets the user change the account's email and password. onCreate fills the name and email fields
 * from PreferencesManager and checks on submit that the password and email are not blank. It then
 * hands user_id, the trimmed email and the trimmed password to fetchMyAccount, which POSTs them to
 * URL_PUT_USER. On success the JSON reply goes to preferencesManager.setInfoUser and a success
 * dialog closes the screen; on failure the reply's error_code picks a toast or a warning dialog.
 * preferencesManager is set in onCreate before any listener or callback reads it.
 */
package com.velranex.presto.thumper

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams

import cz.msebera.android.httpclient.Header

import kotlinx.android.synthetic.main.activity_edit_my_account.*

import org.json.JSONObject

class EditMyAccountActivity : AppCompatActivity() {

    /**
     * Target of the update POST; being a var, it can be reassigned before fetchMyAccount runs.
     */
    var URL_PUT_USER = "https://vendor.example/apps/call_master_init1/api/v1/putUser.php"
    /**
     * lateinit: assigned in onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var preferencesManager: PreferencesManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_my_account)

        preferencesManager =PreferencesManager(applicationContext)

        val txt_name = findViewById<EditText>(R.id.txt_name)
        // The name is only displayed; the request built below carries just user_id, email and
        // pass.
        txt_name.setText(preferencesManager.magoNombre)

        val txt_email = findViewById<EditText>(R.id.txt_email)
        txt_email.setText(preferencesManager.magoEmail)


        val imgBtn_back = findViewById<ImageView>(R.id.imgBtn_back)
        imgBtn_back.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    finish()
                }
            }
        )

        val btn_submit = findViewById<AppCompatButton>(R.id.btn_submit)
        btn_submit.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Password is checked before email, so with both blank only the enter_password
                    // toast appears; trim() makes whitespace-only input count as blank.
                    val pass = txt_pass.text.toString()
                    if (pass.trim() != "") {
                        val email = txt_email.text.toString()
                        if (email.trim() != "") {
                            var params = RequestParams()
                            params.put("user_id",preferencesManager.userId)
                            val email = txt_email.text.toString()
                            params.put("email",email.trim())
                            val pass = txt_pass.text.toString()
                            params.put("pass",pass.trim())
                            fetchMyAccount(params)
                        } else {
                            Toast.makeText(applicationContext, resources.getString(R.string.enter_email), Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Toast.makeText(applicationContext, resources.getString(R.string.enter_password), Toast.LENGTH_LONG).show()
                    }
                }
            }
        )
    }

    fun fetchMyAccount(params: RequestParams){

        var client = AsyncHttpClient()
        // Timeout in milliseconds, so 20 seconds.
        client.setTimeout(20000)
        client.post(URL_PUT_USER, params,
            object : JsonHttpResponseHandler() {

                override fun onStart() {
                    super.onStart()
                    // progress comes from the synthetic layout import; onFinish hides it again
                    // after either onSuccess or onFailure.
                    progress.setVisibility(View.VISIBLE)
                }

                override fun onFinish() {
                    super.onFinish()
                    progress.setVisibility(View.INVISIBLE)
                }

                override fun onProgress(bytesWritten: Long, totalSize: Long) {
                    super.onProgress(bytesWritten, totalSize)
                }

                override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                    super.onSuccess(statusCode, headers, response)

                    // The reply is nullable by signature and is passed to setInfoUser as received.
                    preferencesManager.setInfoUser(response)
                    // true selects the success icon and makes the dialog's button also finish this
                    // activity.
                    showDialogInfo("",resources.getString(R.string.saved), true)

                }

                override fun onFailure(statusCode: Int, headers: Array<out Header>?, throwable: Throwable?, errorResponse: JSONObject?) {
                    super.onFailure(statusCode, headers, throwable, errorResponse)

                    // optInt yields 0 when error_code is absent or not a number, so such a body
                    // falls to the generic sorry dialog; {"error_code":3} gives the email_used
                    // dialog, and a null errorResponse also ends at sorry.
                    if(errorResponse!=null && errorResponse.optInt("error_code") == 2){
                        // A wrong password is a toast rather than a dialog, so the form stays
                        // usable for another try.
                        Toast.makeText(applicationContext, resources.getString(R.string.pass_inccorect), Toast.LENGTH_LONG).show()

                    } else if(errorResponse!=null && errorResponse.optInt("error_code") == 3){
                        showDialogInfo("",resources.getString(R.string.email_used), false)
                    } else{
                        showDialogInfo("",resources.getString(R.string.sorry), false)
                    }
                }

            })
    }

    /**
     * Builds a one-button info dialog; accion picks the sucess or warning icon and decides whether
     * confirming also closes the activity. Callers here always pass an empty title.
     */
    public fun showDialogInfo(title: String, body: String, accion: Boolean){
        val dialog = Dialog(this)
        // requestWindowFeature must come before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back and outside taps are ignored, so btn_yes is the only way to close it.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.custom_dialog_info)

        val tvTitle = dialog.findViewById<TextView>(R.id.tvTitle)
        val tvBody = dialog.findViewById<TextView>(R.id.tvBody)
        val icon = dialog.findViewById<ImageView>(R.id.icon)
        if(accion){
            icon.setBackgroundResource(R.drawable.sucess)
        }else {
            icon.setBackgroundResource(R.drawable.warning)
        }
        tvTitle.setText(title)
        tvBody.setText(body)

        val btn_yes = dialog.findViewById<Button>(R.id.btn_yes)
        btn_yes.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // finish() is called before dismiss(), so on success the dialog and the
                    // activity close together.
                    if(accion) {
                        finish()
                    }
                    dialog.dismiss()
                }
            }
        )

        dialog.show()
    }
}
