/*
 * Formats integers as suffixed labels and converts a count of hours to milliseconds.
 */
package io.jaldazo.kit.extension

fun Int.phmSuffix(): String = "$this PHM"

fun Int.xpSuffix(): String = "$this XP"

fun Int.goldSuffix(): String = "$this GOLD"

fun Int.woodenChestSuffix(): String = "$this Wooden Chest"

fun Int.plusPrefix(): String = "+$this"

/**
 * 2 gives 7,200,000, and values above 596 overflow Int.
 */
fun Int.toMilliseconds(): Int = this * 60 * 60 * 1000
