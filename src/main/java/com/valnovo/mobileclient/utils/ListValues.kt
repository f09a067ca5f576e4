/*
 * Reads typed values from a list of strings by position, treating a null list, an index past the
 * end or a null element as missing. getString maps a missing value to an empty string, and the
 * typed getters start from that text. They return their default (0, 0.0, false, null or a caller
 * value) when the text is empty and, for the number and date getters, when it does not parse.
 */
package com.valnovo.mobileclient.utils

import com.brisazo.util.DateUtils
import com.brisazo.util.TimeFormatter
import java.text.ParseException

/**
 * Helpful functions to get data from String list by index in type-safe manner.
 */
object ListValues {

    private const val EMPTY_STRING: String = ""

    @JvmStatic fun getString(list: List<String>?, index: Int): String {
        return getStringOrDefault(list, index, EMPTY_STRING)
    }

    @JvmStatic fun getStringOrDefault(list: List<String>?, index: Int, default: String): String {
        // Only indexes past the end fall back; a negative index still reaches list[index] and
        // throws. An empty element is returned as is, not replaced by the default.
        return if(list == null || list.size <= index || list[index] == null) default else list[index]
    }

    @JvmStatic fun getLong(list: List<String>?, index: Int): Long {
        return getLongOrDefault(list, index, 0)
    }

    @JvmStatic fun getLongOrDefault(list: List<String>?, index: Int, default: Long): Long {
        val string = getString(list, index)
        return string.toLongOrNull() ?: default
    }

    @JvmStatic fun getInt(list: List<String>?, index: Int): Int {
        val string = getString(list, index)
        // Text that is not a whole number, such as "1.5" or "12a", yields 0, as does a missing
        // value.
        return string.toIntOrNull() ?: 0
    }

    @JvmStatic fun getIntOrDefault(list: List<String>?, index: Int, default: Int?): Int? {
        val string = getString(list, index)
        return string.toIntOrNull() ?: default
    }

    @JvmStatic fun getIntOrNull(list: List<String>?, index: Int): Int? {
        val string = getString(list, index)
        return string.toIntOrNull()
    }

    @JvmStatic fun getFloat(list: List<String>?, index: Int): Float{
        return getFloatOrDefault(list, index, 0f)
    }

    @JvmStatic fun getFloatOrDefault(list: List<String>?, index: Int, default: Float): Float {
        val string = getString(list, index)
        return string.toFloatOrNull() ?: default
    }

    @JvmStatic fun getDouble(list: List<String>?, index: Int): Double {
        val string = getString(list, index)
        return string.toDoubleOrNull() ?: 0.0
    }

    @JvmStatic fun getBoolean(list: List<String>?, index: Int): Boolean {
        return getBooleanOrDefault(list, index, false)
    }

    @JvmStatic fun getBooleanOrDefault(list: List<String>?, index: Int, default: Boolean): Boolean {
        val value = getString(list, index)
        // Only the exact text "1" is true; "0", "true" or any other non-empty text gives false.
        // Only a missing or empty value gives the default.
        return when {
            value.isEmpty() -> {
                default
            }
            value.equals("1") -> {
                true
            }
            else -> false
        }
    }

    @JvmStatic fun <T> getParsed(list: List<String>?, index: Int, parser: Parser<T>): T? {
        val value = getString(list, index)
        // The parser is never called for an empty value; it may itself return null for text it
        // rejects.
        if (value.isEmpty()) {
            return null
        }
        return parser.parse(value)
    }

    @JvmStatic
    fun getDurationMillis(list: List<String>?, index: Int): Long {
        val textValue = getString(list, index)
        if (textValue.isEmpty()) {
            return 0
        }
        // Errors raised by DateUtils.parseDuration are not caught here.
        return DateUtils.parseDuration(textValue)
    }

    @JvmStatic fun getDateMillis(list: List<String>?, index: Int): Long {
        val textValue: String = getString(list, index)
        if (textValue.isNotEmpty()) {
            try {
                // A ParseException or a null parse result both end in 0L.
                return TimeFormatter.DateParser.parse(textValue)?.time ?: 0L
            } catch (e: ParseException) {
            }
        }
        return 0L
    }

    @JvmStatic fun getDateTimeMillis(list: List<String>?, index: Int): Long {
        val textValue: String = getString(list, index)
        if (textValue.isNotEmpty()) {
            try {
                return TimeFormatter.DateTimeParser.parse(textValue)?.time ?: 0L
            } catch (e: ParseException) {
            }
        }
        return 0L
    }

    interface Parser<T> {
        fun parse(value: String): T?
    }
}
