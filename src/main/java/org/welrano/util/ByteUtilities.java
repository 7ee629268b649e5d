package org.welrano.util;

/**
 * Utilities for the {@code byte} data type.
 */
public final class ByteUtilities {
    
    /**
     * Get the first 8 bits of the integer parameter.
     */
    public static byte bits0_7(int value) {
        return (byte) (value);
    }
    
    /**
     * Get the bits 8-15 of the integer parameter
     */
    public static byte bits8_15(int value) {
        // The arithmetic shift keeps the sign, but the byte cast drops every bit above the
        // selected eight.
        return (byte) (value >> 8);
    }
    
    /**
     * Get the bits 16-23 of the integer parameter
     */
    public static byte bits16_23(int value) {
        return (byte) (value >> 16);
    }
    
    /**
     * Get the bits 24-31 of the integer parameter
     */
    public static byte bits24_31(int value) {
        return (byte) (value >> 24);
    }
    
    /**
     * Convert int-array to byte-array.
     * @param array int-array
     * @return byte-array
     */
    public static byte[] toByteArray(int[] array) {
        // Four bytes per int, most significant byte first (big-endian). Example: 0x01020304
        // becomes 01 02 03 04.
        byte[] result = new byte[array.length * 4];
        int pos = 0;
        for (int ch : array) {
            result[pos++] = (byte) (ch >> 24);
            result[pos++] = (byte) (ch >> 16);
            result[pos++] = (byte) (ch >> 8);
            result[pos++] = (byte) (ch);
        }
        return result;
    }

}
