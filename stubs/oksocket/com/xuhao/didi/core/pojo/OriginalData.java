/*
 * Stand-in for the OkSocket library (not served by any registry here): a small TCP client with only
 * the members that the app's sync client calls. Frames are a 4-byte big-endian length and a body.
 */
package com.xuhao.didi.core.pojo;

/** One frame read from the socket. */
public class OriginalData {
    private final byte[] bodyBytes;

    public OriginalData(byte[] bodyBytes) {
        this.bodyBytes = bodyBytes;
    }

    /** The body, without the length prefix. */
    public byte[] getBodyBytes() {
        return bodyBytes;
    }
}
