/*
 * Shows a static account-deletion information layout; its only wired control, btn_ok, finishes the
 * activity.
 */
package com.velranex.presto.thumper

import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

class InfoDeleteAccountActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info_delete_account)

        findViewById<Button>(R.id.btn_ok).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    finish()
                }
            }
        )
    }
}
