/*
 * Supplies the most recent Refreshable instance to whoever holds the source.
 */
package com.brisazo.data

interface RecentInstanceSource {
    fun getRecentInstance(): Refreshable
}
