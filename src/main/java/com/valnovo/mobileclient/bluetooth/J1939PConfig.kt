package com.valnovo.mobileclient.bluetooth

/**
 * This header concerns J1939P version
 */
class J1939PConfig : ScaledFrameConfig("P")
