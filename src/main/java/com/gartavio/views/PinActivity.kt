/*
 * Runs the wallet's PIN screen: an on-screen number pad feeds key events into a PinCodeView, and
 * each completed PIN reaches onPinEntered. If an encrypted PIN is stored under "one", the entry is
 * checked against it and the app moves on. If not, the first entry is held in codeOne and a second
 * matching entry is stored as the new PIN. The "screen" extra from the launching activity sets the
 * instructions text, whether logout shows, whether back works and which activity opens on success.
 */
package com.gartavio.views

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.ralrirel.devs.pincodeview.PinCodeView
import com.ralrirel.devs.pincodeview.core.Listeners
import com.gartavio.R
import com.gartavio.service.AESUtils

import io.jaldazo.kit.customview.ScaleButton
import io.jaldazo.kit.extension.delay
import io.jaldazo.kit.extension.hideSoftKeyboard

import org.web3j.crypto.Credentials
import org.web3j.protocol.Web3j
import org.web3j.protocol.http.HttpService

/**
 * The activity is its own entered, re-enter and mismatch listener; onCreate registers it on the
 * PinCodeView.
 */
class PinActivity: AppCompatActivity(), Listeners.PinEnteredListener, Listeners.PinReEnterListener, Listeners.PinMismatchListener {


    /**
     * Opened in onCreate. Keys used here: "one" holds the encrypted PIN, "two" holds the encrypted
     * wallet key, and "three" is set to "yes" after an import.
     */
    var sharedPref: SharedPreferences? = null

    /**
     * Built only on the unlock path and shut down right after MainActivity is started.
     */
    private var web3: Web3j? = null
    /**
     * Handled values are "start", "import" and "main"; any other value is treated as a plain
     * unlock.
     */
    private var screenID = ""
    private var theAddress =""
    private var wallet = ""
    /**
     * -1 means no first entry has been taken yet. The PIN is stored as an Int, so "0042" becomes
     * 42 and the two entries are compared as numbers.
     */
    private var codeOne = -1
    private var codeTwo = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pin)

        // With no action bar supportActionBar is null, and the !! throws; catching that lets the
        // screen load anyway.
        try {
            supportActionBar!!.hide()
        }
        catch( e: NullPointerException) {
        }

        sharedPref = this.getSharedPreferences("com.phmwallet.prefs",Context.MODE_PRIVATE)

        // Both extras are required; if either is missing, the !! throws and the activity fails in
        // onCreate.
        screenID = intent.getStringExtra("screen")!!
        theAddress = intent.getStringExtra("address")!!

        // Logout stays visible only for the plain unlock case (the else branch).
        if (screenID == "start" || screenID == "import"){
            findViewById<TextView>(R.id.text_instructions).text = getString(R.string.enter_protect)
            findViewById<TextView>(R.id.text_logout).visibility = View.GONE
        }
        else if (screenID == "main") {
            findViewById<TextView>(R.id.text_instructions).text = getString(R.string.enter_the_pin_main)
            findViewById<TextView>(R.id.text_logout).visibility = View.GONE
        }
        else {
            findViewById<TextView>(R.id.text_instructions).text = getString(R.string.enter_the_pin)
        }

        findViewById<PinCodeView>(R.id.pinCodeView).setPinEnteredListener(this)
        findViewById<PinCodeView>(R.id.pinCodeView).setPinReEnterListener(this)
        findViewById<PinCodeView>(R.id.pinCodeView).setPinMismatchListener(this)

        // Focuses the PinCodeView after 30 ms, then after another 100 ms hides any soft keyboard
        // that focus may raise, leaving the on-screen pad as the input.
        delay(30) {
            findViewById<PinCodeView>(R.id.pinCodeView).requestFocus()
            delay(100) {
                findViewById<PinCodeView>(R.id.pinCodeView).hideSoftKeyboard()
            }
        }

        // BUTTONS CODE

        setupPadButtons()

        // Confirming clears every stored preference, including the PIN and the wallet, then
        // returns to StartActivity and closes this screen.
        findViewById<TextView>(R.id.text_logout).setOnClickListener {


            val builder = AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog)
            builder.setTitle("Logout?")
            builder.setMessage("Your existing wallet will be lost unless you backed up your private key.")
            builder.setPositiveButton(android.R.string.yes) { _, _ ->
                sharedPref!!.edit().clear().apply()
                val intent = Intent(this, StartActivity::class.java)
                startActivity(intent)
                finish()
            }
            builder.setNegativeButton(android.R.string.no) { _, _ ->
            }
            builder.show()
        }
    }


    /**
     * Each digit button sends a synthetic key-down event (action 0) for its keycode to the
     * PinCodeView, just as a hardware key would. The X button clears the whole entry, and
     * backspace sends KEYCODE_DEL.
     */
    private fun setupPadButtons() {
        this.findViewById<ScaleButton>(R.id.button_one).setOnClickListener {
            findViewById<PinCodeView>(R.id.pinCodeView).dispatchKeyEvent(KeyEvent(0, 0, 0, KeyEvent.KEYCODE_1, 0))
        }
        this.findViewById<ScaleButton>(R.id.button_two).setOnClickListener {
            findViewById<PinCodeView>(R.id.pinCodeView).dispatchKeyEvent(KeyEvent(0, 0, 0, KeyEvent.KEYCODE_2, 0))
        }
        this.findViewById<ScaleButton>(R.id.button_three).setOnClickListener {
            findViewById<PinCodeView>(R.id.pinCodeView).dispatchKeyEvent(KeyEvent(0, 0, 0, KeyEvent.KEYCODE_3, 0))
        }
        this.findViewById<ScaleButton>(R.id.button_four).setOnClickListener {
            findViewById<PinCodeView>(R.id.pinCodeView).dispatchKeyEvent(KeyEvent(0, 0, 0, KeyEvent.KEYCODE_4, 0))
        }
        this.findViewById<ScaleButton>(R.id.button_five).setOnClickListener {
            findViewById<PinCodeView>(R.id.pinCodeView).dispatchKeyEvent(KeyEvent(0, 0, 0, KeyEvent.KEYCODE_5, 0))
        }
        this.findViewById<ScaleButton>(R.id.button_six).setOnClickListener {
            findViewById<PinCodeView>(R.id.pinCodeView).dispatchKeyEvent(KeyEvent(0, 0, 0, KeyEvent.KEYCODE_6, 0))
        }
        this.findViewById<ScaleButton>(R.id.button_seven).setOnClickListener {
            findViewById<PinCodeView>(R.id.pinCodeView).dispatchKeyEvent(KeyEvent(0, 0, 0, KeyEvent.KEYCODE_7, 0))
        }
        this.findViewById<ScaleButton>(R.id.button_eight).setOnClickListener {
            findViewById<PinCodeView>(R.id.pinCodeView).dispatchKeyEvent(KeyEvent(0, 0, 0, KeyEvent.KEYCODE_8, 0))
        }
        this.findViewById<ScaleButton>(R.id.button_nine).setOnClickListener {
            findViewById<PinCodeView>(R.id.pinCodeView).dispatchKeyEvent(KeyEvent(0, 0, 0, KeyEvent.KEYCODE_9, 0))
        }
        this.findViewById<ScaleButton>(R.id.button_zero).setOnClickListener {
            findViewById<PinCodeView>(R.id.pinCodeView).dispatchKeyEvent(KeyEvent(0, 0, 0, KeyEvent.KEYCODE_0, 0))
        }
        this.findViewById<ScaleButton>(R.id.button_ex).setOnClickListener {
            findViewById<PinCodeView>(R.id.pinCodeView).clear()
        }
        this.findViewById<ScaleButton>(R.id.button_backspace).setOnClickListener {
            findViewById<PinCodeView>(R.id.pinCodeView).dispatchKeyEvent(KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0))
        }
    }


//****************************
// LISTENERS                 *
//****************************

    override fun onPinEntered(pinCode: String?) {

        // The "none" default means no PIN has been set, which routes the call into the
        // set-and-confirm branch below.
        val encryptedPin = sharedPref!!.getString("one", "none")

        if(encryptedPin != "none") {

            try {
                val decrypted = AESUtils.decrypt(encryptedPin)

                // The stored PIN is decrypted and compared as a string with the entry.
                if (decrypted == pinCode) {

                    // From the main screen, a correct PIN opens PrivateActivity in "main" mode
                    // with the address passed in.
                    if(screenID == "main"){

                        val intent = Intent(this, PrivateActivity::class.java)
                        intent.putExtra("screen", "main")
                        intent.putExtra("address", theAddress)
                        startActivity(intent)
                        finish()

                    }

                    else {

                        // On unlock, the decrypted "two" value is given to Credentials.create as a
                        // private key, and the address it derives is passed to MainActivity.
                        web3 = Web3j.build(HttpService(getString(R.string.node_url)))

                        val encryptedWallet = sharedPref!!.getString("two", "none")
                        wallet = AESUtils.decrypt(encryptedWallet)
                        val credentials = Credentials.create(wallet)

                        val intent = Intent(this, MainActivity::class.java)
                        intent.putExtra("address", credentials.address.toString())
                        startActivity(intent)

                        web3!!.shutdown()
                        finish()
                    }

                } else {
                    // Wrong PIN: shows the mismatch text, resets the view, and blanks the text
                    // after 1000 ms so the user can try again.
                    findViewById<TextView>(R.id.text_instructions).text = getString(R.string.mismatched)
                    findViewById<PinCodeView>(R.id.pinCodeView).reset()
                    delay(1000) {
                        findViewById<TextView>(R.id.text_instructions).text = ""
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }


        }

        else {

            // A first entry already exists, so this call is the confirmation.
            if(codeOne != -1) {

                codeTwo = pinCode!!.toInt()

                // If the entries differ, both codes are reset, so the user must enter the PIN
                // twice again from the start.
                if (codeOne != codeTwo) {
                    onPinMismatch()
                    codeOne = -1
                    codeTwo = 0
                    findViewById<PinCodeView>(R.id.pinCodeView).clear()
                } else {

                    try {

                        // Once the encrypted PIN is saved under "one", later visits take the
                        // unlock branch.
                        val result = AESUtils.encrypt(pinCode)

                        val editor = sharedPref!!.edit()
                        editor.putString("one", result)
                        editor.apply()


                        // An imported wallet goes straight to MainActivity with the given address;
                        // the "start" flow goes to PrivateActivity in "start" mode.
                        if (screenID == "import") {

                            val editor2 = sharedPref!!.edit()
                            editor2.putString("three", "yes")
                            editor2.apply()

                            val intent = Intent(this, MainActivity::class.java)
                            intent.putExtra("address", theAddress)
                            startActivity(intent)
                            finish()

                        } else {

                            val intent = Intent(this, PrivateActivity::class.java)
                            intent.putExtra("screen", "start")
                            intent.putExtra("address", theAddress)
                            startActivity(intent)
                            finish()
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }

            else {

                // Keeps the first entry, asks for it again and clears the view for the second
                // call.
                codeOne = pinCode!!.toInt()
                findViewById<TextView>(R.id.text_instructions).text = getString(R.string.reenter)
                findViewById<PinCodeView>(R.id.pinCodeView).clear()
                onPinReEnterStarted()

            }
        }
    }

    /**
     * Intentionally empty; it is called after the first entry is taken.
     */
    override fun onPinReEnterStarted() {
    }

    /**
     * Used by the confirm step when the two entries differ; the text clears after 1000 ms.
     */
    override fun onPinMismatch() {
        findViewById<TextView>(R.id.text_instructions).text = getString(R.string.mismatched)
        findViewById<PinCodeView>(R.id.pinCodeView).reset()
        delay(1000) {
            findViewById<TextView>(R.id.text_instructions).text = ""
        }
    }

    /**
     * While a first PIN is being set ("start" or "import"), back is swallowed so the screen cannot
     * be left without a PIN.
     */
    override fun onBackPressed() {
        if(screenID == "start" || screenID == "import")
        {
            // disable back button!
        }
        else {
            super.onBackPressed()
        }
    }


}
