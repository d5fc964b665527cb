/*
 * Stand-in for the OkSocket library (not served by any registry here): a small TCP client with only
 * the members that the app's sync client calls. Frames are a 4-byte big-endian length and a body.
 */
package com.xuhao.didi.core.iocore.interfaces;

public interface ISendable {
    /** The bytes to write, already framed. */
    byte[] parse();
}
