/*
 * Exposes a terminal's time zone and integer midnight offset.
 */
package com.brisazo.config

import java.util.TimeZone

interface Terminal {
    val terminalTimeZone: TimeZone
    val midnightOffset: Int
}
