package com.valnovo.mobileclient.bluetooth

import android.util.Log
import com.brisazo.util.EventBus
import com.valnovo.mobileclient.debugtools.LogSupport
import com.valnovo.mobileclient.values.Speed
import java.util.UUID

/**
 * Reads the text frames a Bluetooth LE tracker sends through GATT notifications. Received bytes
 * are collected until a CRLF ends a frame; each complete frame, cut further by the protocol's
 * delimiter, goes to handleLine. What a frame yields is handed to the ConnectionCallback through
 * snapshotBuilder.
 */
abstract class BluetoothFrameReader(private val callback: ConnectionCallback) {

    interface ConnectionCallback {
        fun onLocation(lat: Double, lon: Double, time: Long, accuracy: Float)

        fun onEcuData(rpm: Long, vehicleMiles: Double, engineHours: Double, vin: String?, speed: Speed, esn: String?)

        fun onFrameReceived()

        fun onDataReceived()
    }

    abstract val serviceUuid: UUID
    abstract val writeUuid: UUID
    abstract val readUuid: UUID
    abstract val notifyUuid: UUID
    abstract val statusUuid: UUID
    abstract val descriptorUuid: UUID

    abstract val tag: String

    /** Regex cutting one received frame into the parts handed to handleLine. */
    abstract val delimiter: String

    abstract fun handleLine(data: String)

    /** Start of the current session: frames sent before it are backlog. */
    var startTime: Long = 0
        private set

    /** Time the engine was last reported running, 0 when it was reported off. */
    var engineAssumedRunning: Long = 0
        private set

    private var frameStartTime: Long = 0
    private val received = StringBuilder()
    private val builder = SnapshotBuilder()

    /** Begins a session when the link to the tracker is up. */
    fun start() {
        startTime = System.currentTimeMillis()
        synchronized(received) {
            received.setLength(0)
        }
    }

    fun onData(bytes: ByteArray) {
        callback.onDataReceived()
        val frames = ArrayList<String>()
        synchronized(received) {
            received.append(String(bytes, Charsets.US_ASCII))
            var end = received.indexOf("\r\n")
            while (end >= 0) {
                frames.add(received.substring(0, end + 2))
                received.delete(0, end + 2)
                end = received.indexOf("\r\n")
            }
        }
        for (frame in frames) {
            for (part in frame.split(Regex(delimiter))) {
                if (part.isNotBlank()) {
                    handleLine(part)
                }
            }
        }
    }

    protected fun recordStartTime() {
        frameStartTime = System.currentTimeMillis()
    }

    protected fun recordStopTime() {
        Log.v(tag, "frame processed in " + (System.currentTimeMillis() - frameStartTime) + " ms")
    }

    /**
     * Passes a status line such as "LMU:ENGINEON" to the ECU feed, the way the LMU reports it.
     */
    protected fun notifyStatus(status: String) {
        when (status) {
            "LMU:ENGINEON" -> engineAssumedRunning = System.currentTimeMillis()
            "LMU:ENGINEOFF" -> engineAssumedRunning = 0
        }
        log("status $status")
        EventBus.post("com.brisazo.fieldwarrior.FEED_LINE_READ", "com.brisazo.fieldwarrior.ECU_LINE", status, "INPUT_SOURCE", 5)
    }

    protected fun snapshotBuilder(): SnapshotBuilder = builder

    protected fun log(message: String) {
        LogSupport.getLogger(LogSupport.Instance.BLUETOOTH).log("$tag: $message")
    }

    protected fun log(message: String, e: Throwable) {
        LogSupport.getLogger(LogSupport.Instance.BLUETOOTH).log("$tag: $message", e)
    }

    /**
     * Collects the engine data and position of one frame; commit hands them to the callback.
     */
    inner class SnapshotBuilder {
        private var hasEngineData = false
        private var rpm: Long = 0
        private var vehicleMiles = 0.0
        private var engineHours = 0.0
        private var vin: String? = null
        private var speed: Speed? = null
        private var esn: String? = null

        private var hasPosition = false
        private var latitude = 0.0
        private var longitude = 0.0
        private var time: Long = 0
        private var positionSpeed = 0f

        fun setEngineData(rpm: Long, vehicleMiles: Double, engineHours: Double, vin: String?, speed: Speed, esn: String?) {
            this.rpm = rpm
            this.vehicleMiles = vehicleMiles
            this.engineHours = engineHours
            this.vin = vin
            this.speed = speed
            this.esn = esn
            hasEngineData = true
        }

        fun setPosition(latitude: Double, longitude: Double, time: Long, speed: Float) {
            this.latitude = latitude
            this.longitude = longitude
            this.time = time
            this.positionSpeed = speed
            hasPosition = true
        }

        fun commit() {
            if (hasEngineData) {
                callback.onEcuData(rpm, vehicleMiles, engineHours, vin, speed!!, esn)
            }
            if (hasPosition) {
                callback.onLocation(latitude, longitude, time, positionSpeed)
            }
            hasEngineData = false
            hasPosition = false
            callback.onFrameReceived()
        }
    }
}
