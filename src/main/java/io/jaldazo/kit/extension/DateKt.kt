/*
 * Formats dates as strings with SimpleDateFormat, using the device's default locale.
 */
package io.jaldazo.kit.extension

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun Date.toIso8601Utc(): String {
    val tz = TimeZone.getTimeZone("UTC")
    val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault())
    // Fixes the zone to UTC, so the Z field always prints +0000.
    df.timeZone = tz
    return df.format(this)
}

fun Date.format(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(this)
