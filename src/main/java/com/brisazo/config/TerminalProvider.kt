/*
 * Supplies start and end keys and resolves a key to a terminal.
 */
package com.brisazo.config

interface TerminalProvider<T: Terminal> {
    fun getStartKey(): Long?
    fun getEndKey(): Long?
    fun findTerminal(proposedId: Long?): T?
}
