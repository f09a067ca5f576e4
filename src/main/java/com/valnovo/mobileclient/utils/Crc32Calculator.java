/*
 * Builds a 256-entry lookup table once, in the constructor of the single shared instance, and
 * compute folds each byte of a string through it. Values start at zero and only shift right or XOR
 * a 16-bit constant, so all of them fit in 16 bits.
 */
package com.valnovo.mobileclient.utils;

public class Crc32Calculator {

    private static final Crc32Calculator INSTANCE = new Crc32Calculator();
    private int[] crcTable = new int[256];

    private Crc32Calculator() {
        // Prepare crc table
        for (int n = 0; n < crcTable.length; n++) {
            byte b = (byte) n;
            int crc = 0;
            for (int bits = 0; bits < 8; bits++) {
                int mix = (crc ^ b) & 1;
                crc = crc >> 1;
                if (mix != 0) {
                    crc ^= 0xa001;
                }
                b = (byte) (b >> 1);
            }
            crcTable[n] = crc;
        }
    }

    public static int compute(String s) {
        return INSTANCE.computeChecksum(s);
    }

    private int computeChecksum(String s) {
        int crc = 0; // seed=0
        byte[] bytes = s.getBytes();
        for (byte b : bytes) {
            // Masking with 0xFF undoes the sign extension of negative bytes, keeping the index in
            // 0..255.
            crc = crcTable[(crc ^ b) & 0xFF] ^ (crc >>> 8);
        }
        return crc;
    }
}
