/*
 * Uses the shared scaled factors for frames whose first field is "J".
 */
package com.valnovo.mobileclient.bluetooth

class J1939JConfig : ScaledFrameConfig("J")
