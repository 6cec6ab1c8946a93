/*
 * Encodes and decodes one message on the terminal link. An outgoing frame is built from a map
 * whose values become strings and are serialised once to the JSON payload; toBytes then writes the
 * header, payload and a proof computed with the given secret. read parses the same layout from a
 * stream and keeps the received payload and proof bytes. isProvenBy therefore recomputes the proof
 * over exactly what arrived, not over re-encoded JSON.
 */
package com.braberix.api;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Map;

/**
 * One message on the link to the terminal: a start byte, the code (its position in Code), the
 * length of the data, the data as JSON, and 32 bytes of proof of the sender's shared secret over
 * the code and the data.
 */
public final class Frame {
    private static final int START = 0x02;
    private static final int PROOF_LENGTH = 32;

    /**
     * A code travels as its ordinal, so reordering or inserting constants changes the wire meaning
     * of every later code.
     */
    public enum Code {
        // Requests from the SDK
        SaleRequest, RefundRequest, SaleReversalRequest, RefundReversalRequest, CardTokenizationRequest,
        FinancialInitialisationRequest, RecoverLostTransactionRequest, SignatureRequiredResponse,
        CommandRequest, SetLogLevelRequest, GetLogInfoRequest,
        // Answers from the terminal
        TransactionStatus, SignatureRequiredRequest, TransactionResult, TransactionResultPending,
        RecoverLostTransactionResponse, CommandResponse, GetLogInfoResponse, Refused
    }

    public final Code code;
    public final Map<String, String> data;
    /**
     * Kept as bytes because the proof covers these exact bytes, and serialising data again need
     * not give the same ones.
     */
    private final byte[] payload;
    /**
     * Null for frames built here to send, so isProvenBy is false for them.
     */
    private final byte[] proof;

    public Frame(Code code, Map<?, ?> data) {
        this.code = code;
        this.data = Parser.toStrings(data);
        this.payload = Parser.toBytes(this.data);
        this.proof = null;
    }

    private Frame(Code code, byte[] payload, byte[] proof) throws IOException {
        this.code = code;
        this.data = Parser.toMap(payload);
        this.payload = payload;
        this.proof = proof;
    }

    public byte[] toBytes(String sharedSecret) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(START);
            out.writeByte(code.ordinal());
            // A big-endian four-byte length; a 10-byte payload gives 1 + 1 + 4 + 10 + 32 = 48
            // bytes in all.
            out.writeInt(payload.length);
            out.write(payload);
            out.write(proof(sharedSecret));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads the next frame, blocking until it is whole.
     *
     * @throws EOFException when the stream ends
     */
    public static Frame read(InputStream stream) throws IOException {
        // DataInputStream keeps no buffer of its own, so wrapping the stream anew on each call
        // loses no bytes between frames.
        DataInputStream in = new DataInputStream(stream);
        int start = in.read();
        if (start == -1) throw new EOFException("Link closed");
        // A wrong start byte, like an unknown code below, is an IOException, which ends the reader
        // loop and with it the link.
        if (start != START) throw new IOException("Not a frame start: " + start);
        int code = in.readUnsignedByte();
        if (code >= Code.values().length) throw new IOException("Unknown frame code " + code);
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        byte[] proof = new byte[PROOF_LENGTH];
        in.readFully(proof);
        return new Frame(Code.values()[code], payload, proof);
    }

    /**
     * Whether the sender of this frame knew the shared secret.
     */
    public boolean isProvenBy(String sharedSecret) {
        // MessageDigest.isEqual compares in a time that does not depend on where the bytes differ.
        return proof != null && MessageDigest.isEqual(proof, proof(sharedSecret));
    }

    private byte[] proof(String sharedSecret) {
        // The proof input is the code's ordinal as one byte followed by the payload, so the same
        // data under another code gives a different proof.
        byte[] signed = new byte[payload.length + 1];
        signed[0] = (byte) code.ordinal();
        System.arraycopy(payload, 0, signed, 1, payload.length);
        return Util.proof(sharedSecret, signed);
    }
}
