/*
 * Turns the comma-split fields of one frame into typed values, scaling some of them by the given
 * FrameConfig. Every read goes through fieldAt, which clears valid when an index is out of range.
 * The numeric helpers turn a blank field into 0 and unparsable text into -1. Times become
 * milliseconds and coordinates become degrees, and describeEvent names event codes for logs.
 */
package com.valnovo.mobileclient.bluetooth

import com.valnovo.mobileclient.utils.ClientUtils

/**
 * This classes contains data contained in the frame. Instead of keeping fields of this class public and directly from the frame, fields contents are converted to their aimed type.
 */
class ParsedFrame(dataAtrack: Array<String>, atrackConfig: FrameConfig) {
    /**
     * valid starts true and only fieldAt changes it, always to false, so one missing index marks
     * the whole frame.
     */
    var valid = true
        private set
    val crc: Int
    val length: Int
    val esn: String
    val gpsTime: Long
    val rtcTime: Long
    val positionSendingTime: Long
    val longitude: Double
    val latitude: Double
    val eventType: Int
    val speed: Float
    val vin: String
    var voltage: Double
        private set
    var fuelRate: Double
        private set
    var temperature: Double
        private set
    private val sequence: Int
    private val satellites: Int
    private val tripDistance: Long
    private val gpsStatus: Int
    private val heading: Int
    private val delay: Long
    private val ecuId: String
    private val tripId: String
    private val driverId: String
    private val fuelLevel: String
    private val distance: Double
    private val altitude: Double

    init {
        // The CRC field is hexadecimal: "1A2B" gives 6699, while text above 7FFFFFFF cannot be
        // parsed as an Int and gives -1.
        crc = hexIntField(dataAtrack, 1)
        length = intField(dataAtrack, 2)
        sequence = intField(dataAtrack, 3)
        esn = fieldAt(dataAtrack, 4)
        // Converts seconds to milliseconds, so an unparsable time becomes -1000 and a blank one 0.
        gpsTime = longField(dataAtrack, 5) * 1000
        rtcTime = longField(dataAtrack, 6) * 1000
        positionSendingTime = longField(dataAtrack, 7) * 1000
        // Raw values are millionths of a degree: "-73985000" gives -73.985.
        longitude = doubleField(dataAtrack, 8) * 0.000001
        latitude = doubleField(dataAtrack, 9) * 0.000001
        satellites = intField(dataAtrack, 10)
        eventType = intField(dataAtrack, 11)
        tripDistance = longField(dataAtrack, 13)
        gpsStatus = intField(dataAtrack, 14)
        speed = floatField(dataAtrack, 15)
        heading = intField(dataAtrack, 16)
        delay = longField(dataAtrack, 17)
        ecuId = fieldAt(dataAtrack, 18)
        tripId = fieldAt(dataAtrack, 19)
        driverId = fieldAt(dataAtrack, 20)
        fuelLevel = fieldAt(dataAtrack, 21)
        vin = fieldAt(dataAtrack, 22)
        distance = doubleField(dataAtrack, 23) * atrackConfig.getDistanceFactor()
        voltage = doubleField(dataAtrack, 24) * atrackConfig.getVoltageFactor()
        // The fuel rate factor is the same for every config: a raw 200 gives 10.0.
        fuelRate = doubleField(dataAtrack, 25) * 0.05
        altitude = doubleField(dataAtrack, 12) * atrackConfig.getTemperatureFactor()
        // A raw 250 gives 25.0 with J708Config and about 155.34 with ScaledFrameConfig.
        temperature = doubleField(dataAtrack, 26) * atrackConfig.getTemperatureFactor() * 0.1
    }

    /**
     * @return name of event for logging purposes
     */
    fun describeEvent(): String {
        // Codes not listed, including the -1 of an unparsable field, fall through to "UNEXPECTED
        // ID".
        when (eventType) {
            101 -> return "ENGINE ON"
            102 -> return "ENGINE OFF"
            103 -> return "MOVING_103"
            104 -> return "STOP"
            117 -> return "MALFUNCTION"
            121 -> return "NOT MOVING"
            125 -> return "DISCONNECTED"
            126 -> return "CONNECTED"
            2 -> return "TRACKING"
            116 -> return "SPEEDING"
        }
        return "UNEXPECTED ID $eventType"
    }

    /**
     * Tries to retrieve a field on the provided index. If such field is missing data is suspected to be invalid
     *
     * @param elements array of elements
     * @param index    the index
     * @return a field from given array if present or an empty string otherwise
     */
    private fun fieldAt(elements: Array<String>, index: Int): String {
        // A missing index yields "" and marks the frame invalid instead of throwing.
        return if (!(elements.size > index)) {
            valid = false
            ""
        } else {
            elements[index]
        }
    }

    private fun doubleField(elements: Array<String>, index: Int): Double {
        val field = fieldAt(elements, index)
        var value = 0.0
        if (ClientUtils.isBlank(field)) {
            value = 0.0
        } else {
            // Blank fields, as judged by ClientUtils.isBlank, give 0.0. Otherwise -1.0 stays as a
            // sentinel when parsing throws, so "abc" gives -1.0 and "12.5" gives 12.5.
            value = -1.0
            try {
                value = java.lang.Double.valueOf(field)
            } catch (e: Exception) {
            }
        }
        return value
    }

    private fun intField(elements: Array<String>, index: Int): Int {
        val field = fieldAt(elements, index)
        var value = 0
        if (ClientUtils.isBlank(field)) {
            value = 0
        } else {
            // Integer.valueOf accepts only whole numbers, so "3.5" or a value beyond Int range
            // gives -1.
            value = -1
            try {
                value = Integer.valueOf(field)
            } catch (e: Exception) {
            }
        }
        return value
    }

    private fun longField(elements: Array<String>, index: Int): Long {
        val field = fieldAt(elements, index)
        var value: Long = 0
        if (ClientUtils.isBlank(field)) {
            value = 0
        } else {
            // The same rule applies for Long: "1700000000" parses, while "17.5" gives -1.
            value = -1
            try {
                value = java.lang.Long.valueOf(field)
            } catch (e: Exception) {
            }
        }
        return value
    }

    private fun hexIntField(elements: Array<String>, index: Int): Int {
        val field = fieldAt(elements, index)
        var value = 0
        if (ClientUtils.isBlank(field)) {
            value = 0
        } else {
            // Radix 16 accepts upper- and lower-case digits, and any parse failure leaves -1.
            value = -1
            try {
                value = Integer.valueOf(field, 16)
            } catch (e: Exception) {
            }
        }
        return value
    }


    private fun floatField(elements: Array<String>, index: Int): Float {
        val field = fieldAt(elements, index)
        var value = 0F
        if (ClientUtils.isBlank(field)) {
            value = 0F
        } else {
            // Follows the same 0 / -1 rule as the other helpers, parsed with Kotlin's toFloat.
            value = -1F
            try {
                value = field.toFloat()
            } catch (e: Exception) {
            }

        }
        return value
    }


}
