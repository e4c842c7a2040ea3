/*
 * Declares what a mechanism supplies for one security context, shaped like
 * org.ietf.jgss.GSSContext. The initiator passes each peer token to initSecContext and the
 * acceptor passes each to acceptSecContext, sending on any token returned, until isEstablished is
 * true. The request methods apply to the initiator and are set before that exchange. Once
 * established, wrap and unwrap or getMIC and verifyMIC protect messages, and dispose ends the
 * context.
 */
package com.ibm.security.jgss.spi;

import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A security context as one mechanism runs it; the methods are those of
 * org.ietf.jgss.GSSContext, with names and credentials in the mechanism's
 * own form.
 */
public interface GSSContextSpi {

    byte[] initSecContext(byte[] token, int offset, int len) throws GSSException;

    /**
     * Stream form of the initiator step: it reads a token from in and writes any reply to out, and
     * per GSSContext returns the count of bytes written.
     */
    int initSecContext(InputStream in, OutputStream out) throws GSSException;

    byte[] acceptSecContext(byte[] token, int offset, int len) throws GSSException;

    void acceptSecContext(InputStream in, OutputStream out) throws GSSException;

    boolean isEstablished();

    void dispose() throws GSSException;

    /**
     * Gives the largest message whose wrap token, with this qop and confidentiality request, still
     * fits in maxTokenSize bytes.
     */
    int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException;

    byte[] wrap(byte[] buf, int offset, int len, MessageProp prop) throws GSSException;

    void wrap(InputStream in, OutputStream out, MessageProp prop) throws GSSException;

    /**
     * Returns the message a wrap token holds and fills prop with the qop and privacy found, plus
     * the duplicate, old and gap flags.
     */
    byte[] unwrap(byte[] buf, int offset, int len, MessageProp prop) throws GSSException;

    void unwrap(InputStream in, OutputStream out, MessageProp prop) throws GSSException;

    byte[] getMIC(byte[] buf, int offset, int len, MessageProp prop) throws GSSException;

    void getMIC(InputStream in, OutputStream out, MessageProp prop) throws GSSException;

    void verifyMIC(byte[] token, int tokOffset, int tokLen, byte[] msg, int msgOffset,
            int msgLen, MessageProp prop) throws GSSException;

    void verifyMIC(InputStream token, InputStream msg, MessageProp prop) throws GSSException;

    /**
     * The factory's getMechanismContext(byte[]) rebuilds a context from these bytes;
     * isTransferable tells whether exporting is allowed.
     */
    byte[] export() throws GSSException;

    void requestMutualAuth(boolean state) throws GSSException;

    void requestReplayDet(boolean state) throws GSSException;

    void requestSequenceDet(boolean state) throws GSSException;

    void requestCredDeleg(boolean state) throws GSSException;

    void requestAnonymity(boolean state) throws GSSException;

    void requestConf(boolean state) throws GSSException;

    void requestInteg(boolean state) throws GSSException;

    void requestLifetime(int lifetime) throws GSSException;

    void setChannelBinding(ChannelBinding cb) throws GSSException;

    boolean getCredDelegState();

    boolean getMutualAuthState();

    boolean getReplayDetState();

    boolean getSequenceDetState();

    boolean getAnonymityState();

    boolean isTransferable() throws GSSException;

    boolean isProtReady();

    boolean getConfState();

    boolean getIntegState();

    int getLifetime();

    GSSNameSpi getSrcName() throws GSSException;

    GSSNameSpi getTargName() throws GSSException;

    Oid getMechanism();

    GSSCredentialSpi getDelegCred() throws GSSException;

    boolean isInitiator() throws GSSException;
}
