/*
 * Tests the QR button on the import and both send screens end to end: permission request, reader
 * shown over hidden controls, a synthetic camera frame decoded into the input field, and back
 * handling. `scan` runs the shared sequence against any activity given its field id and the
 * controls it must hide. `showToCamera` builds the frame by encoding text with ZXing, writing it
 * into the luminance plane of an NV21 buffer, and feeding it straight to the reader's preview
 * callback. Each test starts the stub chain server and camera in `setUp` before building its
 * activity.
 */
package com.gartavio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.widget.EditText
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.gartavio.views.ImportActivity
import com.gartavio.views.SendActivity
import com.gartavio.views.SendETHActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ChainServer

/** The QR button of the import and send screens, with Robolectric's camera as the device's. */
@RunWith(RobolectricTestRunner::class)
class QrScanTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ChainServer.start()
        // Installs the device camera the reader opens once permission is granted.
        withCamera()
    }

    /**
     * Camera permission first, then the reader over the hidden controls; a preview frame holding
     * the code fills the field and brings the controls back; back closes a reader left open.
     */
    private fun scan(activity: Activity, fieldId: Int, controlIds: List<Int>) {
        val reader = activity.findViewById<QRCodeReaderView>(R.id.view_qr_code_reader)
        val qrButton = activity.findViewById<View>(R.id.button_qr)
        qrButton.performClick()
        // Without permission, the first click only requests CAMERA, and exactly that one
        // permission; the reader stays hidden.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals(View.GONE, reader.visibility)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With permission granted, the same button now opens the reader.
        qrButton.performClick()
        assertEquals(View.VISIBLE, reader.visibility)
        // Every listed control must hide while the reader is on screen.
        controlIds.forEach { assertEquals(View.GONE, activity.findViewById<View>(it).visibility) }

        showToCamera(reader, ADDRESS_B)
        // The field is polled until it holds the scanned text, since decoding need not finish
        // within the call that delivered the frame.
        idleUntil { activity.findViewById<EditText>(fieldId).text.toString() == ADDRESS_B }
        assertEquals(View.GONE, reader.visibility)
        controlIds.forEach { assertEquals(View.VISIBLE, activity.findViewById<View>(it).visibility) }

        // The reader is reopened so back has an open reader to close.
        qrButton.performClick()
        activity.onBackPressed()
        // The first back press closes only the reader and restores the controls, leaving the
        // activity running.
        assertEquals(View.GONE, reader.visibility)
        controlIds.forEach { assertEquals(View.VISIBLE, activity.findViewById<View>(it).visibility) }
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        // With no reader open, back finishes the activity.
        assertTrue(activity.isFinishing)
    }

    /** Hands the reader one camera preview frame (NV21) whose luminance is the QR code of text. */
    private fun showToCamera(reader: QRCodeReaderView, text: String) {
        // Robolectric's SurfaceView has no Surface; the reader only checks that there is one.
        val surface = Surface()
        // The proxy answers getSurface with the new Surface and forwards every other SurfaceHolder
        // call to the reader's own holder.
        val holder = Proxy.newProxyInstance(SurfaceHolder::class.java.classLoader, arrayOf(SurfaceHolder::class.java)) { _, method, args ->
            if (method.name == "getSurface") surface else method.invoke(reader.holder, *(args ?: emptyArray()))
        } as SurfaceHolder
        reader.surfaceCreated(holder)
        // The reader chooses its preview size here, so the real width and height are read back
        // from its private fields rather than assumed from 480x640.
        reader.surfaceChanged(holder, 0, 480, 640)
        val width = QRCodeReaderView::class.java.getDeclaredField("mPreviewWidth").apply { isAccessible = true }.getInt(reader)
        val height = QRCodeReaderView::class.java.getDeclaredField("mPreviewHeight").apply { isAccessible = true }.getInt(reader)
        // The code is drawn as a square in the top-left corner, sized to the shorter side so it
        // fits the frame.
        val side = minOf(width, height)
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        // NV21 holds a full-size luma plane followed by chroma at a quarter resolution, so it is
        // width x height x 3/2 bytes; for example, 640x480 gives 307200 + 153600. Chroma is set to
        // 128 throughout.
        val frame = ByteArray(width * height * 3 / 2) { 128.toByte() }
        for (y in 0 until height) for (x in 0 until width) {
            // Dark modules get luma 0 and everything else 255, so pixels outside the code's square
            // read as white.
            frame[y * width + x] = if (x < side && y < side && code[x, y]) 0 else 255.toByte()
        }
        reader.onPreviewFrame(frame, null)
    }

    /**
     * The send screens are given ADDRESS_A as the sending wallet through the "address" extra.
     */
    private fun intent(type: Class<out Activity>) = Intent(app, type).putExtra("address", ADDRESS_A)

    @Test
    fun importScansTheKey() {
        val activity = Robolectric.buildActivity(ImportActivity::class.java).setup().get()
        // The import screen fills the private-key field, and these are the five controls it hides
        // behind the reader.
        scan(activity, R.id.text_privateKey,
            listOf(R.id.button_qr, R.id.button_paste, R.id.button_import_now, R.id.text_keep_private, R.id.button_exit))
    }

    @Test
    fun sendScansTheAddress() {
        val activity = Robolectric.buildActivity(SendActivity::class.java, intent(SendActivity::class.java)).setup().get()
        scan(activity, R.id.text_enter_address, listOf(R.id.button_qr, R.id.button_paste, R.id.button_send, R.id.button_exit,
            R.id.text_available_balance, R.id.text_fee, R.id.button_max, R.id.text_amount, R.id.button_why_fee))
    }

    @Test
    fun sendEthScansTheAddress() {
        val activity = Robolectric.buildActivity(SendETHActivity::class.java, intent(SendETHActivity::class.java)).setup().get()
        scan(activity, R.id.text_enter_address, listOf(R.id.button_qr, R.id.button_paste, R.id.button_send, R.id.button_exit,
            R.id.text_available_balance, R.id.text_fee, R.id.button_max, R.id.text_amount_eth, R.id.button_why_fee))
    }
}
