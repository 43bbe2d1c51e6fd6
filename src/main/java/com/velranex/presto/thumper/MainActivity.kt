/*
 * Shows this device's key and, once the user is logged in, links the device to a realtime database
 * node so that remote writes make it vibrate, recolor the screen and post a notification. app()
 * marks the device connected, clears any pending sequence, and attaches two listeners: one updates
 * the status label from the device node, the other plays each non-empty vibration sequence through
 * vibrate() and notifyme(). vibrate() clears the sequence and echoes it into vibrateOk. A lock
 * mode hides the system bars and the menu and lock buttons until the unlock button is tapped five
 * times. The listeners are removed in onDestroy or logout.
 */
package com.velranex.presto.thumper

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import kotlinx.android.synthetic.main.activity_main.*

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Random

class MainActivity : AppCompatActivity() {
    /**
     * Device node reference, null until app() runs, which is why removal goes through safe calls.
     */
    var mDatabase: DatabaseReference? = null
    var mDatabaseVibrate: DatabaseReference? = null
    /**
     * Only the status listener writes this, and only with "connected".
     */
    var state:String = "disconected"
    /**
     * Assigned only in app(). Removal code reaches these only after a non-null reference, because
     * a Kotlin safe call skips evaluating its arguments when the receiver is null.
     */
    lateinit var valueEventListener: ValueEventListener
    lateinit var valueEventListenerVibrate: ValueEventListener
    /**
     * "hh" is the 12-hour field and the pattern has no AM/PM marker, so 01:00 and 13:00 format
     * alike.
     */
    val dateFormat = SimpleDateFormat("dd/MM/yyyy hh:mm:ss")
    /**
     * Refreshed to the current time in onPause, onStop, onDestroy and onResume.
     */
    var format: String = dateFormat.format(Date())
    /**
     * The channel created in createNotificationChannel and the builder in notifyme must use the
     * same ID for the channel's settings to apply.
     */
    var CHANNEL_ID = "thumper_nty_chanel_main"
    lateinit var preferencesManager: PreferencesManager
    /**
     * Read every 100 ms by the loop posted in onCreate; true while the screen is locked.
     */
    var lock: Boolean = false;
    /**
     * Number of unlock taps that missed, reset to 0 each time the screen is locked.
     */
    var countLock:Int = 0

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) // Evita que la pantalla se apague

        // Inicializar preferencesManager
        preferencesManager = PreferencesManager(this.applicationContext)
        // The key label shows the stored id, whether or not the user is logged in.
        val lblkey = findViewById<TextView>(R.id.lbl_key)
        lblkey.text = preferencesManager.getMagoId()

        // Cambiar color del fondo para que coincida con la barra de estado
        val layout = findViewById<ConstraintLayout>(R.id.cLyt_MainActivity)
        layout.setBackgroundColor(ContextCompat.getColor(this, R.color.black))

        // Cambiar el color de la barra de estado (solo para versiones SDK 21+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            window.statusBarColor = ContextCompat.getColor(this, R.color.black)
        }

        // Si el usuario está logueado, continuar con la app
        if (preferencesManager.isUserLoggedIn()) {
            // When no one is logged in, onStart redirects to the login screen instead.
            app()
        }

        // The runnable runs on the main looper, so it may touch the window directly.
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(object : Runnable {
            override fun run() {
                // IMMERSIVE flags are cleared when the user reveals the system bars, so they are
                // reapplied every 100 ms while locked, until the activity is destroyed.
                if(lock){
                    hideSystemUI()
                }
                if(!isDestroyed) mainHandler.postDelayed(this, 100)
            }
        })

        // Captured before the button is ever moved. The random jumps below set absolute x and y,
        // which alter these translations.
        val initialX = btn_unlock.translationX
        val initialY = btn_unlock.translationY
        // Tapping the status label copies a login link carrying the stored uuid to the clipboard.
        lbl_status.setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val uri = "https://web.example/thump/#/login?uuid_prestoinit=${preferencesManager.getMagoUuid()}"
            val clip = ClipData.newPlainText(uri, uri)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this,getString(R.string.cliped), Toast.LENGTH_SHORT).show();
        }
        btn_unlock.setOnClickListener {
            // countLock is 0 after locking, and taps one to four raise it to 4 while moving the
            // button. The fifth tap finds 4 and unlocks, so five taps are needed.
            if(countLock == 4){
                lock = false
                showSystemUI()
                btn_unlock.visibility = View.GONE
                btn_menu.visibility = View.VISIBLE
                btn_lock.visibility = View.VISIBLE
                // Restores the offset captured in onCreate, which needs no layout, so the next
                // lock starts from the button's own place.
                btn_unlock.animate().translationX(initialX).translationY(initialY).setDuration(0).start()
            }else{
                countLock += 1
                val displayMetrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(displayMetrics)
                val screenWidth = displayMetrics.widthPixels
                val screenHeight = displayMetrics.heightPixels

                // Generar nuevas posiciones aleatorias dentro de los límites de la pantalla
                val random = Random()
                // Example: width 1080 gives randomX in [0, 1080), and the button's x below ends up
                // in [-20, 1060). The y value likewise falls in [-20, height-20).
                val randomX = random.nextFloat() * screenWidth
                val randomY = random.nextFloat() * screenHeight - 20

                btn_unlock.animate().x(randomX - 20).y(randomY).setDuration(0).start()

            }
        }

        btn_lock.setOnClickListener {
            // The lock button is hidden while locked, so this branch starts each lock with a fresh
            // tap count.
            if(!lock){
                lock = true
                countLock = 0
                hideSystemUI()
                btn_menu.visibility = View.GONE
                btn_lock.visibility = View.GONE
                btn_unlock.visibility = View.VISIBLE
            }
        }

        btn_menu.setOnClickListener { v: View ->
            val intent = Intent(this@MainActivity, MenuActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * The LAYOUT flags keep content sized as if the bars were absent, so hiding and showing the
     * bars does not reflow the layout.
     */
    private fun hideSystemUI() {
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Oculta barra de navegación
                        or View.SYSTEM_UI_FLAG_FULLSCREEN      // Oculta barra de estado
                        or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

    /**
     * Keeps the same three LAYOUT flags as hideSystemUI, so content still extends behind the bars
     * that become visible.
     */
    private fun showSystemUI() {
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
    }

    fun app(){
        // Writing "connected" fires the status listener below, which hides the progress view.
        var mDatabase2 = FirebaseDatabase.getInstance().getReference("thumper/devices/"+preferencesManager.getMagoId()+"/status");
        mDatabase2.setValue("connected")
        // Clearing the sequence before the vibrate listener is attached means the listener's first
        // callback does not replay a sequence left over from earlier.
        mDatabase2 = FirebaseDatabase.getInstance().getReference("thumper/devices/"+preferencesManager.getMagoId()+"/vibrate/secuence");
        mDatabase2.setValue("")

        val snackbarDisconnected = Snackbar.make(findViewById<View>(R.id.btn_start), resources.getString(R.string.conected), Snackbar.LENGTH_INDEFINITE)
            .setBackgroundTint(resources.getColor(R.color.connected))
            .setActionTextColor(resources.getColor(R.color.white))
        mDatabase = FirebaseDatabase.getInstance().getReference("thumper/devices/"+preferencesManager.getMagoId()+"/")
        valueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The device node must exist and be a map; if its value is null, the !! throws
                // inside the callback.
                val mapStat: HashMap<*,*> = (dataSnapshot.value as HashMap<*,*>?)!!
                var status = mapStat["status"] as String?
                if(status == "connected"){
                    state = "connected"
                    progress.visibility = View.GONE
                    lbl_status.visibility = View.VISIBLE
                    lbl_key.setTextColor(resources.getColor(R.color.connected))
                }
                else if(status == "disconected"){
                    lbl_key.setTextColor(resources.getColor(R.color.white))
                    lbl_status.visibility = View.INVISIBLE;
                }
            }
            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        mDatabase!!.addValueEventListener(valueEventListener)
        valueEventListenerVibrate = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val mapStat: HashMap<*,*> = (dataSnapshot.value as HashMap<*,*>?)!!
                // The vibrate node must hold a "secuence" string and, when the sequence is
                // non-empty, a "prediction" map; otherwise the casts throw.
                var secuence = mapStat["secuence"] as String
                //Si secuence no esta vacio
                if(secuence != ""){
                    vibrate(secuence);
                    notifyme(mapStat["prediction"] as HashMap<*,*>);
                }
            }
            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        mDatabaseVibrate = FirebaseDatabase.getInstance().getReference("thumper/devices/"+preferencesManager.getMagoId()+"/vibrate/")
        mDatabaseVibrate!!.addValueEventListener(valueEventListenerVibrate)
    }

    /**
     * Safe to call before app() has run, since a null reference skips the argument.
     */
    fun removeDBlistening(){
        mDatabase?.removeEventListener(valueEventListener)
        mDatabaseVibrate?.removeEventListener(valueEventListenerVibrate)
    }

    /**
     * Detaches both listeners and clears the login before finishing. The flags reuse a login
     * activity already on top of the task instead of stacking a new one.
     */
    fun logout(){
        mDatabase?.removeEventListener(valueEventListener)
        mDatabaseVibrate?.removeEventListener(valueEventListenerVibrate)
        preferencesManager.logout()
        finish()
        val intent = Intent(this, LoginPrestoActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
    }


    /**
     * Called on every notification. Re-creating a channel with an existing ID only updates its
     * name and description, and cancelAll then clears this app's earlier notifications.
     */
    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val descriptionText = getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
                setSound(null, null) // Ninguna
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
            notificationManager.cancelAll()
        }
    }

    fun notifyme(pred: HashMap<*,*>){
        createNotificationChannel()
        // Timestamp given to the single message in the messaging style.
        val dateMillis = System.currentTimeMillis()

        val color = pred["color"] as String;
        val subtitle = pred["subtitle"] as String;
        val label = pred["label"] as String;
        val vibrate = pred["vibrate"] as String;
        val textcont = "$label - $subtitle";
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(textcont)
            .setContentText(textcont)
            .setSubText(textcont)
            .setContentInfo(textcont)
            .setStyle(
                NotificationCompat.MessagingStyle("Me")
                    .setConversationTitle(textcont)
                    .addMessage(subtitle, dateMillis, label)
            )
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // The label text is set before parsing, so it updates even when the color cannot be read.
        // Example: "rgb(12,34,56)" becomes the parts "12","34","56" and so Color.rgb(12,34,56).
        // toInt does not trim, so "rgb(12, 34, 56)" throws on " 34" and the catch leaves the
        // colors unchanged.
        try{
            lbl_prediction.text = textcont
            val arrcolor = color.replace("rgb(", "").replace(")", "").split(",");
            val r = arrcolor[0].toInt()
            val g = arrcolor[1].toInt()
            val b = arrcolor[2].toInt()
            findViewById<ConstraintLayout>(R.id.cLyt_MainActivity).setBackgroundColor(Color.rgb(r,g,b))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                window.statusBarColor = Color.rgb(r,g,b)
            }
            builder.setColor(Color.rgb(r,g,b))
            builder.setLights(Color.rgb(r,g,b),3000,3000)
        }catch (e: Exception) {
        }

        // Posting uses the fixed ID 1, so each prediction replaces the previous notification; when
        // the preference is off, nothing is posted.
        val notiAvailable: Boolean = preferencesManager.getNotiAvailable()
        if(notiAvailable == true){
            val notificationManager = NotificationManagerCompat.from(this)
            notificationManager.notify(1, builder.build())
        }
    }

    override fun onPause() {
        super.onPause()
        // onPause, onStop and onDestroy each stamp the current time into format.
        format = dateFormat.format(Date())
    }

    override fun onStop() {
        format = dateFormat.format(Date())
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the listeners so that database callbacks no longer reach this activity's views.
        removeDBlistening()
        format = dateFormat.format(Date())
    }
    /**
     * Example: "0,200,100,200" fills the first four slots: wait 0 ms, buzz 200, pause 100, buzz
     * 200. The remaining sixteen zeros add no time. Items past the twentieth are dropped, and
     * non-numeric or negative items become 0.
     */
    fun vibrate(secuence: String) {
        val vibrator = applicationContext.getSystemService(
            VIBRATOR_SERVICE) as Vibrator
        // Pattern for milliseconds vibration: index 0 is the initial delay and
        // then alternate between vibration on and off periods
        var longArray: LongArray = longArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L)
        val default = longArrayOf(0, 100, 100, 100)
        if(secuence != ""){
            for((ind, item) in secuence.split(",").withIndex()){
                if (ind >= longArray.size) break
                longArray[ind] = (item.toIntOrNull() ?: 0).toLong().coerceAtLeast(0L)
            }
        }else{
            longArray = default
        }
        // -1 plays the pattern once without repeating
        val repeat = -1
        vibrator.vibrate(longArray, repeat)
        // Clearing the sequence before writing vibrateOk matters because each local write fires
        // the vibrate listener right away. Done in this order, the vibrateOk write reaches the
        // listener with an empty sequence and nothing replays.
        var mDatabase2 = FirebaseDatabase.getInstance().getReference("thumper/devices/"+preferencesManager.getMagoId()+"/vibrate/secuence");
        mDatabase2.setValue("")
        mDatabase2 = FirebaseDatabase.getInstance().getReference("thumper/devices/"+preferencesManager.getMagoId()+"/vibrate/vibrateOk");
        mDatabase2.setValue(secuence)
    }

    override fun onStart() {
        super.onStart()
        // The login is checked on every start, not only in onCreate, so a logout made elsewhere
        // sends the user to the login screen when they return.
        if (!preferencesManager.isUserLoggedIn()) {
            preferencesManager.logout()
            startActivity(Intent(this, LoginPrestoActivity::class.java))
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Repeats the onStart login check on each resume and refreshes the timestamp.
        format = dateFormat.format(Date())
        // Verifica si el usuario está logueado
        if (!preferencesManager.isUserLoggedIn()) {
            // Usuario no está logueado, redirigir a la actividad de Login
            preferencesManager.logout()
            startActivity(Intent(this, LoginPrestoActivity::class.java))
            finish()
        }
    }

}
