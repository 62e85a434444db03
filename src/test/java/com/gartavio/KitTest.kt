/*
 * Exercises the kit's view extensions and ScaleButton under Robolectric. Formatting helpers run
 * under a forced default locale and time zone. Glide loads are awaited until their callbacks fire
 * or a drawable appears. Click throttling runs against a TestScheduler installed as RxJava's
 * computation scheduler. Animations and layout run on a view placed in a real activity. Every
 * global a test changes is put back, either in a finally block or in tearDown, so later tests see
 * the defaults.
 */
package com.gartavio

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import io.jaldazo.kit.customview.ScaleButton
import io.jaldazo.kit.extension.aspectRatio
import io.jaldazo.kit.extension.btcSuffix
import io.jaldazo.kit.extension.delay
import io.jaldazo.kit.extension.eightDecimals
import io.jaldazo.kit.extension.eightDecimalsWithSuffix
import io.jaldazo.kit.extension.ethSuffix
import io.jaldazo.kit.extension.fadeIn
import io.jaldazo.kit.extension.fadeOut
import io.jaldazo.kit.extension.format
import io.jaldazo.kit.extension.getWidth
import io.jaldazo.kit.extension.goldSuffix
import io.jaldazo.kit.extension.hideSoftKeyboard
import io.jaldazo.kit.extension.goldSuffixClear
import io.jaldazo.kit.extension.isNetworkAvailable
import io.jaldazo.kit.extension.load
import io.jaldazo.kit.extension.loadBackground
import io.jaldazo.kit.extension.loadCenterCrop
import io.jaldazo.kit.extension.loadCircle
import io.jaldazo.kit.extension.loadFirebaseStorage
import io.jaldazo.kit.extension.loadFirebaseStorageCircle
import io.jaldazo.kit.extension.loadFitCenter
import io.jaldazo.kit.extension.minusPrefix
import io.jaldazo.kit.extension.onClick
import io.jaldazo.kit.extension.onClickFlip
import io.jaldazo.kit.extension.phmSuffix
import io.jaldazo.kit.extension.phmSuffixClear
import io.jaldazo.kit.extension.plusPrefix
import io.jaldazo.kit.extension.shrinkOnTouch
import io.jaldazo.kit.extension.startPulseAnimation
import io.jaldazo.kit.extension.toIso8601Utc
import io.jaldazo.kit.extension.toMilliseconds
import io.jaldazo.kit.extension.twoDecimals
import io.jaldazo.kit.extension.xpSuffix
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.io.File
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KitTest {

    /**
     * The Robolectric application; views built straight from it belong to no window.
     */
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // Removes the computation scheduler handler that clicksAreThrottled installs; left in
        // place, later throttles would run on a TestScheduler whose time never moves.
        RxJavaPlugins.reset()
    }

    /**
     * Glide needs a target size, and fixed 64x64 layout params give it one without attaching the
     * view to a window.
     */
    private fun sizedImage() = ImageView(app).apply { layoutParams = ViewGroup.LayoutParams(64, 64) }

    /** A view on a shown screen: animations and layout passes need one. */
    private fun attachedView(params: FrameLayout.LayoutParams): View {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // view below is attached and can be laid out and animated.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(view, params) })
        return view
    }

    /**
     * Writes an 8x8 PNG to a temp file, giving the path, circle and Uri loaders a real image to
     * decode; deleteOnExit removes it when the JVM ends.
     */
    private fun pngFile(): File = File.createTempFile("kit", ".png").apply {
        deleteOnExit()
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun scaleButtonUsesWindlassShrinksWhilePressedAndShowsItsState() {
        val button = ScaleButton(app)
        assertSame(ResourcesCompat.getFont(app, io.jaldazo.kit.R.font.windlass), button.typeface)
        // ACTION_DOWN must scale both axes to 0.9 and ACTION_UP must restore 1; the event times 0
        // and 10 only need to be in order.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertEquals(0.9f, button.scaleX)
        assertEquals(0.9f, button.scaleY)
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertEquals(1f, button.scaleX)

        // Both directions are checked: disabling gives md_grey_800 text and 0.6 alpha, and
        // enabling again gives settings_brown text and full alpha.
        button.isEnabled = false
        assertEquals(app.getColor(R.color.md_grey_800), button.currentTextColor)
        assertEquals(0.6f, button.alpha)
        button.isEnabled = true
        assertEquals(app.getColor(R.color.settings_brown), button.currentTextColor)
        assertEquals(1f, button.alpha)
    }

    @Test
    fun formatting() {
        val locale = Locale.getDefault()
        // GERMANY uses a comma as its decimal separator. The suffix helpers still print a dot
        // under it, so they do not follow the default locale, while eightDecimals below does.
        Locale.setDefault(Locale.GERMANY)
        try {
            assertEquals("12.50 PHM", 12.5.phmSuffix())
            assertEquals("1234.57", 1234.567.phmSuffixClear())
            assertEquals("0.12345679 BTC", 0.123456789.btcSuffix())
            assertEquals("1.50000000 ETH", 1.5.ethSuffix())
            // goldSuffix turns 2.5 into 2 while goldSuffixClear turns 3.5 into 4, which matches
            // round-half-even for both.
            assertEquals("2 GOLD", 2.5.goldSuffix())
            assertEquals("4", 3.5.goldSuffixClear())
            assertEquals(1.23, 1.234.twoDecimals(), 0.0)
            // minusPrefix shows 1.234 with two decimals, while plusPrefix keeps 1.5 as it is, so
            // the two differ in how many digits they print.
            assertEquals("-1.23", 1.234.minusPrefix())
            assertEquals("+1.5", 1.5.plusPrefix())
            // the device locale's separator, two to eight decimals
            assertEquals(",50", 0.5.eightDecimals())
            // 1.123456789 rounds at the eighth place to 1.12345679; 0.5 above shows that a zero
            // integer part is dropped and at least two decimals are kept.
            assertEquals("1,12345679 ETH", 1.123456789.eightDecimalsWithSuffix("ETH"))
        } finally {
            Locale.setDefault(locale)
        }
        // Outside the locale block, the Int overloads add their suffix or prefix with no decimals.
        assertEquals("5 PHM", 5.phmSuffix())
        assertEquals("5 XP", 5.xpSuffix())
        assertEquals("5 GOLD", 5.goldSuffix())
        assertEquals("+5", 5.plusPrefix())
        // toMilliseconds treats its Int as hours: 2 × 3600 × 1000 = 7,200,000.
        assertEquals(7_200_000, 2.toMilliseconds())

        val zone = TimeZone.getDefault()
        // Tokyo is UTC+9 with no daylight saving, so the same instant differs by exactly nine
        // hours: toIso8601Utc ignores the default zone, while format uses it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            // 86,400,000 ms is exactly one day after the epoch, which is 1970-01-02 00:00 in UTC.
            assertEquals("1970-01-02 00:00:00 +0000", Date(86_400_000).toIso8601Utc())
            assertEquals("1970-01-02 09:00", Date(86_400_000).format("yyyy-MM-dd HH:mm"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun glideLoadsResourcesAndFiles() {
        val image = sizedImage()
        var size: Pair<Int, Int>? = null
        // The success callback reports the loaded size, which must equal the drawable's intrinsic
        // size.
        image.load(R.drawable.phm_coin, { w, h -> size = w to h })
        // Glide delivers its result asynchronously, so the test waits for the flag instead of
        // idling the looper once.
        idleUntil { size != null }
        assertEquals(image.drawable.intrinsicWidth to image.drawable.intrinsicHeight, size)

        var failed = false
        // A load of this id must end in onFailure and not in success.
        sizedImage().load(0x7f7f0001, onFailure = { failed = true })
        idleUntil { failed }

        var cropped = false
        sizedImage().apply { loadCenterCrop(R.drawable.eth, onSuccess = { cropped = true }) }
        idleUntil { cropped }

        val file = pngFile()
        // A resource, a file path and a Uri go through four loaders, and each is checked only for
        // having set some drawable.
        val views = listOf(sizedImage().apply { loadFitCenter(R.drawable.arrowin) }, sizedImage().apply { load(file.absolutePath) },
            sizedImage().apply { loadCircle(file.absolutePath) }, sizedImage().apply { loadCircle(Uri.fromFile(file)) })
        idleUntil { views.all { it.drawable != null } }

        // loadBackground fills the view's background rather than an image, and hands the same view
        // back to its callback, which is checked with ===.
        val back = View(app).apply { layoutParams = ViewGroup.LayoutParams(64, 64) }
        var ready: View? = null
        back.loadBackground(R.drawable.icon_active) { ready = it }
        idleUntil { ready === back }
        assertNotNull(back.background)
        var drawableReady = false
        // The Drawable overload is checked only for reaching its callback.
        View(app).apply { layoutParams = ViewGroup.LayoutParams(64, 64) }.loadBackground(ColorDrawable(0xff00ff00.toInt())) { drawableReady = true }
        idleUntil { drawableReady }
    }

    @Test
    fun storageImagesLoadThroughGlideApp() {
        // A plain name, a circle crop and an empty name must each end with a drawable set.
        val stored = sizedImage().apply { loadFirebaseStorage("avatar.png") }
        val circle = sizedImage().apply { loadFirebaseStorageCircle("avatar.png") }
        val profile = sizedImage().apply { loadFirebaseStorageCircle("") }
        idleUntil { listOf(stored, circle, profile).all { it.drawable != null } }

        val unchanged = sizedImage().apply { setImageResource(R.drawable.eth) }
        val before: Drawable = unchanged.drawable
        // An empty or null name must leave the image untouched: assertSame checks that the very
        // same Drawable instance is still there after the looper drains.
        unchanged.loadFirebaseStorage("")
        unchanged.loadFirebaseStorage(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(before, unchanged.drawable)
    }

    @Test
    fun clicksAreThrottled() {
        val scheduler = TestScheduler()
        // With RxJava's computation scheduler routed to a TestScheduler, the throttle windows move
        // only through advanceTimeBy, so each click happens at an exact virtual time.
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
        val button = View(app)
        val flip = View(app)
        var clicks = 0
        var flips = 0
        button.onClick { clicks++ }
        flip.onClickFlip { flips++ }
        // Three rapid clicks at virtual time zero must count as one on each view.
        repeat(3) { button.performClick(); flip.performClick() }
        // At 550 ms the button click passes but the flip click is still held, so onClick's window
        // is at most 550 ms and onClickFlip's is longer. At 650 ms the flip click passes, which
        // caps its window at 650 ms.
        scheduler.advanceTimeBy(550, TimeUnit.MILLISECONDS)
        button.performClick()
        flip.performClick()
        assertEquals(2, clicks)
        assertEquals(1, flips)
        scheduler.advanceTimeBy(100, TimeUnit.MILLISECONDS)
        flip.performClick()
        assertEquals(2, flips)
    }

    @Test
    fun animations() {
        val view = attachedView(FrameLayout.LayoutParams(20, 20))
        // With changeVisibility, GONE is set only when the fade ends, so the view is still VISIBLE
        // right after the call; 200 ms of looper time covers the 100 ms duration.
        view.fadeOut(100, changeVisibility = true)
        assertEquals(View.VISIBLE, view.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(View.GONE, view.visibility)
        assertEquals(0f, view.alpha)

        view.fadeIn(100, changeVisibility = true)
        // fadeIn also changes visibility only at its end, so the view stays GONE until the looper
        // runs.
        assertEquals(View.GONE, view.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(1f, view.alpha)

        // Without changeVisibility the fade changes only alpha and leaves visibility as it is.
        view.fadeOut(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(View.VISIBLE, view.visibility)

        // startPulseAnimation returns its animator already started, set to repeat without end and
        // to reverse each cycle.
        val pulse = view.startPulseAnimation(100)
        // Robolectric runs an infinite animator once and keeps the count asked for
        assertEquals(ValueAnimator.INFINITE, shadowOf(pulse).actualRepeatCount)
        assertEquals(ValueAnimator.REVERSE, pulse.repeatMode)
        assertTrue(pulse.isStarted)
    }

    @Test
    fun shrinkOnTouchAndKeyboard() {
        val view = attachedView(FrameLayout.LayoutParams(20, 20))
        var clicked = false
        view.setOnClickListener { clicked = true }
        // shrinkOnTouch scales to 0.9 on DOWN and back on CANCEL or UP. The UP must still reach
        // the click listener, whose call View posts to the looper, which is why the looper is
        // idled before clicked is checked.
        view.shrinkOnTouch()
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertEquals(0.9f, view.scaleX)
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_CANCEL, 1f, 1f, 0))
        assertEquals(1f, view.scaleX)
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertEquals(1f, view.scaleY)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(clicked)

        val imm = app.getSystemService(InputMethodManager::class.java)
        // The keyboard is shown first, so that hiding it is a change the shadow can report.
        imm.showSoftInput(view, 0)
        view.hideSoftKeyboard()
        assertTrue(!shadowOf(imm).isSoftInputVisible)
    }

    @Test
    fun getWidthAddsTheEndMarginOnce() {
        // The reported width must be the view's 200 plus its marginEnd of 16, which is 216.
        val view = attachedView(FrameLayout.LayoutParams(200, 10).apply { marginEnd = 16 })
        val widths = mutableListOf<Int>()
        view.getWidth { widths.add(it) }
        shadowOf(Looper.getMainLooper()).idle()
        // A second global layout is dispatched by hand, and the list still holds only one value,
        // so the listener reports once and no more.
        view.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(listOf(216), widths)
    }

    @Test
    fun networkStateAndDelay() {
        assertTrue(app.isNetworkAvailable())
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Robolectric starts out connected. A DISCONNECTED network info and then no active network
        // at all must both count as unavailable.
        connectivity.setActiveNetworkInfo(
            org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        assertTrue(!app.isNetworkAvailable())
        connectivity.setActiveNetworkInfo(null)
        assertTrue(!app.isNetworkAvailable())

        var ran = false
        val start = SystemClock.uptimeMillis()
        // The 300 ms delay runs on the main looper. idle() runs only tasks already due, so the
        // block has not run yet; idleFor then moves the clock 300 ms forward.
        delay(300) { ran = true }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(!ran)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(ran)
        assertTrue(SystemClock.uptimeMillis() - start >= 300)
        // an exception in the block is printed, not thrown
        delay(0) { throw IllegalStateException("ignored") }
        // The test passes only if draining the looper does not rethrow the block's exception.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aspectRatioIsLongSideOverShortSide() {
        val metrics = app.resources.displayMetrics
        // Taking the longer side over the shorter makes the expected ratio at least 1, whichever
        // way the display is oriented.
        assertEquals(maxOf(metrics.widthPixels, metrics.heightPixels).toFloat() / minOf(metrics.widthPixels, metrics.heightPixels), app.aspectRatio)
    }
}
