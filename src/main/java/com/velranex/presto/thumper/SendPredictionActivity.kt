/*
 * Shows six tappable tiles built from a JSON array of "secs" entries, each holding a label,
 * subtitle and "rgb(r,g,b)" color. The array is first read from a string cached in
 * PreferencesManager, then replaced by the "config" string fetched from the Firebase Realtime
 * Database node for this device's magoId, which is also written back to the cache. loadView paints
 * the tiles from whichever array is current. Tapping tile n passes entry n to notifyme, which
 * registers a notification channel and posts a messaging-style notification for it. The secs field
 * is shared by the cloud callback and the click handlers, so a tap uses whichever array was loaded
 * last.
 */
package com.velranex.presto.thumper

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.database.FirebaseDatabase

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SendPredictionActivity : AppCompatActivity() {
    /**
     * Set in both branches of the cache check in onCreate, before any click handler exists, and
     * replaced later by the cloud callback.
     */
    lateinit var secs:JSONArray
    lateinit var preferencesManager: PreferencesManager
    var CHANNEL_ID = "thumper_nty_chanel"
    /**
     * Read from the launching intent; loadView uses it to show or hide the edit buttons, so it
     * must be set before the first loadView call.
     */
    var edit:Boolean = false
    /**
     * Assigned only in the cloud success callback, where it holds the parsed "config" object.
     */
    lateinit var objVal:JSONObject


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_prediction)

        preferencesManager = PreferencesManager(applicationContext)

        edit = this.intent.getBooleanExtra("edit",false)


        // An empty cached string means no saved config: secs starts empty, so every tile click
        // does nothing until the cloud load succeeds.
        if (this.preferencesManager.secs != "") {
            this.secs = JSONArray(this.preferencesManager.secs)
            this.loadView(this.secs)
        }else{
            this.secs = JSONArray()
        }
        // Asynchronous: the tiles may first show cached values and then be repainted when this
        // returns.
        FirebaseDatabase.getInstance().getReference("thumper/devices/").child(this.preferencesManager.magoId).get().addOnSuccessListener {
            try{
                // If the node is absent or is not a map, this cast throws and the catch below
                // shows the toast.
                val objVal:HashMap<String, String> = it.value as HashMap<String, String>
                // A missing "config" key also throws here and is handled by the same catch.
                val cfgstr:String = objVal["config"] as String
                if(objVal.size > 0) {
                    // Convert to JSON
                    this.objVal = JSONObject(cfgstr)
                    // Load JSON
                    this.secs = this.objVal["secs"] as JSONArray
                    // Save config to preferences
                    this.preferencesManager.secs = this.secs.toString()
                    // Load view
                    this.loadView(this.secs)
                }
            }catch(ex:Exception){
                // Covers bad data such as a wrong type or invalid JSON; the failure listener below
                // covers a request that did not complete.
                Toast.makeText(this, "Can't get config from cloud", Toast.LENGTH_SHORT).show()
            }
        }.addOnFailureListener{
            Toast.makeText(this, "Cant't get config from cloud", Toast.LENGTH_SHORT).show()
        }


        findViewById<ConstraintLayout>(R.id.ctly_1).setOnClickListener {
            // Each tile only acts if the array has an entry at its index. With 4 entries, tiles 5
            // and 6 do nothing when tapped.
            if (this.secs.length() > 0) {
                this.notifyme(this.secs.getJSONObject(0))
            }
        }

        findViewById<ConstraintLayout>(R.id.ctly_2).setOnClickListener {
            if (this.secs.length() > 1) {
                this.notifyme(this.secs.getJSONObject(1))
            }
        }

        findViewById<ConstraintLayout>(R.id.ctly_3).setOnClickListener {
            if (this.secs.length() > 2) {
                this.notifyme(this.secs.getJSONObject(2))
            }
        }

        findViewById<ConstraintLayout>(R.id.ctly_4).setOnClickListener {
            if (this.secs.length() > 3) {
                this.notifyme(this.secs.getJSONObject(3))
            }
        }

        findViewById<ConstraintLayout>(R.id.ctly_5).setOnClickListener {
            if (this.secs.length() > 4) {
                this.notifyme(this.secs.getJSONObject(4))
            }
        }

        findViewById<ConstraintLayout>(R.id.ctly_6).setOnClickListener {
            if (this.secs.length() > 5) {
                this.notifyme(this.secs.getJSONObject(5))
            }
        }

    }

    /**
     * Every step runs inside one try, in this order: labels, subtitles, colors, edit buttons. The
     * first failure silently skips everything after it. With a 5-entry array, labels 1–5 are set,
     * getJSONObject(5) throws, and no subtitle, color or button is updated.
     */
    fun loadView(secs:JSONArray){
        try {
            this.findViewById<TextView>(R.id.lbl_1).text = secs.getJSONObject(0).get("label").toString()
            this.findViewById<TextView>(R.id.lbl_2).text = secs.getJSONObject(1).get("label").toString()
            this.findViewById<TextView>(R.id.lbl_3).text = secs.getJSONObject(2).get("label").toString()
            this.findViewById<TextView>(R.id.lbl_4).text = secs.getJSONObject(3).get("label").toString()
            this.findViewById<TextView>(R.id.lbl_5).text = secs.getJSONObject(4).get("label").toString()
            this.findViewById<TextView>(R.id.lbl_6).text = secs.getJSONObject(5).get("label").toString()
            this.findViewById<TextView>(R.id.sublbl_1).text =
                secs.getJSONObject(0).get("subtitle").toString()
            this.findViewById<TextView>(R.id.sublbl_2).text =
                secs.getJSONObject(1).get("subtitle").toString()
            this.findViewById<TextView>(R.id.sublbl_3).text =
                secs.getJSONObject(2).get("subtitle").toString()
            this.findViewById<TextView>(R.id.sublbl_4).text =
                secs.getJSONObject(3).get("subtitle").toString()
            this.findViewById<TextView>(R.id.sublbl_5).text =
                secs.getJSONObject(4).get("subtitle").toString()
            this.findViewById<TextView>(R.id.sublbl_6).text =
                secs.getJSONObject(5).get("subtitle").toString()
            this.findViewById<ConstraintLayout>(R.id.ctly_1)
                .setBackgroundColor(getRGB(secs.getJSONObject(0).get("color").toString()))
            this.findViewById<ConstraintLayout>(R.id.ctly_2)
                .setBackgroundColor(getRGB(secs.getJSONObject(1).get("color").toString()))
            this.findViewById<ConstraintLayout>(R.id.ctly_3)
                .setBackgroundColor(getRGB(secs.getJSONObject(2).get("color").toString()))
            this.findViewById<ConstraintLayout>(R.id.ctly_4)
                .setBackgroundColor(getRGB(secs.getJSONObject(3).get("color").toString()))
            this.findViewById<ConstraintLayout>(R.id.ctly_5)
                .setBackgroundColor(getRGB(secs.getJSONObject(4).get("color").toString()))
            this.findViewById<ConstraintLayout>(R.id.ctly_6)
                .setBackgroundColor(getRGB(secs.getJSONObject(5).get("color").toString()))
            // INVISIBLE hides the buttons but keeps their space in the layout.
            if(this.edit) {
                this.findViewById<Button>(R.id.btn_edit_1).visibility = View.VISIBLE
                this.findViewById<Button>(R.id.btn_edit_2).visibility = View.VISIBLE
                this.findViewById<Button>(R.id.btn_edit_3).visibility = View.VISIBLE
                this.findViewById<Button>(R.id.btn_edit_4).visibility = View.VISIBLE
                this.findViewById<Button>(R.id.btn_edit_5).visibility = View.VISIBLE
                this.findViewById<Button>(R.id.btn_edit_6).visibility = View.VISIBLE
            }else{
                this.findViewById<Button>(R.id.btn_edit_1).visibility = View.INVISIBLE
                this.findViewById<Button>(R.id.btn_edit_2).visibility = View.INVISIBLE
                this.findViewById<Button>(R.id.btn_edit_3).visibility = View.INVISIBLE
                this.findViewById<Button>(R.id.btn_edit_4).visibility = View.INVISIBLE
                this.findViewById<Button>(R.id.btn_edit_5).visibility = View.INVISIBLE
                this.findViewById<Button>(R.id.btn_edit_6).visibility = View.INVISIBLE
            }
        }catch(ex:Exception){

        }
    }

    /**
     * Strips "rgb(" and ")" and splits on commas. "rgb(12,34,56)" becomes ["12","34","56"] and
     * then Color.rgb(12,34,56). With spaces, as in "rgb(12, 34, 56)", toInt fails on " 34". With
     * fewer than three parts, the indexing throws.
     */
    fun getRGB(colorStr:String):Int{
        val colorsRGB = colorStr.replace("rgb(","").replace(")","").split(",").toTypedArray()
        // 0 = red
        // 1 = green
        // 2 = blue
        return Color.rgb(colorsRGB[0].toInt(),colorsRGB[1].toInt(),colorsRGB[2].toInt())
    }

    /**
     * Runs only on API 26 and later, where a notification needs a channel. Creating a channel with
     * an existing ID does not change its importance once it is registered.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val descriptionText = getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
                // A null sound makes notifications on this channel silent.
                setSound(null,null)
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
            // Clears this app's shown notifications before notifyme posts the new one.
            notificationManager.cancelAll()
        }
    }

    /**
     * A missing subtitle, label or vibrate reads as "", and other value types as their text; the
     * color must still be "rgb(r,g,b)".
     */
    @Throws(JSONException::class)
    fun notifyme(pred:JSONObject){
        // Called on every post so that the channel exists before notify runs.
        createNotificationChannel()
        val nowTime = System.currentTimeMillis()

        // optString returns "" for missing keys, so a missing color makes getRGB throw further
        // down. In that case the builder is never built and nothing is posted.
        val bgColor = pred.optString("color")
        val subtitle = pred.optString("subtitle")
        val label = pred.optString("label")
        val vibratePattern = pred.optString("vibrate")

        // For label "A" and subtitle "B" this gives "A - B"; if both are missing it gives " - ".
        val title = "$label - $subtitle"

        // The same title fills every text slot. The messaging style adds one message, timestamped
        // now, whose text is the subtitle and whose sender is the label.
        var mBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(title)
            .setSubText(title)
            .setContentInfo(title)
            .setStyle(
                NotificationCompat.MessagingStyle("Me")
                    .setConversationTitle(title)
                    .addMessage(
                        subtitle,
                        nowTime,
                        label
                    )
            )
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setColor(this.getRGB(bgColor))

        with(NotificationManagerCompat.from(this)) {
            // The fixed ID 1 means each new post replaces the previous notification rather than
            // stacking.
            notify(1, mBuilder.build())
        }
        Toast.makeText(this,"Sended",Toast.LENGTH_SHORT).show()
    }
}
