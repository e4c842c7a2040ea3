package com.ibm.security.jgss;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The header of a GSS-API token (RFC 2743 3.1): the tag 0x60, the DER
 * length of the rest, and the mechanism's OID in DER. The stream is left at
 * the start of the mechanism's token.
 */
public class TokenHeader {

    private final Oid mechanism;
    private final int mechTokenLen;

    /**
     * @exception GSSException DEFECTIVE_TOKEN if the header is not one
     */
    public TokenHeader(InputStream in) throws GSSException {
        try {
            if (in.read() != 0x60) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            int length = readLength(in);
            if (in.read() != 0x06) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            int oidLength = readLength(in);
            byte[] oid = new byte[2 + oidLength];
            oid[0] = 0x06;
            oid[1] = (byte) oidLength;
            if (oidLength > 127 || in.readNBytes(oid, 2, oidLength) != oidLength) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            mechanism = new Oid(oid);
            mechTokenLen = length - oid.length;
        } catch (IOException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
    }

    // Reads a DER length: one byte below 0x80, else 0x80 + n and n bytes
    private static int readLength(InputStream in) throws IOException, GSSException {
        int first = in.read();
        if (first < 0) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        if (first < 0x80) {
            return first;
        }
        int length = 0;
        for (int i = 0; i < (first & 0x7f); i++) {
            length = (length << 8) | in.read();
        }
        return length;
    }

    public Oid getMechanism() {
        return mechanism;
    }

    public int getMechTokenLen() {
        return mechTokenLen;
    }
}
