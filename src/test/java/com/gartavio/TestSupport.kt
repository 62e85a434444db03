package com.gartavio

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.gartavio.service.AESUtils
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import java.math.BigInteger
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.web3j.crypto.Credentials
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.TransactionEncoder
import org.web3j.utils.Numeric
import stubs.ChainServer

/** Seeded in stubs/resources/chain-ledger.json: 1.5 ETH and 12345.00 PHM. */
const val KEY_A = "0x1111111111111111111111111111111111111111111111111111111111111111"
const val ADDRESS_A = "0x19e7e376e7c213b7e7e7e46cc70a5dd086daff2a"
/** Seeded with 0.01 ETH and 1.00 PHM. */
const val ADDRESS_B = "0x1563915e194d8cfba1943570603f7606a3115508"

fun prefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("com.phmwallet.prefs", Context.MODE_PRIVATE)

/** A wallet as the app leaves it after import and PIN: key, PIN and backup flag stored. */
fun storeWallet(key: String = KEY_A, pin: String = "1234") {
    prefs().edit().putString("two", AESUtils.encrypt(key)).putString("one", AESUtils.encrypt(pin)).putString("three", "yes").commit()
}

/** Runs the main looper until the condition holds: answers from the servers arrive on other threads first. */
fun idleUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("condition not reached in $timeoutMillis ms")
        Thread.sleep(10)
    }
}

/** Every text shown in the dialog that opened last: title, message and buttons. */
fun latestDialogTexts(): List<String> {
    val dialog = ShadowDialog.getLatestDialog() ?: return emptyList()
    return if (dialog.isShowing) shownTexts(dialog.window!!.decorView) else emptyList()
}

/** The texts that the view and its children show, in layout order. */
fun shownTexts(view: View): List<String> = when {
    view is TextView && view.isShown && view.text.isNotEmpty() -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Presses a button of the dialog that opened last (DialogInterface.BUTTON_POSITIVE or _NEGATIVE). */
fun pressDialogButton(which: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The value stored at this node of the realtime database stand-in, read as the app reads it. */
fun DatabaseReference.value(): Any? {
    var snapshot: DataSnapshot? = null
    addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            snapshot = dataSnapshot
        }

        override fun onCancelled(databaseError: DatabaseError) {}
    })
    shadowOf(Looper.getMainLooper()).idle()
    return snapshot!!.value
}

/** Sends ETH from the seeded wallet A to B straight to the chain stand-in; returns the hash. */
fun sendFromA(valueWei: String = "1000"): String {
    val tx = RawTransaction.createEtherTransaction(
        BigInteger.valueOf(ChainServer.ledger.nonce(ADDRESS_A)), BigInteger.valueOf(20_000_000_000), BigInteger.valueOf(21_000), ADDRESS_B, BigInteger(valueWei)
    )
    return ChainServer.ledger.send(Numeric.toHexString(TransactionEncoder.signMessage(tx, Credentials.create(KEY_A))))
}

/** The device has a back camera, which the QR readers of the import and send screens need. */
fun withCamera() {
    shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
}
