/*
 * Shows the stored account details (username, name, email and code) read from PreferencesManager.
 * It also offers buttons that open the change-password, edit-account and delete-account info
 * screens. The fields are filled in onCreate and filled again in onRestart. As a result, values
 * written to preferences while another screen was in front appear when the user returns.
 */
package com.velranex.presto.thumper

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

class MyAccountActivity : AppCompatActivity() {
    lateinit var preferencesManager: PreferencesManager
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_account)
        preferencesManager = PreferencesManager(this@MyAccountActivity.applicationContext)
        loadInfo()
        findViewById<ImageView>(R.id.imgBtn_back).setOnClickListener {
            finish()
        }
        findViewById<AppCompatButton>(R.id.btn_change_pasword).setOnClickListener {
            val intent =
                Intent(this@MyAccountActivity, ChangePaswordActivity::class.java)
            startActivity(intent)

        }
        findViewById<AppCompatButton>(R.id.btn_edit).setOnClickListener {
            val intent =
                Intent(this@MyAccountActivity, EditMyAccountActivity::class.java)
            startActivity(intent)

        }

        findViewById<AppCompatButton>(R.id.btn_delete_count).setOnClickListener {
            val intent =
                Intent(this@MyAccountActivity, InfoDeleteAccountActivity::class.java)
            startActivity(intent)
        }

    }

    /**
     * Reads every value from preferences on each call and keeps none in fields, so repeated calls
     * always show the current stored values.
     */
    fun loadInfo() {
        findViewById<TextView>(R.id.tv_username).text =
            preferencesManager.getUserName()
        findViewById<TextView>(R.id.tv_name).text =
            preferencesManager.getMagoNombre()
        findViewById<TextView>(R.id.tv_email).text =
            preferencesManager.getMagoEmail()
        findViewById<TextView>(R.id.tv_code).text =
            preferencesManager.getMagoCode()
    }

    /**
     * onRestart runs only when the activity returns from the stopped state, not on first creation,
     * so loadInfo does not run twice at startup.
     */
    override fun onRestart() {
        super.onRestart()
        loadInfo()
    }
}
