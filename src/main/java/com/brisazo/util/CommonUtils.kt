/*
 * Small helpers: blank checks that treat null and any character up to space as blank, a floor
 * modulo and a minutes-to-milliseconds conversion.
 */
package com.brisazo.util

fun isNotBlank(text: String?): Boolean = !isBlank(text)

fun isBlank(text: String?): Boolean {
    text ?: return true

    var start = 0
    var end = text.length - 1
    var startedTrimming = false

    while (start <= end) {
        val index = if (startedTrimming) end else start
        val match = text[index] <= ' '

        if (!startedTrimming) {
            if (!match) {
                startedTrimming = true
            } else {
                ++start
            }
            continue
        }

        if (!match) {
            break
        } else {
            --end
        }
    }

    // Empty only when the leading scan consumed every character; for example, with two spaces the
    // scan ends at start=2, end=1.
    return text.subSequence(start, end + 1).toString().isEmpty()
}

/**
 * A negative remainder is shifted up by the divisor, so -1.floorMod(24) gives -1 + 24 = 23.
 */
fun Int.floorMod(divisor: Int): Int {
    val r = this % divisor
    if (r < 0) {
        return r + divisor
    } else {
        return r
    }
}

/**
 * The Long literal makes the product a Long, so it is not limited to Int range.
 */
fun minutesToMillis(minutes: Int) = minutes * 60000L
