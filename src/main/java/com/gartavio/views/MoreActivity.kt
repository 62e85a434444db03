/*
 * Shows a screen listing other apps. Tapping one launches it if it is installed, or otherwise
 * opens its store page. onCreate wires every image button and its matching text label to openApp
 * with the same package name. A separate close button ends the activity.
 */
package com.gartavio.views

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.gartavio.R

import io.jaldazo.kit.customview.ScaleButton
import io.jaldazo.kit.extension.shrinkOnTouch

class MoreActivity : AppCompatActivity() {

    private var sharedPref: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_more_games)
        // The !! throws when the theme supplies no action bar, and the empty catch swallows that
        // so the rest of setup still runs.
        try { this.supportActionBar!!.hide() } catch (e: NullPointerException) { }

        sharedPref = getSharedPreferences("com.phmwallet.prefs", Context.MODE_PRIVATE)

        // finish() removes this activity, returning to whatever screen started it.
        findViewById<ScaleButton>(R.id.button_close2).setOnClickListener {
            finish()
        }

        // Each app appears as an icon and a label. Both get the touch effect and both call openApp
        // with the same package name, so a changed name must be edited in both listeners.
        findViewById<ImageButton>(R.id.button_wallet).apply { shrinkOnTouch() }.setOnClickListener {
            openApp("com.cloud.earning")
        }
        findViewById<TextView>(R.id.text_pht_wallet).apply { shrinkOnTouch() }.setOnClickListener {
            openApp("com.cloud.earning")
        }

        findViewById<ImageButton>(R.id.button_ct).apply { shrinkOnTouch() }.setOnClickListener {
            openApp("com.cryptotreasures")
        }
        findViewById<TextView>(R.id.text_ct).apply { shrinkOnTouch() }.setOnClickListener {
            openApp("com.cryptotreasures")
        }

        findViewById<ImageButton>(R.id.button_cp).apply { shrinkOnTouch() }.setOnClickListener {
            openApp("com.cryptoplanet")
        }
        findViewById<TextView>(R.id.text_cp).apply { shrinkOnTouch() }.setOnClickListener {
            openApp("com.cryptoplanet")
        }

        findViewById<ImageButton>(R.id.button_co2).apply { shrinkOnTouch() }.setOnClickListener {
            openApp("com.co2game")
        }
        findViewById<TextView>(R.id.text_co2).apply { shrinkOnTouch() }.setOnClickListener {
            openApp("com.co2game")
        }

        findViewById<ImageButton>(R.id.button_cc3).apply { shrinkOnTouch() }.setOnClickListener {
            openApp("com.crypto.connect3")
        }
        findViewById<TextView>(R.id.text_cc3).apply { shrinkOnTouch() }.setOnClickListener {
            openApp("com.crypto.connect3")
        }
    }

    private fun openApp(packageName: String) {
        // getLaunchIntentForPackage yields null when the package is not installed or exposes no
        // launcher activity; that null is what selects the store fallback below.
        var intent = this.packageManager?.getLaunchIntentForPackage(packageName)
        // Tags the intent with the launcher category, as a home-screen launch carries.
        if (intent != null) intent.addCategory(Intent.CATEGORY_LAUNCHER)
        if (intent != null) {
            startActivity(intent)
        } else {
            // App not installed: open its Play Store page instead
            intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            )
            startActivity(intent)
        }
    }
}
