package com.brisazo.config

fun getCurrentId(): String = CoreHolder.idProvider?.getId() ?: ""

fun <T: Terminal> getTerminalFor(key: Long?): T? {
    // The unchecked cast returns null rather than throwing when the terminal is of another type,
    // as long as the call site's type check fails softly.
    return CoreHolder.terminalProvider?.findTerminal(key) as? T
}

fun getLatestTerminal(): Terminal? {
    // Uses the end key, so it returns the same terminal as getEndTerminal but without the cast.
    return CoreHolder.terminalProvider?.findTerminal(getEndKey())
}

fun <T: Terminal> getStartTerminal(): T? {
    return CoreHolder.terminalProvider?.findTerminal(getStartKey()) as? T
}

fun <T: Terminal> getEndTerminal(): T? {
    return CoreHolder.terminalProvider?.findTerminal(getEndKey()) as? T
}

fun getStartKey(): Long? = CoreHolder.terminalProvider?.getStartKey()
fun getEndKey(): Long? = CoreHolder.terminalProvider?.getEndKey()
