/*
 * Imports a wallet from private key text that is typed, pasted from the clipboard or read from a
 * QR code. The import button proceeds only when isNetworkAvailable() is true. It checks the text
 * by deriving credentials from it, stores the AESUtils.encrypt result in private preferences, and
 * passes the derived address to PinActivity. Scanning switches the screen between two states: the
 * reader shown with the form controls hidden, or the reverse, tracked by isQrEnabled. onQRCodeRead
 * and onBackPressed return the screen to the form state.
 */
package com.gartavio.views

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.PointF
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.gartavio.R
import com.gartavio.service.AESUtils
import io.jaldazo.kit.customview.ScaleButton
import io.jaldazo.kit.extension.isNetworkAvailable
import org.web3j.crypto.Credentials
import org.web3j.protocol.Web3j
import org.web3j.protocol.http.HttpService

class ImportActivity : AppCompatActivity(), QRCodeReaderView.OnQRCodeReadListener {
    /**
     * Set only by the import click: the field text with every space character removed, so "ab cd"
     * becomes "abcd". Tabs and line breaks are kept.
     */
    private var wallet = ""
    /**
     * True only while the QR reader is shown; onBackPressed uses it to choose between closing the
     * reader and leaving the screen.
     */
    private var isQrEnabled: Boolean = false
    private var web3: Web3j? = null
    /**
     * Assigned in onCreate before any click listener is attached, so the non-null assertion in the
     * import click holds.
     */
    private var sharedPref: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import)
        //__________________ Hide ActionBar ____________
        try {
            // The action bar may be absent; the caught exception lets the screen carry on without
            // hiding anything.
            supportActionBar!!.hide()
        } catch (e: NullPointerException) {
        }
        sharedPref = getSharedPreferences("com.phmwallet.prefs", Context.MODE_PRIVATE)
        // Captured by the import click lambda, which reads it at click time, not at setup.
        val privateKeyTxt = findViewById<EditText>(R.id.text_privateKey)
        setupPasteTextView()
        // Leaves the reader hidden, so the screen opens on the form rather than the camera.
        setupQrCodeReaderView()
        setupScanTextView()
        // Client used by this screen; onDestroy shuts it down, however the screen is left.
        web3 = Web3j.build(HttpService(getString(R.string.node_url)))
        findViewById<ScaleButton>(R.id.button_import_now).setOnClickListener {
            if (isNetworkAvailable()) {
                // Together the checks need at least two characters; a one-character entry gets the
                // same error as an empty one.
                if (privateKeyTxt.text.toString().isNotEmpty() && privateKeyTxt.text.length > 1) {
                    wallet = privateKeyTxt.text.toString().replace(" ", "")
                    // The address derived from the key is passed to PinActivity. The raw key
                    // itself is not passed. Text that is not a hex key gets the field's error.
                    val credentials = try {
                        Credentials.create(wallet)
                    } catch (e: Exception) {
                        privateKeyTxt.requestFocus()
                        privateKeyTxt.error = getString(R.string.private_key_error)
                        return@setOnClickListener
                    }
                    // Reached only after Credentials.create has accepted the text, so rejected
                    // text is never written to preferences.
                    val privateKeyEncrypted = AESUtils.encrypt(wallet)
                    val editor = sharedPref!!.edit()
                    editor.putString("two", privateKeyEncrypted)
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so the value is readable before PinActivity starts.
                    editor.apply()
                    val intent = Intent(this, PinActivity::class.java)
                    intent.putExtra("address", credentials.address.toString())
                    intent.putExtra("screen", "import")
                    startActivity(intent)
                    // Finishing removes this screen from the back stack, so going back from
                    // PinActivity does not return here.
                    finish()
                } else {
                    privateKeyTxt.requestFocus()
                    privateKeyTxt.error = getString(R.string.private_key_error)
                }

            } else {
                // Shown when offline. The OK handler is empty and the dialog cannot be cancelled,
                // so tapping OK only dismisses it.
                val alertDialogBuilder = AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog)
                alertDialogBuilder.setTitle("Internet Required")
                alertDialogBuilder.setMessage("The app requires connection to internet to create a new wallet.")
                alertDialogBuilder.setPositiveButton(R.string.ok
                ) { dialog, id -> }
                alertDialogBuilder.setCancelable(false)
                alertDialogBuilder.show()
            }
        }
        // Exit opens StartActivity and finishes this screen instead of relying on the back stack.
        findViewById<ScaleButton>(R.id.button_exit).setOnClickListener {
            val intent = Intent(this, StartActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    private fun setupPasteTextView() {
        findViewById<ScaleButton>(R.id.button_paste).setOnClickListener(View.OnClickListener {
            val clipboard = this@ImportActivity.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

            if (!clipboard.hasPrimaryClip()) {
                return@OnClickListener
            }
            // Only the first item of the clip is read; any further items are ignored.
            val item = clipboard.primaryClip?.getItemAt(0)

            // With no clip data, or no text in the clip, the key field is left as it is.
            val text = (item?.text ?: return@OnClickListener).toString()
            findViewById<EditText>(R.id.text_privateKey).setText(text)
        })
    }

    private fun setupQrCodeReaderView() {
        val qrCodeReaderView = findViewById<QRCodeReaderView>(R.id.view_qr_code_reader)
        qrCodeReaderView.setOnQRCodeReadListener(this)
        qrCodeReaderView.setQRDecodingEnabled(true)
        // Autofocus runs every 2000 ms, and the back camera is selected before the view is hidden.
        qrCodeReaderView.setAutofocusInterval(2000L)
        qrCodeReaderView.setBackCamera()
        qrCodeReaderView.visibility = View.GONE
    }

    private fun setupScanTextView() {
        findViewById<ScaleButton>(R.id.button_qr).setOnClickListener(View.OnClickListener {
            // If the camera permission is missing, this tap only sends the request and the scanner
            // stays closed. A later tap opens it once the permission is granted.
            if (checkAndRequestPermissions()) {
                val qrCodeReaderView = findViewById<QRCodeReaderView>(R.id.view_qr_code_reader)
                qrCodeReaderView.visibility = View.VISIBLE
                isQrEnabled = true
                // Hides the same five controls that onQRCodeRead and onBackPressed show again.
                findViewById<ScaleButton>(R.id.button_qr).visibility=View.GONE
                findViewById<ScaleButton>(R.id.button_paste).visibility=View.GONE
                findViewById<ScaleButton>(R.id.button_import_now).visibility=View.GONE
                findViewById<TextView>(R.id.text_keep_private).visibility=View.GONE
                findViewById<ScaleButton>(R.id.button_exit).visibility=View.GONE
            }
        })
    }

    private fun checkAndRequestPermissions(): Boolean {
        val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)

        val listPermissionsNeeded = ArrayList<String>()

        // Only CAMERA is checked, so the list is non-empty exactly when that permission is not
        // granted.
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA)
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toTypedArray(), REQUEST_ID_MULTIPLE_PERMISSIONS)
            return false
        }
        return true
    }

    override fun onQRCodeRead(text: String, points: Array<PointF>) {
            // The decoded text goes into the field unchanged; it is checked only when the import
            // button is pressed.
            findViewById<EditText>(R.id.text_privateKey).setText(text)
            val qrCodeReaderView = findViewById<QRCodeReaderView>(R.id.view_qr_code_reader)
            qrCodeReaderView.visibility = View.GONE
            isQrEnabled = false
            findViewById<EditText>(R.id.text_privateKey).requestFocus()
            findViewById<ScaleButton>(R.id.button_qr).visibility=View.VISIBLE
            findViewById<ScaleButton>(R.id.button_paste).visibility=View.VISIBLE
            findViewById<ScaleButton>(R.id.button_import_now).visibility=View.VISIBLE
            findViewById<TextView>(R.id.text_keep_private).visibility=View.VISIBLE
            findViewById<ScaleButton>(R.id.button_exit).visibility=View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        // The camera starts on every resume, whether or not the reader is visible; onPause stops
        // it again.
        findViewById<QRCodeReaderView>(R.id.view_qr_code_reader).startCamera()
    }

    override fun onPause() {
        super.onPause()
        findViewById<QRCodeReaderView>(R.id.view_qr_code_reader).stopCamera()
    }

    override fun onDestroy() {
        super.onDestroy()
        web3?.shutdown()
    }

    override fun onBackPressed() {
        // Back while scanning closes the reader and shows the form again, without leaving the
        // screen.
        if (isQrEnabled) {
            val qrCodeReaderView = findViewById<QRCodeReaderView>(R.id.view_qr_code_reader)
            qrCodeReaderView.visibility = View.GONE
            isQrEnabled = false
            findViewById<ScaleButton>(R.id.button_qr).visibility=View.VISIBLE
            findViewById<ScaleButton>(R.id.button_paste).visibility=View.VISIBLE
            findViewById<ScaleButton>(R.id.button_import_now).visibility=View.VISIBLE
            findViewById<TextView>(R.id.text_keep_private).visibility=View.VISIBLE
            findViewById<ScaleButton>(R.id.button_exit).visibility=View.VISIBLE
        }
        else{
            // The screen is finished explicitly before the default back handling runs.
            this.finish()
            super.onBackPressed()
        }
    }
    companion object {
        const val REQUEST_ID_MULTIPLE_PERMISSIONS = 1
    }
}
