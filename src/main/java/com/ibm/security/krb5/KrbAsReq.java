package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASReq;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import org.apache.kerby.kerberos.kerb.KrbCodec;
import org.apache.kerby.kerberos.kerb.type.KerberosTime;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.NameType;
import org.apache.kerby.kerberos.kerb.type.kdc.AsReq;
import org.apache.kerby.kerberos.kerb.type.kdc.KdcOptions;
import org.apache.kerby.kerberos.kerb.type.kdc.KdcReqBody;

/**
 * A KRB_AS_REQ message asking the KDCs of the client's realm for a ticket
 * to krbtgt/REALM@REALM (an initial ticket), without pre-authentication.
 */
public class KrbAsReq extends KdcClient {

    // The ticket is asked for a day
    private static final long LIFETIME = 24 * 60 * 60 * 1000L;

    private final String realm;
    private final ASReq asReq;

    public KrbAsReq(PrincipalName client) throws KrbException {
        realm = client.getRealmString();

        KdcReqBody body = new KdcReqBody();
        body.setKdcOptions(new KdcOptions());
        body.setCname(new org.apache.kerby.kerberos.kerb.type.base.PrincipalName(
                Arrays.asList(client.getNameStrings()), NameType.fromValue(client.getNameType())));
        body.setRealm(realm);
        body.setSname(new org.apache.kerby.kerberos.kerb.type.base.PrincipalName(
                Arrays.asList("krbtgt", realm), NameType.NT_SRV_INST));
        body.setTill(new KerberosTime(System.currentTimeMillis() + LIFETIME));
        body.setNonce(new SecureRandom().nextInt() & Integer.MAX_VALUE);
        body.setEtypes(List.of(EncryptionType.fromValue(18), EncryptionType.fromValue(17),
                EncryptionType.fromValue(16)));

        AsReq req = new AsReq();
        req.setReqBody(body);
        try {
            request = KrbCodec.encode(req);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbException(60, e.toString(), true);
        }
        asReq = new ASReq(req);
    }

    /**
     * Sends the request to the KDCs of the client's realm.
     *
     * @return the KDC that answered
     */
    public String send() throws IOException, KrbException {
        return send(realm);
    }

    /**
     * Reads the KDC's reply with the client's key.
     *
     * @exception KrbException the KDC's error, or 400 for a null key
     */
    public KrbAsRep getReply(EncryptionKey key) throws KrbException, IOException {
        return new KrbAsRep(response, key, this, null);
    }

    ASReq getAsReq() {
        return asReq;
    }
}
