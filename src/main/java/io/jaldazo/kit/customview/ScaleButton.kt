/*
 * A button that uses a bundled font, shrinks while pressed through the shared ScaleTouchListener,
 * and switches text colour and opacity when enabled or disabled. Each of the three constructors
 * repeats the same font and listener setup, so a change to one must be copied to the other two.
 */
package io.jaldazo.kit.customview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.res.ResourcesCompat
import io.jaldazo.kit.R
import io.jaldazo.kit.extension.color

class ScaleButton : AppCompatButton {
    constructor(context: Context) : super(context) {
        typeface = ResourcesCompat.getFont(getContext(), R.font.windlass)
        // Replaces any existing touch listener, and a caller that sets its own later loses the
        // press scaling.
        setOnTouchListener(ScaleTouchListener)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        typeface = ResourcesCompat.getFont(getContext(), R.font.windlass)
        setOnTouchListener(ScaleTouchListener)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        typeface = ResourcesCompat.getFont(getContext(), R.font.windlass)
        setOnTouchListener(ScaleTouchListener)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (enabled) {
            setTextColor(context.color(R.color.settings_brown))
            alpha = 1.0f
        } else {
            setTextColor(context.color(R.color.md_grey_800))
            alpha = 0.6f
        }
    }
}
