/*
 * Scale factors for "8"-header frames, which ParsedFrame multiplies into the raw distance, voltage
 * and temperature fields.
 */
package com.valnovo.mobileclient.bluetooth

/**
 * This header concerns J708 version
 */
class J708Config : FrameConfig("8") {
    override fun getDistanceFactor(): Double {
        return 0.5
    }

    override fun getVoltageFactor(): Double {
        return 0.25
    }

    override fun getTemperatureFactor(): Double {
        return 1.0
    }

}
