/*
 * Mutable global provider slots, null until something assigns them.
 */
package com.brisazo.config

object CoreHolder {
    @JvmField var idProvider: IdProvider? = null
    @JvmField var terminalProvider: TerminalProvider<out Terminal>? = null
}
