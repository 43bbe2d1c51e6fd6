/*
 * Presents a menu screen whose rows open other activities: a web page carrying the stored uuid,
 * two send screens, the account screen and the info screen. One PreferencesManager, built in
 * onCreate, is the shared state. It seeds the notification switch, records each change to it,
 * supplies the uuid and performs logout. Logging out goes through a confirmation dialog, then
 * finishes this screen and starts the login screen.
 */
package com.velranex.presto.thumper

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class MenuActivity : AppCompatActivity() {
    lateinit var preferencesManager: PreferencesManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)
        // Built on the application context, so the manager's lifetime is not tied to this
        // activity.
        preferencesManager = PreferencesManager(this@MenuActivity.applicationContext)
        val sw = findViewById<Switch>(R.id.swt_not)
        // The switch is seeded before its change listener is attached below, so restoring the
        // saved value neither writes it back nor shows a toast.
        sw.isChecked = preferencesManager.notiAvailable

        findViewById<ImageView>(R.id.imgbackB).setOnClickListener {
            this.finish()
        }
        findViewById<Button>(R.id.btn_back).setOnClickListener {
            this.finish()
        }
        findViewById<LinearLayout>(R.id.lly_predictions).setOnClickListener {
            val intent = Intent(this@MenuActivity, WebActivity::class.java)
            // The stored uuid travels as a query parameter, and WebActivity receives the full
            // address under the "url" extra.
            val url: String =
                "https://app.example/thump/#/login?uuid_prestoinit=" + preferencesManager.getMagoUuid()
            intent.putExtra("url", url)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.lly_send_offline).setOnClickListener {
            val intent = Intent(this@MenuActivity, SendPredictionActivity::class.java)
            // Both send screens are started with edit set to false; this menu never opens them
            // with true.
            intent.putExtra("edit", false)
            startActivity(intent)

        }
        findViewById<LinearLayout>(R.id.lly_send_card_offline).setOnClickListener {
            val intent = Intent(this@MenuActivity, SendCardPredictionActivity::class.java)
            intent.putExtra("edit", false)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.lly_myaccount).setOnClickListener {
            val intent = Intent(this@MenuActivity, MyAccountActivity::class.java)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.lly_info).setOnClickListener {
            val intent = Intent(this@MenuActivity, InfoActivity::class.java)
            startActivity(intent)
        }

        // Each toggle is written to preferences at once, before the short confirmation toast.
        findViewById<Switch>(R.id.swt_not).setOnCheckedChangeListener { _, isChecked ->
            preferencesManager.notiAvailable = isChecked;

            if (isChecked) {
                Toast.makeText(this@MenuActivity, "On", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this@MenuActivity, "Off", Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<LinearLayout>(R.id.lly_logout).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    val builder = AlertDialog.Builder(this@MenuActivity)
                    builder.setMessage("Are you sure you want logout?")
                    // Not cancelable, so a back press or an outside tap cannot dismiss it; only
                    // Yes or No closes it.
                    builder.setCancelable(false)
                    builder.setPositiveButton(
                        "Yes",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                // Logout runs before the login screen starts, and finish removes
                                // this menu from the back stack.
                                preferencesManager.logout()
                                finish()
                                val intent =
                                    Intent(
                                        this@MenuActivity,
                                        LoginPrestoActivity::class.java
                                    )
                                // If a LoginPrestoActivity is already in the task, CLEAR_TOP
                                // removes the activities above it, and SINGLE_TOP hands this
                                // intent to that instance instead of creating a second one.
                                intent.flags =
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                startActivity(intent)
                            }
                        })

                    builder.setNegativeButton(
                        "No",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                di.dismiss()
                            }
                        })
                    val alert = builder.create()
                    alert.show()
                }
            }
        )
    }

}
