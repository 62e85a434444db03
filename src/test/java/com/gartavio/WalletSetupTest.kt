/*
 * Drives the wallet setup screens under Robolectric, one user step at a time: each test launches
 * an activity, presses its buttons, then reads back the stored preferences, the Intent the screen
 * asked for, the latest toast or dialog. follow() chains screens by taking the Intent a finished
 * step started and launching the expected class with it, so a test can walk from start to PIN to
 * backup to wallet. The preference keys seen here are "two" for the encrypted key, "one" for the
 * encrypted PIN and "three" for the backup flag. setUp gives each test a freshly seeded chain
 * server and a back camera before any activity is built.
 */
package com.gartavio

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.gartavio.service.AESUtils
import com.gartavio.views.ImportActivity
import com.gartavio.views.MainActivity
import com.gartavio.views.PinActivity
import com.gartavio.views.PrivateActivity
import com.gartavio.views.StartActivity
import io.jaldazo.kit.customview.ScaleButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.web3j.crypto.Credentials
import stubs.ChainServer

/** Create, import, PIN, unlock, log out and key backup, screen by screen as a user goes. */
@RunWith(RobolectricTestRunner::class)
class WalletSetupTest {

    /**
     * Intents built with this context target the app's own activity classes, and its
     * SharedPreferences are the ones prefs() reads.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Reseeds the ledger for every test so nonces and balances do not carry over; the HTTP
        // server itself is started only on the first call.
        ChainServer.start()
        withCamera()
    }

    /**
     * Builds the activity through create, start and resume; with no intent given it gets a plain
     * explicit Intent with no extras.
     */
    private fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent ?: Intent(app, type)).setup().get()

    /** Starts the activity that the given one asked for, as Android would. */
    private fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        // Robolectric records each startActivity call and this takes the oldest one not yet read,
        // so it is null if the screen started nothing, and the next line then fails the test.
        val next = shadowOf(from).nextStartedActivity
        // Class names are compared because the recorded Intent carries only a ComponentName, not
        // the Class.
        assertEquals(type.name, next.component!!.className)
        // The recorded Intent is reused so its extras, such as screen and address, reach the new
        // activity as they would on a device.
        return launch(type, next)
    }

    /**
     * PinActivity branches on the "screen" extra, as the tests below show: start and import ask
     * for a new PIN twice, return unlocks the wallet, and main unlocks the key backup.
     */
    private fun pin(screen: String, address: String) =
        launch(PinActivity::class.java, Intent(app, PinActivity::class.java).putExtra("screen", screen).putExtra("address", address))

    /**
     * Clicks one keypad button per character; digit - '0' turns '0' to '9' into indexes 0 to 9 of
     * the list, so '4' presses button_four, and any other character gives an index outside the
     * list and throws.
     */
    private fun PinActivity.type(pin: String) = pin.forEach { digit ->
        val id = listOf(R.id.button_zero, R.id.button_one, R.id.button_two, R.id.button_three, R.id.button_four,
            R.id.button_five, R.id.button_six, R.id.button_seven, R.id.button_eight, R.id.button_nine)[digit - '0']
        findViewById<ScaleButton>(id).performClick()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The terms box must be ticked before create or import goes on, as startErrorPaths shows, so
     * most flows begin from this helper.
     */
    private fun startTicked(): StartActivity = launch(StartActivity::class.java).also {
        it.findViewById<CheckBox>(R.id.check_text2).isChecked = true
    }

    @Test
    fun createDerivesAKeyAndAsksForAPin() {
        val start = startTicked()
        // Creating writes a new encrypted key under "two" and starts PinActivity with screen start
        // and that key's address.
        start.findViewById<ScaleButton>(R.id.button_create).performClick()
        val pin = follow(start, PinActivity::class.java)
        assertEquals("start", pin.intent.getStringExtra("screen"))
        // The key is random, so the expected address is derived again from the stored key rather
        // than compared with a constant.
        val key = AESUtils.decrypt(prefs().getString("two", null))
        assertEquals(Credentials.create(key).address, pin.intent.getStringExtra("address"))
        assertEquals("Choose a PIN to protect your wallet", pin.text(R.id.text_instructions))
        // The start screen finishes itself, so it does not stay on the back stack behind the PIN
        // screen.
        assertTrue(start.isFinishing)
    }

    @Test
    fun termsDialogOpensFromStart() {
        // The link opens an AlertDialog; latestDialogTexts gathers every text it shows, so the
        // title is found wherever it sits in the layout.
        launch(StartActivity::class.java).findViewById<TextView>(R.id.text_tos).performClick()
        assertTrue(latestDialogTexts().contains("Terms of service?"))
    }

    @Test
    fun importStoresTheTypedKeyAndAsksForAPin() {
        val start = startTicked()
        start.findViewById<ScaleButton>(R.id.button_import_now).performClick()
        val import = follow(start, ImportActivity::class.java)
        import.findViewById<EditText>(R.id.text_privateKey).setText(" $KEY_A ")
        import.findViewById<ScaleButton>(R.id.button_import_now).performClick()
        val pin = follow(import, PinActivity::class.java)
        assertEquals("import", pin.intent.getStringExtra("screen"))
        // ADDRESS_A is the address of KEY_A, so this checks that the typed key was parsed and not
        // only stored.
        assertEquals(ADDRESS_A, pin.intent.getStringExtra("address"))
        // The key was typed with a space on each side, yet the stored value equals KEY_A, so the
        // import screen trims it before storing.
        assertEquals(KEY_A, AESUtils.decrypt(prefs().getString("two", null)))
    }

    @Test
    fun importPastesTheClipboard() {
        val import = launch(ImportActivity::class.java)
        // The clipboard is filled after the screen has opened, so the paste button reads it when
        // pressed, not at launch.
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("key", KEY_A))
        import.findViewById<ScaleButton>(R.id.button_paste).performClick()
        assertEquals(KEY_A, import.text(R.id.text_privateKey))
    }

    @Test
    fun pinFromCreationIsStoredThenTheKeyIsShown() {
        // Only the key is stored, as creation leaves it, with no PIN and no backup flag yet.
        prefs().edit().putString("two", AESUtils.encrypt(KEY_A)).commit()
        val pin = pin("start", ADDRESS_A)
        pin.type("1234")
        // Four digits end the first entry and only switch the prompt to ask for confirmation.
        assertEquals("Enter the PIN again", pin.text(R.id.text_instructions))
        pin.type("1234")
        // Once the second entry matches, the PIN is stored encrypted under "one".
        assertEquals("1234", AESUtils.decrypt(prefs().getString("one", null)))
        // After creation the backup screen follows, still with screen start, which lets it open
        // the wallet afterwards as backupAfterCreationNeedsTheBoxThenOpensTheWallet shows.
        val private = follow(pin, PrivateActivity::class.java)
        assertEquals("start", private.intent.getStringExtra("screen"))
    }

    @Test
    fun pinFromImportOpensTheWallet() {
        val pin = pin("import", ADDRESS_A)
        pin.type("4321")
        pin.type("4321")
        // Coming from import, the backup flag is set to yes at once and the wallet opens directly;
        // only the Intent is checked, MainActivity is not launched.
        assertEquals("yes", prefs().getString("three", null))
        val next = shadowOf(pin).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(ADDRESS_A, next.getStringExtra("address"))
    }

    @Test
    fun mismatchedPinStartsOver() {
        val pin = pin("start", ADDRESS_A)
        pin.type("1234")
        pin.type("5678")
        // A second entry that differs shows "mismatched" and stores no PIN; the next two entries
        // then count as a fresh first and second entry.
        assertEquals("mismatched", pin.text(R.id.text_instructions))
        assertNull(prefs().getString("one", null))
        pin.type("5678")
        pin.type("5678")
        assertEquals("5678", AESUtils.decrypt(prefs().getString("one", null)))
    }

    @Test
    fun backIsIgnoredWhileChoosingThePin() {
        val pin = pin("import", ADDRESS_A)
        // onBackPressed is called directly; with screen import the key is stored but no PIN yet,
        // and the screen stays open.
        pin.onBackPressed()
        assertFalse(pin.isFinishing)
    }

    @Test
    fun unlockWithTheRightPinOpensTheWallet() {
        storeWallet()
        val start = launch(StartActivity::class.java)
        // With a stored wallet, StartActivity does not wait for its buttons and starts PinActivity
        // with screen return.
        val pin = follow(start, PinActivity::class.java)
        assertEquals("return", pin.intent.getStringExtra("screen"))
        assertEquals("Enter your PIN", pin.text(R.id.text_instructions))
        // In return mode a single entry is checked against the stored PIN, with no confirmation
        // round.
        pin.type("1234")
        val next = shadowOf(pin).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(ADDRESS_A, next.getStringExtra("address"))
    }

    @Test
    fun unlockWithAWrongPinSaysMismatched() {
        storeWallet()
        val pin = pin("return", "null")
        pin.type("9999")
        assertEquals("mismatched", pin.text(R.id.text_instructions))
        assertNull(shadowOf(pin).nextStartedActivity)
    }

    @Test
    fun logoutClearsTheWallet() {
        storeWallet()
        val pin = pin("return", "null")
        pin.findViewById<TextView>(R.id.text_logout).performClick()
        // Logout asks for confirmation first; the positive button clears every preference, key,
        // PIN and flag alike, and returns to the start screen.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(prefs().all.isEmpty())
        assertEquals(StartActivity::class.java.name, shadowOf(pin).nextStartedActivity.component!!.className)
    }

    @Test
    fun backupAfterCreationNeedsTheBoxThenOpensTheWallet() {
        storeWallet()
        // Removing "three" leaves a wallet whose key is marked as not backed up, as right after
        // creation.
        prefs().edit().remove("three").commit()
        val private = launch(PrivateActivity::class.java,
            Intent(app, PrivateActivity::class.java).putExtra("screen", "start").putExtra("address", ADDRESS_A))
        assertEquals(KEY_A, private.text(R.id.text_private_key))
        // FLAG_SECURE keeps the shown key out of screenshots and the recent-apps thumbnail.
        assertTrue(private.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // Done without the box ticked shows a toast and neither sets the flag nor starts the
        // wallet.
        private.findViewById<ScaleButton>(R.id.button_done).performClick()
        assertEquals("Check the box to continue!", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(private).nextStartedActivity)

        private.findViewById<CheckBox>(R.id.check_text2).isChecked = true
        private.findViewById<ScaleButton>(R.id.button_done).performClick()
        assertEquals("yes", prefs().getString("three", null))
        assertEquals(ADDRESS_A, shadowOf(private).nextStartedActivity.getStringExtra("address"))
    }

    @Test
    fun backupFromTheWalletAsksThePinAndOnlyCloses() {
        storeWallet()
        // Screen main asks for the stored PIN once before the key is shown.
        val pin = pin("main", ADDRESS_A)
        assertEquals("Enter your PIN to see your private key", pin.text(R.id.text_instructions))
        pin.type("1234")
        val private = follow(pin, PrivateActivity::class.java)
        assertEquals("main", private.intent.getStringExtra("screen"))
        private.findViewById<CheckBox>(R.id.check_text2).isChecked = true
        private.findViewById<ScaleButton>(R.id.button_done).performClick()
        // From the wallet, done only finishes the backup screen and starts nothing new.
        assertTrue(private.isFinishing)
        assertNull(shadowOf(private).nextStartedActivity)
    }

    @Test
    fun startErrorPaths() {
        val start = launch(StartActivity::class.java)
        start.findViewById<ScaleButton>(R.id.button_create).performClick()
        assertEquals("Check the box before creating a wallet!", ShadowToast.getTextOfLatestToast())
        start.findViewById<ScaleButton>(R.id.button_import_now).performClick()
        assertEquals("Check the box before importing a wallet!", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(start).nextStartedActivity)

        // With no active network, create shows the Internet Required dialog and no key is stored.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        start.findViewById<CheckBox>(R.id.check_text2).isChecked = true
        start.findViewById<ScaleButton>(R.id.button_create).performClick()
        assertTrue(latestDialogTexts().contains("Internet Required"))
        assertNull(prefs().getString("two", null))
    }

    @Test
    fun importErrorPaths() {
        val import = launch(ImportActivity::class.java)
        import.findViewById<EditText>(R.id.text_privateKey).setText("1")
        import.findViewById<ScaleButton>(R.id.button_import_now).performClick()
        // A one-character entry is refused with an error on the field and nothing is started.
        assertEquals("Enter your private key", import.findViewById<EditText>(R.id.text_privateKey).error.toString())
        assertNull(shadowOf(import).nextStartedActivity)
        // The error is cleared first, so the next assertion passes only if the second press sets
        // it again.
        val key = import.findViewById<EditText>(R.id.text_privateKey).apply { error = null; setText("not a key") }
        import.findViewById<ScaleButton>(R.id.button_import_now).performClick()
        assertEquals("Enter your private key", key.error.toString())
        assertNull(prefs().getString("two", null))
        assertNull(shadowOf(import).nextStartedActivity)

        import.findViewById<ScaleButton>(R.id.button_exit).performClick()
        // Exit goes back to the start screen and closes the import screen.
        assertEquals(StartActivity::class.java.name, shadowOf(import).nextStartedActivity.component!!.className)
        assertTrue(import.isFinishing)
    }
}
