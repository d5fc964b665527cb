/*
 * Stand-in for the OkSocket library (not served by any registry here): a small TCP client with only
 * the members that the app's sync client calls. Frames are a 4-byte big-endian length and a body.
 */
package com.xuhao.didi.socket.client.sdk.client.connection;

import com.xuhao.didi.core.iocore.interfaces.ISendable;
import com.xuhao.didi.socket.client.impl.client.PulseManager;
import com.xuhao.didi.socket.client.sdk.client.ConnectionInfo;
import com.xuhao.didi.socket.client.sdk.client.action.SocketActionAdapter;

public interface IConnectionManager {
    /** Connects in the background, and again after every drop until disconnect(). */
    void connect();

    void disconnect();

    boolean isConnect();

    void send(ISendable sendable);

    ConnectionInfo getRemoteConnectionInfo();

    PulseManager getPulseManager();

    void registerReceiver(SocketActionAdapter receiver);

    void unRegisterReceiver(SocketActionAdapter receiver);
}
