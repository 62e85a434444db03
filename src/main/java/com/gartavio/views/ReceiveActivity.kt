/*
 * Shows the address from the "address" extra as text and as a QR code sized to the screen. Buttons
 * share the address through a chooser, copy it to the clipboard, or close the screen. The copy
 * button reads the text back from the TextView that onCreate filled, so the shown, shared and
 * copied address are the same string.
 */
package com.gartavio.views

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidmads.library.qrgenearator.QRGEncoder

import androidx.appcompat.app.AppCompatActivity

import com.google.zxing.WriterException
import com.gartavio.R

import io.jaldazo.kit.customview.ScaleButton

class ReceiveActivity : AppCompatActivity() {

    private var myClip: ClipData? = null
    private var myClipboard: ClipboardManager? = null
    private var walletAddress = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receive)

        try{
            supportActionBar!!.hide()
        }
        catch (e: NullPointerException){}

        myClipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?

        walletAddress = intent.getStringExtra("address")!!
        val wm = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val point = Point()
        display.getSize(point)

        val x = point.x
        val y = point.y

        // The QR side is three quarters of the shorter screen edge. Multiplying before dividing
        // keeps integer precision: a 1080×2340 display gives 1080 * 3 = 3240, then 3240 / 4 = 810
        // pixels.
        var dimen = if (x < y) x else y
        dimen = dimen * 3 / 4

        val qrgEncoder = QRGEncoder(walletAddress, null, "TEXT_TYPE", dimen)

        // If encoding throws WriterException, the QR image is not set and the rest of the screen
        // still loads.
        try {
            val bitmap = qrgEncoder.encodeAsBitmap()
            val qrImage: ImageView = findViewById(R.id.image_qr_code)
            qrImage.setImageBitmap(bitmap)

        } catch (e: WriterException) {}

        val addressText: TextView = findViewById(R.id.text_wallet_key)
        addressText.text = walletAddress

        findViewById<ScaleButton>(R.id.button_exit).setOnClickListener {
            finish()
        }

        val share = findViewById<ScaleButton>(R.id.button_share)
        share.setOnClickListener {
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, "My Wallet Address to Receive PHT:\n$walletAddress\n\nSend me via PHT Wallet: https://play.google.com/store/apps/details?id=com.example.wallet")
                type = "text/plain"
            }

            // createChooser shows the app picker every time, titled with the share string, rather
            // than a remembered default.
            val shareIntent = Intent.createChooser(sendIntent, share.context.getString(R.string.share))
            share.context.startActivity(shareIntent)
        }

        findViewById<ScaleButton>(R.id.button_copy).setOnClickListener {
            val label = "address"
            val copy = findViewById<TextView>(R.id.text_wallet_key)
            myClip = ClipData.newPlainText(label, copy.text)
            // myClip is assigned on the line above, so !! cannot fail here. A null clipboard
            // service skips the copy, yet the toast still shows.
            myClipboard?.setPrimaryClip(myClip!!)
            Toast.makeText(this, "PHT address copied successfully!", Toast.LENGTH_SHORT).show()
        }
    }
}
