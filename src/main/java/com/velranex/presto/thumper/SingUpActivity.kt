/*
 * Collects sign-up details, checks them on the device, and posts them along with the code id from
 * the launching intent to a registration endpoint. The sign-up button checks email, username,
 * password and repeated password in that order, so only the first failing field gets an error.
 * singup sends the request; its handler either shows a failure toast or passes the JSON reply to
 * login. login hands the reply to PreferencesManager and then opens MainActivity in a cleared
 * task. The privacy link tries one browser package first and falls back to any app that can view
 * it.
 */
package com.velranex.presto.thumper

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams

import cz.msebera.android.httpclient.Header

import kotlinx.android.synthetic.main.activity_sing_up.*

import org.json.JSONObject

class SingUpActivity : AppCompatActivity() {
    var code = ""
    var codeId = 0
    lateinit var progressDialog: ProgressDialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sing_up)
        // The launching intent must carry idCode as a numeric string. A missing extra throws at
        // !!, and non-numeric text throws NumberFormatException, so onCreate never completes.
        codeId = Integer.parseInt(intent.getStringExtra("idCode")!!)
        // Calling toString on a missing extra gives the text "null" instead of throwing.
        code = intent.getStringExtra("code").toString()
        btn_cancelar.setOnClickListener {
            finish()
        }
        btn_singup.setOnClickListener {
            // Each check trims first, so input made only of spaces counts as empty. For example, "
            // " fails the email check and no request is sent.
            if(!txt_email.text.toString().trim().equals("")) {
                if(!txt_username.text.toString().trim().equals("")) {
                    if (!txt_pwd.text.toString().trim().equals("")) {
                        // Both values are trimmed before they are compared, so "abc " matches
                        // "abc", and the trimmed password is what gets sent.
                        if (txt_pwd.text.toString().trim().equals(txt_repit_pwd.text.toString().trim())) {
                            val params = RequestParams()
                            params.put("email", txt_email.text.toString().trim())
                            params.put("username", txt_username.text.toString().trim())
                            params.put("pass", txt_pwd.text.toString().trim())
                            params.put("code_id", codeId)
                            params.put("userAPP", "apCMP")
                            singup(params)
                        } else {
                            txt_repit_pwd.error = resources.getString(R.string.pass_dont_match)
                        }
                    } else {
                        txt_pwd.error = resources.getString(R.string.enter_password)
                    }
                }else{
                    txt_username.error = resources.getString(R.string.enter_username)
                }
            }else{
                txt_email.error = resources.getString(R.string.enter_email)
            }
        }
        aviso.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://app-host.example/aviso_privacidad_thumper.php"))
            // NEW_TASK is required because the activity is started through applicationContext, not
            // through this activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setPackage("com.android.chrome")
            try {
                applicationContext.startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
                // If the pinned package is not installed, clearing it lets the system choose any
                // app that handles the view intent. If there is no such app, this second call
                // throws.
                intent.setPackage(null)
                applicationContext.startActivity(intent)
            }
        }
    }
    //Crea la cuenta
    fun singup(params: RequestParams){
        val client = AsyncHttpClient()
        // The timeout is in milliseconds, so 20000 means 20 seconds.
        client.setTimeout(20000)
        client.post("https://app-host.example/apps/call_master_init1/api/v1/registroThumper.php", params, object: JsonHttpResponseHandler() {
            // onStart and onFinish bracket the request, so the progress view stays visible for the
            // whole call, whether it succeeds or fails.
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
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                super.onSuccess(statusCode, headers, response)
                // A successful reply parsed as a JSON object arrives here. The response may be
                // null and is passed to login unchanged.
                login(response)
            }
            override fun onFailure(statusCode: Int, headers: Array<out Header>?, throwable: Throwable?, errorResponse: JSONObject?) {
                super.onFailure(statusCode, headers, throwable, errorResponse)
                // An error_code of 2 means the username is taken and 3 means the email is taken.
                // Any other failure shows the server's "msg", or the sorry text without one.
                if(errorResponse != null && errorResponse.optInt("error_code") == 2) {
                    Toast.makeText(applicationContext, resources.getString(R.string.username_used), Toast.LENGTH_LONG).show()
                }else if(errorResponse != null && errorResponse.optInt("error_code") == 3) {
                    Toast.makeText(applicationContext, resources.getString(R.string.email_used), Toast.LENGTH_LONG).show()
                }else{
                    // optString with a null fallback returns null when there is no msg, so the
                    // elvis operator falls back to the sorry text.
                    Toast.makeText(applicationContext, errorResponse?.optString("msg", null) ?: resources.getString(R.string.sorry), Toast.LENGTH_LONG).show()
                }
            }
        })
    }
    //Cargar Datos
    fun login(json: JSONObject?){
        val context = this@SingUpActivity
        // The dialog is built, shown and dismissed inside this one method, around the
        // PreferencesManager call that receives the server reply.
        progressDialog = ProgressDialog(context)
        progressDialog.setTitle("Application is loading, please wait")
        progressDialog.setMessage("Application is loading, please wait")
        progressDialog.setCancelable(false)
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, resources.getString(R.string.cancelar), DialogInterface.OnClickListener {
                dialogInterface: DialogInterface?, i: Int ->
            progressDialog.dismiss()
        })
        val i = Intent(context, MainActivity::class.java)
        // These three flags make MainActivity the root of a new task, so pressing Back there does
        // not return to sign-up or to earlier screens.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        progressDialog.show()
        PreferencesManager(context, json)
        progressDialog.dismiss()
        startActivity(i)
        finish()
    }

}
