/*
 * Tests the receive, info and more screens under Robolectric by clicking each control and
 * inspecting what it produced: clipboard content, toasts, dialogs, or the next started intent.
 * `install` fakes an installed app in the shadow package manager so tests can choose between an
 * app being launched and its store page being opened. `store` builds the expected store URL for a
 * package. On the receive screen, the shown QR image is decoded back with ZXing to prove it
 * encodes the address.
 */
package com.gartavio

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.gartavio.views.InfoActivity
import com.gartavio.views.MoreActivity
import com.gartavio.views.ReceiveActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReceiveInfoMoreTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * This is the store page URL expected for any package that is not installed.
     */
    private fun store(pkg: String) = "https://play.google.com/store/apps/details?id=$pkg"

    /** Puts an app with a launcher activity on the device. */
    private fun install(pkg: String) {
        // The app is registered with an activity that carries a MAIN/LAUNCHER filter, so a
        // launcher query for the package finds it.
        val component = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test
    fun receiveShowsCopiesAndSharesTheAddress() {
        val activity = Robolectric.buildActivity(ReceiveActivity::class.java,
            Intent(app, ReceiveActivity::class.java).putExtra("address", ADDRESS_A)).setup().get()
        assertEquals(ADDRESS_A, activity.findViewById<TextView>(R.id.text_wallet_key).text.toString())
        val bitmap = (activity.findViewById<ImageView>(R.id.image_qr_code).drawable as BitmapDrawable).bitmap
        // The bitmap's ARGB pixels are copied into an int array, which ZXing's RGBLuminanceSource
        // can read.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
        // The decoded QR text must equal the displayed address exactly.
        assertEquals(ADDRESS_A, decoded.text)

        activity.findViewById<View>(R.id.button_copy).performClick()
        // After a copy, the clipboard's first item holds the address.
        assertEquals(ADDRESS_A, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        assertEquals("PHT address copied successfully!", ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.button_share).performClick()
        // Share starts a chooser that wraps the actual share intent, so the address is checked
        // inside EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(ADDRESS_A))
    }

    @Test
    fun infoShowsTheVersionAndOpensEachLink() {
        // Only the exchange app is installed here, so its controls launch the package, while every
        // link in the map opens a URL.
        install("com.probit.app.android2.release.global")
        val controller = Robolectric.buildActivity(InfoActivity::class.java,
            Intent(app, InfoActivity::class.java).putExtra("address", ADDRESS_A)).setup()
        val activity = controller.get()
        assertEquals("Version 1.2", activity.findViewById<TextView>(R.id.text_version).text.toString())
        val links = mapOf(
            R.id.button_etherscan to "https://etherscan.io/address/$ADDRESS_A", R.id.text_escan to "https://etherscan.io/address/$ADDRESS_A",
            R.id.text_etherscan to "https://etherscan.io/",
            R.id.button_site to "https://walletco.example", R.id.text_site to "https://walletco.example",
            R.id.button_rate to store("com.gartavio"), R.id.text_rate to store("com.gartavio"),
            R.id.img_facebook to "https://www.facebook.com/walletco", R.id.img_twitter to "https://twitter.com/walletco",
            R.id.img_instagram to "https://www.instagram.com/walletco/", R.id.img_reddit to "https://www.reddit.com/r/walletco/",
            R.id.img_discord to "https://discord.gg/walletco", R.id.img_telegram to "https://t.me/walletco",
            R.id.img_linkedin to "https://www.linkedin.com/company/walletco", R.id.img_youtube to "https://www.youtube.com/walletco",
            R.id.img_bitcointalk to "https://bitcointalk.org/index.php?topic=1234567", R.id.img_steemit to "https://steemit.com/@walletco",
            R.id.img_medium to "https://medium.com/@walletco"
        )
        // Each click is checked against the very next started intent, which nextStartedActivity
        // removes from the queue, so every assert sees only its own click.
        links.forEach { (id, url) ->
            activity.findViewById<View>(id).performClick()
            assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
        }
        for (id in listOf(R.id.button_probit, R.id.text_probit)) {
            activity.findViewById<View>(id).performClick()
            // Because the package is installed, the started intent targets that package instead of
            // a store page.
            assertEquals("com.probit.app.android2.release.global", shadowOf(activity).nextStartedActivity.`package`)
        }
        for (id in listOf(R.id.button_more, R.id.text_more)) {
            activity.findViewById<View>(id).performClick()
            // Both More controls open MoreActivity explicitly by class name.
            assertEquals(MoreActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
        for (id in listOf(R.id.button_terms, R.id.text_terms)) {
            activity.findViewById<View>(id).performClick()
            assertEquals("Terms of service?", latestDialogTexts().first())
            // The dialog is dismissed so the second click's dialog becomes the latest one checked.
            ShadowDialog.getLatestDialog().dismiss()
        }
        activity.findViewById<View>(R.id.button_close).performClick()
        // Close finishes the info screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun infoExchangeWithoutItsAppOpensTheStore() {
        val activity = Robolectric.buildActivity(InfoActivity::class.java,
            Intent(app, InfoActivity::class.java).putExtra("address", ADDRESS_A)).setup().get()
        activity.findViewById<View>(R.id.text_probit).performClick()
        // Without the exchange app installed, the same control opens that app's store page.
        assertEquals(store("com.probit.app.android2.release.global"), shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun infoSupportMailsOnlyWhereAMailAppAnswers() {
        val activity = Robolectric.buildActivity(InfoActivity::class.java,
            Intent(app, InfoActivity::class.java).putExtra("address", ADDRESS_A)).setup().get()
        activity.findViewById<View>(R.id.button_support).performClick()
        // No app answers mailto, so support starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)

        // Registers a compose activity for SENDTO with a mailto scheme, so a support mail can now
        // resolve.
        val mail = ComponentName("com.example.mail", "com.example.mail.Compose")
        shadowOf(app.packageManager).addActivityIfNotPresent(mail)
        shadowOf(app.packageManager).addIntentFilterForActivity(mail,
            IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
        activity.findViewById<View>(R.id.text_support).performClick()
        val sent = shadowOf(activity).nextStartedActivity
        // The intent's data is a bare "mailto:" and the recipient travels in EXTRA_EMAIL.
        assertEquals("mailto:", sent.dataString)
        assertEquals(listOf("contact@walletco.example"), sent.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
    }

    @Test
    fun moreOpensEachAppOrItsStorePage() {
        // Only com.cryptoplanet is installed, so its two controls launch it and every other app's
        // controls open its store page.
        install("com.cryptoplanet")
        val activity = Robolectric.buildActivity(MoreActivity::class.java).setup().get()
        val apps = mapOf(
            "com.cloud.earning" to listOf(R.id.button_wallet, R.id.text_pht_wallet),
            "com.cryptotreasures" to listOf(R.id.button_ct, R.id.text_ct),
            "com.cryptoplanet" to listOf(R.id.button_cp, R.id.text_cp),
            "com.co2game" to listOf(R.id.button_co2, R.id.text_co2),
            "com.crypto.connect3" to listOf(R.id.button_cc3, R.id.text_cc3)
        )
        apps.forEach { (pkg, ids) ->
            ids.forEach { id ->
                activity.findViewById<View>(id).performClick()
                val next = shadowOf(activity).nextStartedActivity
                // Each listed app has two controls, and both must give the same result.
                if (pkg == "com.cryptoplanet") assertEquals(pkg, next.`package`) else assertEquals(store(pkg), next.dataString)
            }
        }
        activity.findViewById<View>(R.id.button_close2).performClick()
        // The second close button finishes the more screen.
        assertTrue(activity.isFinishing)
    }
}
