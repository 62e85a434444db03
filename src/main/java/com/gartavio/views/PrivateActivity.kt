/*
 * Shows the decrypted value stored under "two" on a window flagged secure against screenshots, and
 * lets the user leave by the done button only after ticking a checkbox. The "screen" extra decides
 * the exit path. With "start", the exit button is hidden and Back is ignored. With "main", done
 * just closes the screen. Any other value records "three" = "yes" and opens MainActivity with the
 * "address" extra. Both extras are read with !!, so they must be present.
 */
package com.gartavio.views

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.gartavio.R
import com.gartavio.service.AESUtils

import io.jaldazo.kit.customview.ScaleButton

class PrivateActivity : AppCompatActivity() {

    /**
     * Read in onCreate, the done handler and onBackPressed, so this one value steers all three.
     */
    private var screenID = ""
    private var theAddress = ""
    private var sharedPref: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        disableScreenshots()
        setContentView(R.layout.activity_private)

        try{
            // With a theme that has no action bar, supportActionBar is null and !! throws; the
            // catch then leaves the screen unchanged.
            supportActionBar!!.hide()
        }
        catch (e: NullPointerException){}

        sharedPref = this.getSharedPreferences("com.phmwallet.prefs", Context.MODE_PRIVATE)
        screenID = intent.getStringExtra("screen")!!
        theAddress = intent.getStringExtra("address")!!

        val privateKey = sharedPref!!.getString("two","none")
        val text: TextView = findViewById(R.id.text_private_key)

        text.text = AESUtils.decrypt(privateKey)

        if (screenID == "start"){
            val buttonExit: ScaleButton = findViewById(R.id.button_exit)
            buttonExit.visibility = View.GONE
        }

        findViewById<ScaleButton>(R.id.button_done).setOnClickListener {
            val check = findViewById<CheckBox>(R.id.check_text2)
            if (check.isChecked) {
                if (screenID == "main"){
                    finish()
                }
                else {
                    val editor = sharedPref!!.edit()
                    editor.putString("three", "yes")
                    editor.apply()

                    val i = Intent(this, MainActivity::class.java)
                    i.putExtra("address", theAddress)
                    startActivity(i)
                    finish()
                }
            }
            else{
                Toast.makeText(this, "Check the box to continue!", Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<ScaleButton>(R.id.button_exit).setOnClickListener {
            finish()
        }
    }

    private fun disableScreenshots(){
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onBackPressed() {
        // Back is ignored for "start", so ticking the box and pressing done is the only way
        // forward.
        if (screenID != "start"){
            super.onBackPressed()
        }
    }
}
