/*
 * Turns an NFC intent into one string. readTag tries the NDEF messages first and hands only the
 * first record of the first message to readRecord. When there is no usable record it falls back to
 * the raw tag id, and it returns null when neither yields anything.
 */
package com.valnovo.mobileclient.utils;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads the tag an NFC intent carries: the text of its first NDEF record, or, for a tag without
 * NDEF data, its id as an unsigned decimal number.
 */
public final class NfcUtils {

    private NfcUtils() {
    }

    /**
     * Returns null for an intent that carries no tag.
     */
    public static String readTag(Intent intent) {
        if (intent == null) {
            return null;
        }
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // Later messages and records are ignored, and an empty first message skips to the id.
        if (messages != null && messages.length > 0 && messages[0] instanceof NdefMessage) {
            NdefRecord[] records = ((NdefMessage) messages[0]).getRecords();
            if (records.length > 0) {
                return readRecord(records[0]);
            }
        }
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (id != null && id.length > 0) {
            // Signum 1 reads the bytes as a big-endian unsigned number, so {0x01, 0x00} gives
            // "256" and {0xFF} gives "255", not -1.
            return new BigInteger(1, id).toString();
        }
        return null;
    }

    /**
     * A well-known text record starts with a status byte whose low six bits give the length of
     * the language code that precedes the text; other records are read as UTF-8 as a whole.
     */
    private static String readRecord(NdefRecord record) {
        byte[] payload = record.getPayload();
        if (payload == null || payload.length == 0) {
            return null;
        }
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
            // A status byte of 0x02 means a two-byte language code, so the text starts at index 3.
            int languageLength = payload[0] & 0x3F;
            // Bit 7 of the status byte selects UTF-16 instead of UTF-8.
            boolean utf16 = (payload[0] & 0x80) != 0;
            int start = 1 + languageLength;
            // A language length past the payload end yields null, while a start equal to the
            // length gives an empty string.
            if (start > payload.length) {
                return null;
            }
            return new String(payload, start, payload.length - start,
                    utf16 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8).trim();
        }
        return new String(payload, StandardCharsets.UTF_8).trim();
    }
}
