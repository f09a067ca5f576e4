/*
 * Reads text frames from a tracking unit over Bluetooth, checks them and turns the good ones into
 * engine, position and status updates. handleLine cleans and splits a frame, lets selectConfig
 * pick a FrameConfig from its first field, builds a ParsedFrame, and checks its CRC and length
 * fields against the raw text. Only a frame that passes every check reaches processFrame. The
 * config chosen by the first recognized frame is kept, so later frames are checked with its
 * patterns.
 */
package com.valnovo.mobileclient.bluetooth

import com.brisazo.util.DateUtils
import com.brisazo.util.EventBus
import com.valnovo.mobileclient.debugtools.LogSupport
import com.valnovo.mobileclient.logs.IgnitionAssumptionManager
import com.valnovo.mobileclient.utils.Crc32Calculator
import com.valnovo.mobileclient.values.Speed
import java.text.DecimalFormat
import java.util.UUID

class AtrackProtocol(updateFromECU: BluetoothFrameReader.ConnectionCallback) : BluetoothFrameReader(updateFromECU) {

    override val serviceUuid: UUID = UUID.fromString("0000FEFB-0000-1000-8000-00805F9B34FB")

    override val writeUuid: UUID = UUID.fromString("00000002-0000-1000-8000-008025000000")
    override val readUuid: UUID = UUID.fromString("00000001-0000-1000-8000-008025000000")

    override val notifyUuid: UUID = UUID.fromString("00000004-0000-1000-8000-008025000000")
    override val statusUuid: UUID = UUID.fromString("00000003-0000-1000-8000-008025000000")
    override val descriptorUuid: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    override val tag: String = "Atrack"
    override val delimiter: String = "(?=@8)|(?=@P)"
    private var config: FrameConfig? = null
    private val SHORT_FORMAT = DecimalFormat("#.##")
    private val PRECISE_FORMAT = DecimalFormat("#.#####")

    override fun handleLine(data: String) {
        // Every character outside letters, digits, colon, comma, period and hyphen is removed,
        // which strips "@", spaces and line breaks, so "@P,1A2B,..." yields a first element of
        // "P".
        val elements = data.replace(Regex("[^a-zA-Z0-9:,.-]+"), "").split(",")
        log("parseDataPart frame read [" + data.replace("\r\n", "\\n").replace("\n", "\\n") + "]")
        if (elements.size < 27) {
            log("parseDataPart frame is to short")
            return
        }

        selectConfig(elements)
        if (config == null) {
            log("parseDataPart atrack config is unknown")
            return
        }
        val parsedFrame = ParsedFrame(elements.toTypedArray(), config!!)
        if (!parsedFrame.valid) {
            log("parseDataPart frame is errorneous")
            return
        }

        // Both checks match the raw data with the chosen config's patterns. A frame whose header
        // differs from that config, or that lacks a trailing "\r\n", fails here even if its fields
        // parsed.
        if (!checkChecksum(data, parsedFrame)) {
            log("parseDataPart frame read corrupted")
            return
        }
        if (!checkLength(data, parsedFrame)) {
            log("parseDataPart frame read corrupted")
            return
        }
        processFrame(parsedFrame)
    }

    private fun selectConfig(elements: List<String>) {
        // Only the first recognized frame decides the config. For any other first field, config
        // stays null and the next frame is tried again.
        if (config == null) {
            val first = elements[0]
            if ("P" == first) {
                config = J1939PConfig()
                log("This is J1939 config version, frame starts with: " + first)
                return
            }
            if ("8" == first) {
                config = J708Config()
                log("This is J708 config version, frame starts with: " + first)
                return
            }
            if ("J" == first) {
                config = J1939JConfig()
                log("This is J1939 config version, frame starts with: " + first)
                return
            }
            log("This is unknown Atrack config version, frame starts with: " + first)
        }
    }


    private fun checkChecksum(data: String, parsedFrame: ParsedFrame): Boolean {
        // find() takes the first match anywhere in data. Group 2 is everything after the CRC field
        // up to and including "\r\n", and no match leaves valid false.
        val m = config!!.framePatternForChecksum.matcher(data)
        var valid = false
        val found = m.find()
        if (found) {
            val countedCrc = Crc32Calculator.compute(m.group(2))
            if (parsedFrame.crc != countedCrc) {
                log("crc from frame: " + Integer.toHexString(parsedFrame.crc) + " countedCrc: " + Integer.toHexString(countedCrc))
            }
            valid = parsedFrame.crc == countedCrc
        }
        return valid
    }

    private fun checkLength(data: String, parsedFrame: ParsedFrame): Boolean {
        val m = config!!.framePatternForLength.matcher(data)
        var valid = false
        if (m.find()) {
            // Counts the characters after the length field, including the comma. For
            // "@8,ABCD,6,xyz\r\n", group 2 is ",xyz\r\n", which is 6 characters and matches a
            // length field of 6.
            val countedLength = if (m.group(2) != null) m.group(2).length else null
            if (countedLength == null || countedLength != parsedFrame.length) {
                log("length from frame: " + parsedFrame.length + " countedLength: " + countedLength)
            }
            valid = countedLength != null && countedLength == parsedFrame.length
        }
        return valid
    }

    private fun processFrame(parsedFrame: ParsedFrame) {
        recordStartTime()
        // Frame times are milliseconds, because ParsedFrame multiplies seconds by 1000. Any frame
        // sent before startTime is reported as outdated and produces no snapshot.
        if (parsedFrame.positionSendingTime < startTime) {
            reportOutdated(parsedFrame)
            return
        }

        // A frame whose RTC time differs from its sending time is only processed for ignition events
        val ignitionEventPresent: Boolean
        // Event 101 or 102 posts an engine event stamped with rtcTime rather than the sending
        // time. Every other event type in such a frame stops here as outdated.
        if (parsedFrame.rtcTime != parsedFrame.positionSendingTime) {
            when (parsedFrame.eventType) {
                101 -> {
                    LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("ENGINE ON from SNF")
                    EventBus.post("CREATE_ENGINE_ON_EVENT", "CREATE_ENGINE_EVENT_TIMESTAMP", parsedFrame.rtcTime)
                }
                102 -> {
                    LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("ENGINE OFF from SNF")
                    EventBus.post("CREATE_ENGINE_OFF_EVENT", "CREATE_ENGINE_EVENT_TIMESTAMP", parsedFrame.rtcTime)
                }
                else -> {
                    reportOutdated(parsedFrame)
                    return
                }
            }
            ignitionEventPresent = true
        } else {
            ignitionEventPresent = false
        }

        // displayConnectionSymbol is the negation of this. An event 2 frame with equal times while
        // engineAssumedRunning is 0 therefore displays the symbol.
        var engineRunning = ignitionEventPresent || engineAssumedRunning != 0L
        engineRunning = engineRunning || parsedFrame.eventType == 101 || parsedFrame.eventType == 102

        createSnapshot(parsedFrame, !engineRunning)
        recordStopTime()

        when (parsedFrame.eventType) {
            101 -> {
                // The ignition change was already posted through EventBus above with the RTC
                // timestamp, so the status notification is skipped for this frame.
                if (ignitionEventPresent) return
                notifyStatus("LMU:ENGINEON")
            }
            102 -> {
                if (ignitionEventPresent) return
                notifyStatus("LMU:ENGINEOFF")
            }
            103 -> notifyStatus("LMU:MOVING")
            104 -> notifyStatus("LMU:STOP")
            121 -> notifyStatus("LMU:NOTMOVING")
        }
    }

    private fun reportOutdated(frame: ParsedFrame) {
        logOutdated(frame)
        // PENDING_DATA_SIZE is the frame's age in milliseconds, so a frame sent 30 s ago gives
        // 30000.
        EventBus.post(
                "BLUETOOTH_IS_CLEARING",
                "PENDING_DATA_SIZE",
                System.currentTimeMillis() - frame.positionSendingTime,
                "PENDING_DATA_TIMESTAMP",
                frame.positionSendingTime
        )
    }

    private fun createSnapshot(parsedFrame: ParsedFrame, displayConnectionSymbol: Boolean) {
        // Any exception is logged and swallowed. commit() is skipped for that frame, but
        // processFrame still goes on to recordStopTime and the status notification.
        try {
            val speed = Speed(parsedFrame.speed, Speed.Unit.KILOMETERS_PER_HOUR)
            logCached(parsedFrame, speed)
            if (displayConnectionSymbol) {
                IgnitionAssumptionManager().onRpmChanged(parsedFrame.voltage)
            }
            snapshotBuilder().setEngineData(
                    parsedFrame.voltage.toLong(),
                    parsedFrame.temperature,
                    parsedFrame.fuelRate,
                    parsedFrame.vin,
                    speed,
                    parsedFrame.esn
            )
            snapshotBuilder().setPosition(
                    parsedFrame.latitude,
                    parsedFrame.longitude,
                    parsedFrame.positionSendingTime,
                    speed.floatValue()
            )
            snapshotBuilder().commit()
        } catch (e: Exception) {
            log("Exception during snapshot creation", e)
        }

    }

    private fun logOutdated(frame: ParsedFrame) {
        log(
                "Outdated: " + frame.describeEvent() + " POSITION_SENDING: " + DateUtils.format(frame.positionSendingTime) + " GPS: " + DateUtils.format(frame.gpsTime) + " RTC: " + DateUtils.format(frame.rtcTime)
        )
    }

    private fun logCached(parsedFrame: ParsedFrame, speed: Speed) {
        log(
                "Cached:" + (" " + parsedFrame.describeEvent()).replace(" TRACKING", "") +
                        " EH:" + SHORT_FORMAT.format(parsedFrame.fuelRate) +
                        " VIN:" + parsedFrame.vin +
                        " ESN:" + parsedFrame.esn +
                        " S:" + SHORT_FORMAT.format(speed.valueIn(Speed.Unit.MILES_PER_HOUR)) + "mph" +
                        " LAT:" + PRECISE_FORMAT.format(parsedFrame.latitude) +
                        " LON:" + PRECISE_FORMAT.format(parsedFrame.longitude) +
                        " O:" + SHORT_FORMAT.format(parsedFrame.temperature)
        )
    }
}
