/*
 * Contract for objects that can be told to reload their state.
 */
package com.brisazo.data

interface Refreshable {
    fun refresh()
}
