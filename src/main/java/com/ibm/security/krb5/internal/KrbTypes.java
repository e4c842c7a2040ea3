/*
 * Bridges kerb-core and this library. decode and decodeMessage turn bytes into kerb-core objects
 * and rewrap codec failures as Asn1Exception. The converter methods copy kerb-core values into
 * this library's classes; principal, key and time map a null input to null.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.kerby.asn1.type.Asn1Type;
import org.apache.kerby.kerberos.kerb.KrbCodec;
import org.apache.kerby.kerberos.kerb.type.base.KrbMessage;

/**
 * Decodes Kerberos ASN.1 types with the kerb-core codec and turns its values
 * into the classes of this library.
 */
final class KrbTypes {

    private KrbTypes() {
    }

    /**
     * A kerb-core KrbException from the codec becomes an Asn1Exception carrying its text, so
     * callers see one exception type for bad bytes.
     */
    static <T extends Asn1Type> T decode(byte[] encoding, Class<T> type) throws Asn1Exception {
        try {
            return KrbCodec.decode(encoding, type);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new Asn1Exception(e.toString());
        }
    }

    /**
     * Decodes a Kerberos message of the given type.
     *
     * @exception Asn1Exception if the encoding is another message or none
     */
    static <T extends KrbMessage> T decodeMessage(byte[] encoding, Class<T> type) throws Asn1Exception {
        KrbMessage message;
        try {
            message = KrbCodec.decodeMessage(ByteBuffer.wrap(encoding));
        } catch (IOException e) {
            throw new Asn1Exception(e.toString());
        }
        // The codec reads the message type from the encoding itself. A well-formed message of
        // another type, such as a KRB-ERROR where a TGS-REP is expected, is therefore rejected
        // here rather than by the caller.
        if (!type.isInstance(message)) {
            throw new Asn1Exception("Not a " + type.getSimpleName() + " message");
        }
        return type.cast(message);
    }

    /**
     * The realm is optional: null leaves the name without a realm, as Ticket and EncTicketPart do
     * for names whose realm is kept separately.
     */
    static PrincipalName principal(org.apache.kerby.kerberos.kerb.type.base.PrincipalName name, String realm) {
        if (name == null) {
            return null;
        }
        return new PrincipalName(name.getNameStrings().toArray(new String[0]),
                name.getNameType().getValue(), realm == null ? null : new Realm(realm));
    }

    static EncryptionKey key(org.apache.kerby.kerberos.kerb.type.base.EncryptionKey key) {
        return key == null ? null : new EncryptionKey(key.getKeyData(), key.getKeyType().getValue(), null);
    }

    static KerberosTime time(org.apache.kerby.kerberos.kerb.type.KerberosTime time) {
        return time == null ? null : new KerberosTime(time.getTime());
    }

    static EncryptedData encrypted(org.apache.kerby.kerberos.kerb.type.base.EncryptedData data) {
        return new EncryptedData(data.getEType().getValue(), data.getCipher());
    }
}
