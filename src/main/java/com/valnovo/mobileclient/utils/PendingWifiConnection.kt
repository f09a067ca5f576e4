/*
 * Serializable record of a pending connection type with optional SSID, password and network type.
 */
package com.valnovo.mobileclient.utils

import java.io.Serializable

class PendingWifiConnection(val type: Int,
                            val networkSSID: String?, val networkPass: String?,
                            val networkType: String?) : Serializable {

    /**
     * Leaves all three network fields null.
     */
    constructor(pendingConnection: Int) : this(pendingConnection, networkSSID = null, networkPass = null, networkType = null)
}
