/*
 * Lets a signed-in user change their password. The submit handler checks the trimmed current and
 * new password fields and that the new one matches its repeat, then posts the user id and both
 * passwords to the backend. fetchChangePassword shows the progress indicator while the request
 * runs and turns the outcome into a dialog from showDialogInfo. Only the success dialog also
 * closes the screen when its button is pressed. Validation failures are reported with a Toast, and
 * a mismatch also sets an error on the repeat field.
 */
package com.velranex.presto.thumper

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.loopj.android.http.ResponseHandlerInterface
import cz.msebera.android.httpclient.Header
import kotlinx.android.synthetic.main.activity_change_pasword.*
import org.json.JSONObject

class ChangePaswordActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any click listener can fire, and supplies the user id sent with the
     * request.
     */
    lateinit var preferencesManager: PreferencesManager
    var URL_CHANGE_PASSWORD = "https://app-backend.example/apps/call_master_init1/api/v1/changePassword.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_pasword)

        preferencesManager = PreferencesManager(applicationContext)

        imgBtn_back.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })

        btn_submit.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // The checks run in order (current password non-empty, new password non-empty, new
                // equals repeat), and the first one that fails picks the message. All compare
                // trimmed text, so "abc " and "abc" count as matching.
                if(!txt_pwd.text.toString().trim().equals("")){
                    if(!txt_new_pwd.text.toString().trim().equals("")) {
                        if(txt_new_pwd.text.toString().trim().equals(txt_repit_new_pwd.text.toString().trim())) {
                            val params: RequestParams = RequestParams()
                            params.put("user_id", preferencesManager.getUserId())
                            params.put("pass", txt_pwd.text.toString().trim())
                            params.put("new_pass", txt_new_pwd.text.toString().trim())

                            fetchChangePassword(params)
                        } else {
                            txt_repit_new_pwd.setError(resources.getString(R.string.pass_dont_match))
                            Toast.makeText(applicationContext, resources.getString(R.string.pass_dont_match), Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Toast.makeText(applicationContext, resources.getString(R.string.enter_new_password), Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(applicationContext, resources.getString(R.string.enter_password), Toast.LENGTH_LONG).show()
                }
            }
        })
    }
    fun fetchChangePassword(params: RequestParams) {
        var client: AsyncHttpClient = AsyncHttpClient()
        // 20000 ms gives the request 20 seconds.
        client.setTimeout(20000)
        // onStart and onFinish bracket the request to show and hide the progress indicator. The
        // JSON handler hands the parsed body to the JSONObject overloads of onSuccess and
        // onFailure below.
        client.post(URL_CHANGE_PASSWORD, params, object : JsonHttpResponseHandler(), ResponseHandlerInterface {
            override fun onStart() {
                super.onStart()
                progress.visibility = View.VISIBLE
            }

            override fun onFinish() {
                super.onFinish()
                // INVISIBLE hides the indicator but keeps its layout space.
                progress.visibility = View.INVISIBLE
            }

            override fun onProgress(bytesWritten: Long, totalSize: Long) {
                super.onProgress(bytesWritten, totalSize)
            }

            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                super.onSuccess(statusCode, headers, response)
                // The success text is a literal rather than a string resource, and true selects
                // the success icon and closes the screen on dismiss.
                showDialogInfo("","Password has been changed", true)
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable?, errorResponse: JSONObject?) {
                super.onFailure(statusCode, headers, throwable, errorResponse)

                // optInt gives 0 when error_code is absent or not a number, so such bodies fall to
                // the last branch. Code 2 shows the incorrect-password message, and code 3 or any
                // other value shows the generic sorry message.
                if(errorResponse != null && errorResponse.optInt("error_code") == 2) {
                    showDialogInfo("",resources.getString(R.string.pass_inccorect), false)
                } else if(errorResponse != null && errorResponse.optInt("error_code") == 3) {
                    showDialogInfo("",resources.getString(R.string.sorry), false)
                } else {
                    showDialogInfo("",resources.getString(R.string.sorry), false)

                }
            }
        })
    }

    /**
     * Builds a title-less dialog from custom_dialog_info. ok selects the success or warning icon
     * and decides whether pressing the button also finishes the activity.
     */
    fun showDialogInfo(title:String, body: String, ok: Boolean){
        var dialog: Dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back and outside taps cannot close the dialog, so its button is the only way out.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.custom_dialog_info)

        var tvTitle: TextView = dialog.findViewById(R.id.tvTitle)
        var tvBody: TextView = dialog.findViewById(R.id.tvBody)
        var icon: ImageView = dialog.findViewById(R.id.icon)

        if(ok) {
            icon.setBackgroundResource(R.drawable.sucess)
        } else {
            icon.setBackgroundResource(R.drawable.warning)
        }
        tvTitle.setText(title)
        tvBody.setText(body)

        var btn_yes: Button = dialog.findViewById(R.id.btn_yes)

        btn_yes.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: android.view.View?) {
                // Leave the screen only after a successful change
                if(ok) {
                    finish()
                }
                dialog.dismiss()
            }
        })

        dialog.show()
    }
}
