/*
 * Fixed scale factors shared by the "P" and "J" headers, which ParsedFrame multiplies into
 * distance, voltage and temperature fields.
 */
package com.valnovo.mobileclient.bluetooth

/**
 * This concerns J1939P and J1939J versions
 */
abstract class ScaledFrameConfig(header: String) : FrameConfig(header) {
    override fun getDistanceFactor(): Double {
        return 0.4
    }

    override fun getVoltageFactor(): Double {
        return 0.125
    }

    override fun getTemperatureFactor(): Double {
        return 6.21371
    }

}
