package com.valnovo.mobileclient.bluetooth

/**
 * Each subclass passes the frame header token, so one pattern pair is compiled per config at
 * construction. The header is inserted into the regex unescaped, so it must contain no regex
 * metacharacters.
 */
abstract class FrameConfig(header: String) {
    val framePatternForLength: java.util.regex.Pattern
    val framePatternForChecksum: java.util.regex.Pattern

    abstract fun getDistanceFactor(): Double
    abstract fun getVoltageFactor(): Double
    abstract fun getTemperatureFactor(): Double

    init {
        framePatternForLength = buildLengthPattern(header)
        framePatternForChecksum = buildChecksumPattern(header)
    }

    /**
     * The second group holds the part of the frame following the header and the CRC field.
     *
     * @param header header
     * @return pattern
     */
    private fun buildChecksumPattern(header: String): java.util.regex.Pattern {
        // Group 2 runs from the comma after the CRC field through the trailing CRLF, so the
        // checksum covers everything after the CRC, terminator included.
        return java.util.regex.Pattern.compile("(@$header,[^,]+)(.*\r\n)")
    }

    /**
     * The second group holds the part of the frame following the header, the CRC field and the length field.
     *
     * @param header header
     * @return pattern
     */
    private fun buildLengthPattern(header: String): java.util.regex.Pattern {
        // Group 2 starts at the comma after the length field, so the declared length counts that
        // comma and the trailing CRLF.
        return java.util.regex.Pattern.compile("(@$header,[^,]+,[^,]+)(.*\r\n)")
    }
}
