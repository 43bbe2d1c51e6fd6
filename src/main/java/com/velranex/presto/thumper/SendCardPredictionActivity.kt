/*
 * Lets the user pick a card rank and suit from a grid of buttons and posts the chosen card as a
 * notification. Each rank button first clears every rank highlight through resetNumbers, then
 * highlights itself and stores its value in number. Each suit button does the same through
 * resetFigures and figure. The joker button clears both groups. The send button joins number and
 * figure with a space and hands the text to notifyme, which sets up the notification channel and
 * posts the notification. The selection lives only in these fields and in the button colors, so it
 * is lost when the activity is recreated.
 */
package com.velranex.presto.thumper

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlinx.android.synthetic.main.activity_send_card_prediction.*

class SendCardPredictionActivity : AppCompatActivity() {

    // Set to false by resetNumbers and flipped by the rank button that was tapped, so it is true
    // once a rank has been picked.
    var select = false
    // Rank text for the notification, such as "A", "10" or "K". It is empty until a rank is picked
    // and is cleared again by resetNumbers.
    var number = ""
    // Suit counterpart of select: resetFigures sets it to false and a suit tap flips it.
    var figureSelect = false
    // Either a localized suit string or the literal "JOKER". It is empty after resetFigures, and
    // resetNumbers also empties it if it holds "JOKER".
    var figure = ""
    // Used both to register the channel and to build the notification, so the two must stay the
    // same.
    var CHANNEL_ID = "thumper_nty_chanel"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_send_card_prediction)
        // Every rank listener follows the same order: reset first, then highlight, then store.
        // resetNumbers has just set select to false, so the first branch runs, the tapped button
        // turns gray and select becomes true.
        btnone.setOnClickListener {
            resetNumbers()
            if (select == false) {
                btnone.setBackgroundColor(Color.GRAY)
                btnone.setTextColor(Color.WHITE)
                select = !select
            } else {
                btnone.setBackgroundColor(Color.WHITE)
                btnone.setTextColor(Color.BLACK)
                select = !select
            }
            // Set after the reset, because resetNumbers empties number. Assigning it earlier would
            // lose the value.
            number = "A"
        }

        btntwo.setOnClickListener {
            resetNumbers()
            if (select == false) {
                btntwo.setBackgroundColor(Color.GRAY)
                btntwo.setTextColor(Color.WHITE)
                select = !select
            } else {
                btntwo.setBackgroundColor(Color.WHITE)
                btntwo.setTextColor(Color.BLACK)
                select = !select
            }
            number = "2"

        }

        btnthree.setOnClickListener {
            resetNumbers()
            if (select == false) {
                btnthree.setBackgroundColor(Color.GRAY)
                btnthree.setTextColor(Color.WHITE)
                select = !select
            } else {
                btnthree.setBackgroundColor(Color.WHITE)
                btnthree.setTextColor(Color.BLACK)
                select = !select
            }
            number = "3"

        }

        btnfour.setOnClickListener {
            resetNumbers()
            if (select == false) {
                btnfour.setBackgroundColor(Color.GRAY)
                btnfour.setTextColor(Color.WHITE)
                select = !select
            } else {
                btnfour.setBackgroundColor(Color.WHITE)
                btnfour.setTextColor(Color.BLACK)
                select = !select
            }
            number = "4"

        }

        btnfive.setOnClickListener {
            resetNumbers()
            if (select == false) {
                btnfive.setBackgroundColor(Color.GRAY)
                btnfive.setTextColor(Color.WHITE)
                select = !select
            } else {
                btnfive.setBackgroundColor(Color.WHITE)
                btnfive.setTextColor(Color.BLACK)
                select = !select
            }
            number = "5"

        }

        btnsix.setOnClickListener {
            resetNumbers()
            if (select == false) {
                btnsix.setBackgroundColor(Color.GRAY)
                btnsix.setTextColor(Color.WHITE)
                select = !select
            } else {
                btnsix.setBackgroundColor(Color.WHITE)
                btnsix.setTextColor(Color.BLACK)
                select = !select
            }
            number = "6"

        }

        btnseven.setOnClickListener {
            resetNumbers()
            if (select == false) {
                btnseven.setBackgroundColor(Color.GRAY)
                btnseven.setTextColor(Color.WHITE)
                select = !select
            } else {
                btnseven.setBackgroundColor(Color.WHITE)
                btnseven.setTextColor(Color.BLACK)
                select = !select
            }
            number = "7"

        }

        btneigth.setOnClickListener {
            resetNumbers()
            if (select == false) {
                btneigth.setBackgroundColor(Color.GRAY)
                btneigth.setTextColor(Color.WHITE)
                select = !select
            } else {
                btneigth.setBackgroundColor(Color.WHITE)
                btneigth.setTextColor(Color.BLACK)
                select = !select
            }
            number = "8"

        }

        btnnine.setOnClickListener {
            resetNumbers()
            if (select == false) {
                btnnine.setBackgroundColor(Color.GRAY)
                btnnine.setTextColor(Color.WHITE)
                select = !select
            } else {
                btnnine.setBackgroundColor(Color.WHITE)
                btnnine.setTextColor(Color.BLACK)
                select = !select
            }
            number = "9"

        }

        btnten.setOnClickListener {
            resetNumbers()
            if (select == false) {
                btnten.setBackgroundColor(Color.GRAY)
                btnten.setTextColor(Color.WHITE)
                select = !select
            } else {
                btnten.setBackgroundColor(Color.WHITE)
                btnten.setTextColor(Color.BLACK)
                select = !select
            }
            number = "10"

        }

        btnj.setOnClickListener {
            resetNumbers()
            if (select == false) {
                btnj.setBackgroundColor(Color.GRAY)
                btnj.setTextColor(Color.WHITE)
                select = !select
            } else {
                btnj.setBackgroundColor(Color.WHITE)
                btnj.setTextColor(Color.BLACK)
                select = !select
            }
            number = "J"

        }

        btnq.setOnClickListener {
            resetNumbers()
            if (select == false) {
                btnq.setBackgroundColor(Color.GRAY)
                btnq.setTextColor(Color.WHITE)
                select = !select
            } else {
                btnq.setBackgroundColor(Color.WHITE)
                btnq.setTextColor(Color.BLACK)
                select = !select
            }
            number = "Q"

        }

        btnk.setOnClickListener {
            resetNumbers()
            if (select == false) {
                btnk.setBackgroundColor(Color.GRAY)
                btnk.setTextColor(Color.WHITE)
                select = !select
            } else {
                btnk.setBackgroundColor(Color.WHITE)
                btnk.setTextColor(Color.BLACK)
                select = !select
            }
            number = "K"

        }

        // Suit listeners mirror the rank ones, but with resetFigures and figureSelect. A suit tap
        // leaves number untouched, so a rank and a suit can be combined in either order.
        btnpica.setOnClickListener {
            resetFigures()
            if (figureSelect == false) {
                btnpica.setBackgroundColor(Color.GRAY)
                btnpica.setTextColor(Color.WHITE)
                figureSelect = !figureSelect
            } else {
                btnpica.setBackgroundColor(Color.WHITE)
                btnpica.setTextColor(Color.BLACK)
                figureSelect = !figureSelect
            }
            // Uses the string resource, so the suit text in the notification follows the device
            // language.
            this.figure = this.getString(R.string.card_spades)

        }

        btntrebol.setOnClickListener {
            resetFigures()
            if (figureSelect == false) {
                btntrebol.setBackgroundColor(Color.GRAY)
                btntrebol.setTextColor(Color.WHITE)
                figureSelect = !figureSelect
            } else {
                btntrebol.setBackgroundColor(Color.WHITE)
                btntrebol.setTextColor(Color.BLACK)
                figureSelect = !figureSelect
            }
            this.figure = this.getString(R.string.card_clover)

        }

        btndiamante.setOnClickListener {
            resetFigures()
            if (figureSelect == false) {
                btndiamante.setBackgroundColor(Color.GRAY)
                btndiamante.setTextColor(Color.WHITE)
                figureSelect = !figureSelect
            } else {
                btndiamante.setBackgroundColor(Color.WHITE)
                btndiamante.setTextColor(Color.BLACK)
                figureSelect = !figureSelect
            }
            this.figure = this.getString(R.string.card_diamond)

        }

        btncorazon.setOnClickListener {
            resetFigures()
            if (figureSelect == false) {
                btncorazon.setBackgroundColor(Color.GRAY)
                btncorazon.setTextColor(Color.WHITE)
                figureSelect = !figureSelect
            } else {
                btncorazon.setBackgroundColor(Color.WHITE)
                btncorazon.setTextColor(Color.BLACK)
                figureSelect = !figureSelect
            }
            this.figure = this.getString(R.string.card_heart)
        }

        // Clears the suits first and then the ranks, so after a joker tap number is empty and the
        // notification text becomes " JOKER".
        btnjoker.setOnClickListener {
            resetFigures()
            resetNumbers()
            // resetFigures has already emptied figure, so this check sees "" and the else branch
            // sets figure to "JOKER" and highlights the button.
            if (this.figure == "JOKER") {
                btnjoker.setBackgroundColor(Color.WHITE)
                btnjoker.setTextColor(Color.BLACK)
            } else {
                btnjoker.setBackgroundColor(Color.GRAY)
                btnjoker.setTextColor(Color.WHITE)
                this.figure = "JOKER"
            }

        }

        // With nothing selected, the text sent is a single space. With rank "10" and spades it is
        // "10 " followed by the spades string.
        btn_send.setOnClickListener {
            notifyme(number + " " + figure)

        }
    }

    // Unhighlights the four suits and the joker, then clears figure and figureSelect. It does not
    // touch number.
    fun resetFigures() {
        btnpica.setBackgroundColor(Color.WHITE)
        btnpica.setTextColor(Color.BLACK)
        btncorazon.setBackgroundColor(Color.WHITE)
        btncorazon.setTextColor(Color.BLACK)
        btndiamante.setBackgroundColor(Color.WHITE)
        btndiamante.setTextColor(Color.BLACK)
        btntrebol.setBackgroundColor(Color.WHITE)
        btntrebol.setTextColor(Color.BLACK)
        btnjoker.setBackgroundColor(Color.WHITE)
        btnjoker.setTextColor(Color.BLACK)
        this.figure = ""
        figureSelect = false
    }

    // Unhighlights all thirteen ranks. It also handles the joker, because the joker stands for a
    // whole card rather than only a suit.
    fun resetNumbers() {
        btnone.setBackgroundColor(Color.WHITE)
        btnone.setTextColor(Color.BLACK)
        btntwo.setBackgroundColor(Color.WHITE)
        btntwo.setTextColor(Color.BLACK)
        btnthree.setBackgroundColor(Color.WHITE)
        btnthree.setTextColor(Color.BLACK)
        btnfour.setBackgroundColor(Color.WHITE)
        btnfour.setTextColor(Color.BLACK)
        btnfive.setBackgroundColor(Color.WHITE)
        btnfive.setTextColor(Color.BLACK)
        btnsix.setBackgroundColor(Color.WHITE)
        btnsix.setTextColor(Color.BLACK)
        btnseven.setBackgroundColor(Color.WHITE)
        btnseven.setTextColor(Color.BLACK)
        btneigth.setBackgroundColor(Color.WHITE)
        btneigth.setTextColor(Color.BLACK)
        btnnine.setBackgroundColor(Color.WHITE)
        btnnine.setTextColor(Color.BLACK)
        btnten.setBackgroundColor(Color.WHITE)
        btnten.setTextColor(Color.BLACK)
        btnj.setBackgroundColor(Color.WHITE)
        btnj.setTextColor(Color.BLACK)
        btnq.setBackgroundColor(Color.WHITE)
        btnq.setTextColor(Color.BLACK)
        btnk.setBackgroundColor(Color.WHITE)
        btnk.setTextColor(Color.BLACK)

        // The joker is unhighlighted here so that picking a rank after the joker visibly drops the
        // joker.
        btnjoker.setBackgroundColor(Color.WHITE)
        btnjoker.setTextColor(Color.BLACK)

        // A joker cannot be combined with a rank, so the joker value is dropped. A regular suit is
        // kept.
        if (this.figure == "JOKER") {
            this.figure = ""
        }

        select = false
        number = ""
    }

    // Called on every send, before the notification is built.
    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val descriptionText = getString(R.string.channel_description)
            // High importance lets the notification appear prominently on API 26+. On older
            // versions only the builder's priority applies.
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
                // Passing null for the sound makes notifications on this channel silent.
                setSound(null, null)
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Registering a channel id that already exists does not create a second channel, so
            // repeating this on every send is harmless.
            notificationManager.createNotificationChannel(channel)
            // Removes all notifications this app has posted, so only the newest prediction stays
            // visible. This runs only on API 26+, so on older devices earlier notifications remain
            // until replaced by id.
            notificationManager.cancelAll()
        }
    }

    @SuppressLint("RestrictedApi")
    fun notifyme(pred: String) {
        createNotificationChannel()
        // The same text appears twice in the title, body, subtext and info, for example "7 X - 7
        // X" for pred "7 X". The MessagingStyle adds one message timestamped now, with pred as
        // both the body and the sender name.
        var mBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("$pred - $pred")
            .setContentText("$pred - $pred")
            .setSubText("$pred - $pred")
            .setContentInfo("$pred - $pred")
            .setStyle(
                NotificationCompat.MessagingStyle("Me")
                    .setConversationTitle("$pred - $pred")
                    .addMessage(
                        pred, System.currentTimeMillis(),
                        pred
                    )

            )
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // NotificationManagerCompat posts through the system notification service. The channel
        // must already exist on API 26+, which is why createNotificationChannel runs first.
        with(NotificationManagerCompat.from(this)) {
            // The fixed id 1 replaces any previous prediction notification that is still showing
            // instead of adding a new one.
            notify(1, mBuilder.build())
        }

        // Shown after notify returns, as confirmation on the sending screen itself.
        Toast.makeText(this, "Sended", Toast.LENGTH_SHORT).show()
    }

}
