/*
 * Shows the page whose address comes in the url intent extra, inside an in-app WebView with
 * JavaScript and DOM storage turned on. Links load in the same view, the progress view hides when
 * a page finishes, and Back steps through the view's history before it closes the activity.
 */
package com.velranex.presto.thumper

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_web.*

class WebActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        mywebview.settings.javaScriptEnabled = true
        mywebview.settings.domStorageEnabled = true
        mywebview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null && view != null) {
                    view.loadUrl(url)
                }
                // Returning true after loading the link keeps navigation inside this view instead
                // of handing it to another app.
                return true
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progress.visibility = View.GONE
            }
        }
        mywebview.loadUrl(intent.getStringExtra("url").toString())
        imgbackB.setOnClickListener {
            finish()
        }
    }
    override fun onBackPressed() {
        if (mywebview.canGoBack()) {
            mywebview.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
