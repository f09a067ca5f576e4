/*
 * Exposes one read-only flag that tells callers whether the activity can currently show its own
 * toast.
 */
package com.brisazo.util

/**
 * An Activity that knows whether it is active, i.e. able to show a toast itself; when it is not,
 * ToastHelper posts the text through EventBus instead.
 */
interface ManagedActivity {
    val isActive: Boolean
}
