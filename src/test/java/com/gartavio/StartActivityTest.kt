/*
 * Launches the start screen under Robolectric and checks that the create and import buttons show
 * their labels and that the terms checkbox and terms link exist.
 */
package com.gartavio

import android.widget.CheckBox
import android.widget.TextView
import com.gartavio.views.StartActivity
import io.jaldazo.kit.customview.ScaleButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {

    @Test
    fun launcherShowsCreateImportAndTerms() {
        // setup() runs create, start and resume, so the layout is inflated before any view is
        // looked up.
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        assertEquals("Create", activity.findViewById<ScaleButton>(R.id.button_create).text.toString())
        assertEquals("Import", activity.findViewById<ScaleButton>(R.id.button_import_now).text.toString())
        assertNotNull(activity.findViewById<CheckBox>(R.id.check_text2))
        assertNotNull(activity.findViewById<TextView>(R.id.text_tos))
    }
}
