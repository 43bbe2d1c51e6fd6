/*
 * Shows an information screen whose icons and text labels open fixed web pages. Each listener
 * builds an ACTION_VIEW intent for one URL and starts it from the activity. The Facebook and
 * YouTube pages each have an icon and a label, Instagram only an icon, and textView10 opens the
 * site. The privacy notice link (aviso) first asks for Chrome and falls back to any browser.
 */
package com.velranex.presto.thumper

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class InfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        val face = findViewById<ImageView>(R.id.face)
        val tvFace = findViewById<TextView>(R.id.tvFace)
        val youtube = findViewById<TextView>(R.id.youtube)
        // This generic id is the site link label.
        val tvSite = findViewById<TextView>(R.id.textView10)

        val insta = findViewById<ImageView>(R.id.insta)
        val youtu = findViewById<ImageView>(R.id.youtu)

        face.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The face icon and the tvFace label below open the same page through separate
                // identical listeners.
                val uri = Uri.parse("https://www.facebook.com/examplepage")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        })

        tvFace.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val uri = Uri.parse("https://www.facebook.com/examplepage")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        })

        // Instagram is reachable only through this icon.
        insta.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val uri = Uri.parse("https://www.instagram.com/examplepage")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        })

        youtu.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val uri = Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        })

        youtube.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val uri = Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        })

        tvSite.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val uri = Uri.parse("https://vendor.example")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        })

        findViewById<TextView>(R.id.aviso).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // This is the only link here that is started from applicationContext and that pins
                // a browser package.
                val url = "http://vendor.example/aviso_privacidad_thumper.php"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // NEW_TASK is needed because the activity is started from applicationContext
                // rather than an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // This limits resolution to Chrome; if it is not installed, startActivity throws
                // ActivityNotFoundException, which the catch below handles.
                intent.setPackage("com.android.chrome")
                try {
                    applicationContext.startActivity(intent)
                } catch (ex: ActivityNotFoundException) {
                    // Chrome browser presumably not installed so allow user to choose instead

                    intent.setPackage(null)
                    // With the package cleared, the system resolves any app that can view the URL.
                    applicationContext.startActivity(intent)
                }
            }
        })
    }
}
