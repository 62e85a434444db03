/*
 * Formats doubles as amount strings with fixed decimals and unit suffixes. Most go through
 * getDecimalFormat, which forces English symbols so the separator is always a dot; eightDecimals
 * and eightDecimalsWithSuffix use the device locale's symbols instead.
 */
package io.jaldazo.kit.extension

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

fun Double.phmSuffix(): String = "${"#0.00".getDecimalFormat().format(this)} PHM"

fun Double.phmSuffixClear(): String = "#0.00".getDecimalFormat().format(this)

fun Double.btcSuffix(): String = "${"#0.00000000".getDecimalFormat().format(this)} BTC"

fun Double.ethSuffix(): String = "${"#0.00000000".getDecimalFormat().format(this)} ETH"

fun Double.goldSuffix(): String = "${"#0".getDecimalFormat().format(this)} GOLD"

fun Double.goldSuffixClear(): String = "#0".getDecimalFormat().format(this)

fun Double.twoDecimals(): Double {
    val df = "#0.00".getDecimalFormat()
    return df.format(this).toDouble()
}

fun Double.eightDecimals(): String {
    val df = DecimalFormat("#.########")
    df.minimumIntegerDigits = 0
    df.minimumFractionDigits = 2
    df.maximumFractionDigits = 8
    return df.format(this)
}

fun Double.plusPrefix(): String = "+$this"

/**
 * Passes through twoDecimals and then Double.toString, so 2.5 prints "-2.5", not "-2.50".
 */
fun Double.minusPrefix(): String = "-${this.twoDecimals()}"

fun Double.eightDecimalsWithSuffix(suffix: String): String {
    val df = DecimalFormat("#.########")
    df.minimumFractionDigits = 2
    df.maximumFractionDigits = 8
    return "${df.format(this)} $suffix"
}

private fun String.getDecimalFormat(): DecimalFormat {
    val decimalFormat = DecimalFormat(this)
    decimalFormat.decimalFormatSymbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH)
    return decimalFormat
}
