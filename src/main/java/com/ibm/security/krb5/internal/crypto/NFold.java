package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold operation of RFC 3961, section 5.1: the input is repeated,
 * each copy rotated 13 bits further right, up to the least common multiple
 * of the input and output lengths, and the output-sized blocks of that are
 * added in one's-complement arithmetic.
 */
public class NFold {

    private final byte[] input;

    public NFold(byte[] input) {
        this.input = input.clone();
    }

    public NFold(String input) {
        this(input.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Folds the input to the given number of bytes.
     */
    public byte[] fold(int outBytes) {
        int inBytes = input.length;
        int lcm = inBytes * outBytes / gcd(inBytes, outBytes);
        byte[] repeated = new byte[lcm];
        for (int copy = 0; copy < lcm / inBytes; copy++) {
            System.arraycopy(rotateRight(input, 13 * copy), 0, repeated, copy * inBytes, inBytes);
        }
        byte[] out = new byte[outBytes];
        for (int start = 0; start < lcm; start += outBytes) {
            onesComplementAdd(out, repeated, start);
        }
        return out;
    }

    // adds the block of sum's length at offset of data to sum
    private static void onesComplementAdd(byte[] sum, byte[] data, int offset) {
        int carry = 0;
        for (int i = sum.length - 1; i >= 0; i--) {
            int s = (sum[i] & 0xff) + (data[offset + i] & 0xff) + carry;
            sum[i] = (byte) s;
            carry = s >>> 8;
        }
        // the end-around carry
        for (int i = sum.length - 1; carry != 0; i = (i + sum.length - 1) % sum.length) {
            int s = (sum[i] & 0xff) + carry;
            sum[i] = (byte) s;
            carry = s >>> 8;
        }
    }

    private static byte[] rotateRight(byte[] data, int bits) {
        int total = data.length * 8;
        bits %= total;
        byte[] result = new byte[data.length];
        for (int i = 0; i < total; i++) {
            int from = (i - bits + total) % total;
            if ((data[from / 8] & (0x80 >>> (from % 8))) != 0) {
                result[i / 8] |= (byte) (0x80 >>> (i % 8));
            }
        }
        return result;
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
