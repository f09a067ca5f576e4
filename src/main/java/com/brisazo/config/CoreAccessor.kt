/*
 * Static lookups over the providers held in CoreHolder; each call returns null, or an empty id,
 * while the matching provider is unset.
 */
package com.brisazo.config

object CoreAccessor {
@JvmStatic fun getCurrentId(): String = CoreHolder.idProvider?.getId() ?: ""

@JvmStatic fun <T: Terminal> getTerminalFor(key: Long?): T? {
    return CoreHolder.terminalProvider?.findTerminal(key) as? T
}

/**
 * Looks up by the end key, as getEndTerminal does, but returns the plain Terminal type without a
 * cast.
 */
@JvmStatic fun getLatestTerminal(): Terminal? {
    return CoreHolder.terminalProvider?.findTerminal(getEndKey())
}

@JvmStatic fun <T: Terminal> getStartTerminal(): T? {
    return CoreHolder.terminalProvider?.findTerminal(getStartKey()) as? T
}

@JvmStatic fun <T: Terminal> getEndTerminal(): T? {
    return CoreHolder.terminalProvider?.findTerminal(getEndKey()) as? T
}

@JvmStatic fun getStartKey(): Long? = CoreHolder.terminalProvider?.getStartKey()
@JvmStatic fun getEndKey(): Long? = CoreHolder.terminalProvider?.getEndKey()
}
