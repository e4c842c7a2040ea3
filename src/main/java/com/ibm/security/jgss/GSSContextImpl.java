/*
 * Implements GSSContext as a thin layer over one mechanism-level context held in spi. The three
 * constructors set up spi in different ways. An initiator's comes from the peer name canonicalized
 * to the mechanism and the credential's element for that mechanism. An exported context's comes
 * from the OID at the token's front and the bytes after it. An acceptor's stays null until the
 * first acceptSecContext call reads the mechanism from the token header. Calls that need a context
 * go through spi(), which throws NO_CONTEXT while spi is null, whereas the flag and state getters
 * answer false or 0.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * This class implements the GSSContext interface by handing every step to
 * the mechanism's context. An acceptor's mechanism is the one its first
 * token names; an exported context is the mechanism's OID (DER) followed by
 * the mechanism's export token.
 */
public class GSSContextImpl implements GSSContext {

    /**
     * Used to build mechanism contexts and to wrap the names and delegated credentials that the
     * mechanism context hands back.
     */
    private final GSSManagerImpl manager;
    /**
     * Set only by the acceptor constructor; acceptorContext reads it to pick the element for the
     * token's mechanism, and null passes a null element on.
     */
    private GSSCredentialImpl cred;
    /**
     * Null only for an acceptor that has not yet seen a token; nothing here sets it back to null,
     * dispose included.
     */
    private GSSContextSpi spi;

    /** An initiator's context. */
    GSSContextImpl(GSSManagerImpl manager, GSSName peer, Oid mech, GSSCredential cred,
            int lifetime) throws GSSException {
        this.manager = manager;
        // Canonicalizing first gives the name an element for mech, which getMechName then returns;
        // the cast requires a GSSNameImpl, and any other GSSName fails with ClassCastException.
        GSSNameSpi peerElement = ((GSSNameImpl) peer.canonicalize(mech)).getMechName(mech);
        // A null credential passes a null element on; otherwise getElement throws BAD_MECH when
        // the credential has no element for mech.
        GSSCredentialSpi credElement = cred == null ? null : ((GSSCredentialImpl) cred).getElement(mech);
        spi = manager.createMechContext(peerElement, credElement, lifetime, mech);
    }

    /** An acceptor's context; made for a mechanism by the first token. */
    GSSContextImpl(GSSManagerImpl manager, GSSCredential cred) {
        this.manager = manager;
        // The cast requires a GSSCredentialImpl or null; the mechanism is not known yet, so no
        // element is chosen here.
        this.cred = (GSSCredentialImpl) cred;
    }

    /** A context from its export token. */
    GSSContextImpl(GSSManagerImpl manager, byte[] token) throws GSSException {
        this.manager = manager;
        ByteArrayInputStream in = new ByteArrayInputStream(token);
        // Reading the DER OID leaves the stream at the mechanism's export token, and readAllBytes
        // hands on the rest; this undoes the layout that export writes.
        Oid mech = new Oid(in);
        spi = manager.createMechContext(in.readAllBytes(), mech);
    }

    // the acceptor's context for the mechanism that the first token's header names
    private void acceptorContext(InputStream in) throws GSSException {
        // TokenHeader consumes the tag, the length and the OID and throws DEFECTIVE_TOKEN if they
        // are malformed; only the mechanism is kept.
        Oid mech = new TokenHeader(in).getMechanism();
        spi = manager.createMechContext(cred == null ? null : cred.getElement(mech), mech);
    }

    /**
     * Shared guard for every call that cannot run before a mechanism context exists.
     */
    private GSSContextSpi spi() throws GSSException {
        if (spi == null) {
            throw new GSSException(GSSException.NO_CONTEXT);
        }
        return spi;
    }

    public byte[] initSecContext(byte[] token, int offset, int len) throws GSSException {
        return spi().initSecContext(token, offset, len);
    }

    public int initSecContext(InputStream in, OutputStream out) throws GSSException {
        return spi().initSecContext(in, out);
    }

    public byte[] acceptSecContext(byte[] token, int offset, int len) throws GSSException {
        if (spi == null) {
            // The header is peeked through a separate stream over the same array, so the mechanism
            // context still receives the whole token, header included.
            acceptorContext(new ByteArrayInputStream(token, offset, len));
        }
        return spi.acceptSecContext(token, offset, len);
    }

    public void acceptSecContext(InputStream in, OutputStream out) throws GSSException {
        if (spi == null) {
            in = new BufferedInputStream(in);
            // The mark allows 256 bytes to be read before reset; a header is well under this,
            // since TokenHeader rejects OIDs longer than 127 bytes.
            in.mark(256);
            acceptorContext(in);
            try {
                in.reset();
            } catch (IOException e) {
                // A failed rewind leaves the header unreadable for the mechanism, so it is
                // reported as a defective token.
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
            }
        }
        // The mechanism context reads the full token again from the rewound stream.
        spi.acceptSecContext(in, out);
    }

    public boolean isEstablished() {
        // Before an acceptor's first token there is no context, so the answer is false rather than
        // NO_CONTEXT.
        return spi != null && spi.isEstablished();
    }

    /**
     * Disposing before any context exists does nothing.
     */
    public void dispose() throws GSSException {
        if (spi != null) {
            spi.dispose();
        }
    }

    public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException {
        return spi().getWrapSizeLimit(qop, confReq, maxTokenSize);
    }

    public byte[] wrap(byte[] buf, int offset, int len, MessageProp prop) throws GSSException {
        return spi().wrap(buf, offset, len, prop);
    }

    public void wrap(InputStream in, OutputStream out, MessageProp prop) throws GSSException {
        spi().wrap(in, out, prop);
    }

    public byte[] unwrap(byte[] buf, int offset, int len, MessageProp prop) throws GSSException {
        return spi().unwrap(buf, offset, len, prop);
    }

    public void unwrap(InputStream in, OutputStream out, MessageProp prop) throws GSSException {
        spi().unwrap(in, out, prop);
    }

    public byte[] getMIC(byte[] buf, int offset, int len, MessageProp prop) throws GSSException {
        return spi().getMIC(buf, offset, len, prop);
    }

    public void getMIC(InputStream in, OutputStream out, MessageProp prop) throws GSSException {
        spi().getMIC(in, out, prop);
    }

    public void verifyMIC(byte[] token, int tokOffset, int tokLen, byte[] msg, int msgOffset,
            int msgLen, MessageProp prop) throws GSSException {
        spi().verifyMIC(token, tokOffset, tokLen, msg, msgOffset, msgLen, prop);
    }

    public void verifyMIC(InputStream token, InputStream msg, MessageProp prop) throws GSSException {
        spi().verifyMIC(token, msg, prop);
    }

    public byte[] export() throws GSSException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Calling spi() here throws NO_CONTEXT when there is no context, so the plain spi on the
        // next line is non-null.
        out.writeBytes(spi().getMechanism().getDER());
        out.writeBytes(spi.export());
        return out.toByteArray();
    }

    public void requestMutualAuth(boolean state) throws GSSException {
        spi().requestMutualAuth(state);
    }

    public void requestReplayDet(boolean state) throws GSSException {
        spi().requestReplayDet(state);
    }

    public void requestSequenceDet(boolean state) throws GSSException {
        spi().requestSequenceDet(state);
    }

    public void requestCredDeleg(boolean state) throws GSSException {
        spi().requestCredDeleg(state);
    }

    public void requestAnonymity(boolean state) throws GSSException {
        spi().requestAnonymity(state);
    }

    public void requestConf(boolean state) throws GSSException {
        spi().requestConf(state);
    }

    public void requestInteg(boolean state) throws GSSException {
        spi().requestInteg(state);
    }

    public void requestLifetime(int lifetime) throws GSSException {
        spi().requestLifetime(lifetime);
    }

    public void setChannelBinding(ChannelBinding cb) throws GSSException {
        spi().setChannelBinding(cb);
    }

    /**
     * Like the other state getters below, this answers false instead of throwing while no context
     * exists.
     */
    public boolean getCredDelegState() {
        return spi != null && spi.getCredDelegState();
    }

    public boolean getMutualAuthState() {
        return spi != null && spi.getMutualAuthState();
    }

    public boolean getReplayDetState() {
        return spi != null && spi.getReplayDetState();
    }

    public boolean getSequenceDetState() {
        return spi != null && spi.getSequenceDetState();
    }

    public boolean getAnonymityState() {
        return spi != null && spi.getAnonymityState();
    }

    public boolean isTransferable() throws GSSException {
        return spi().isTransferable();
    }

    public boolean isProtReady() {
        return spi != null && spi.isProtReady();
    }

    public boolean getConfState() {
        return spi != null && spi.getConfState();
    }

    public boolean getIntegState() {
        return spi != null && spi.getIntegState();
    }

    public int getLifetime() {
        // 0 stands for no lifetime while there is no context.
        return spi == null ? 0 : spi.getLifetime();
    }

    public GSSName getSrcName() throws GSSException {
        GSSNameSpi name = spi().getSrcName();
        // The mechanism's name element is wrapped as a GSSName through the manager; null stays
        // null.
        return name == null ? null : manager.createName(name);
    }

    public GSSName getTargName() throws GSSException {
        GSSNameSpi name = spi().getTargName();
        return name == null ? null : manager.createName(name);
    }

    public Oid getMech() throws GSSException {
        return spi().getMechanism();
    }

    public GSSCredential getDelegCred() throws GSSException {
        GSSCredentialSpi deleg = spi().getDelegCred();
        // The delegated element becomes a one-element GSSCredentialImpl made through the manager.
        return deleg == null ? null : manager.createCredentialImpl(deleg);
    }

    public boolean isInitiator() throws GSSException {
        // Answers false before an acceptor's context exists, even though the method declares
        // GSSException.
        return spi != null && spi.isInitiator();
    }
}
