package com.brisazo.util

import android.content.BroadcastReceiver

/**
 * A receiver for system broadcasts (such as Wi-Fi scan results) that EventBus registers with the
 * context itself and a Handler, not with the local broadcast manager.
 */
abstract class ScanReceiver : BroadcastReceiver()
