/*
 * Supplies the current id read by CoreAccessor.getCurrentId, possibly null.
 */
package com.brisazo.config

interface IdProvider {
    fun getId() : String?
}
