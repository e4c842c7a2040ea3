package com.ibm.misc;

/**
 * Formats bytes as a hex dump: each line holds an offset, up to sixteen
 * bytes in hex and the same bytes as printable characters.
 */
public class HexDumpEncoder {

    private static final int BYTES_PER_LINE = 16;

    public String encodeBuffer(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (int offset = 0; offset < buf.length; offset += BYTES_PER_LINE) {
            int end = Math.min(offset + BYTES_PER_LINE, buf.length);
            sb.append(String.format("%04X: ", offset));
            for (int i = offset; i < offset + BYTES_PER_LINE; i++) {
                sb.append(i < end ? String.format("%02X ", buf[i] & 0xff) : "   ");
            }
            sb.append(' ');
            for (int i = offset; i < end; i++) {
                char c = (char) (buf[i] & 0xff);
                sb.append(c >= 0x20 && c < 0x7f ? c : '.');
            }
            sb.append(System.lineSeparator());
        }
        return sb.toString();
    }
}
