/*
 * Stand-in for the OkSocket library (not served by any registry here): a small TCP client with only
 * the members that the app's sync client calls. Frames are a 4-byte big-endian length and a body.
 */
package com.xuhao.didi.socket.client.impl.client;

import com.xuhao.didi.core.iocore.interfaces.IPulseSendable;
import com.xuhao.didi.core.iocore.interfaces.ISendable;
import com.xuhao.didi.core.pojo.OriginalData;
import com.xuhao.didi.socket.client.sdk.client.ConnectionInfo;
import com.xuhao.didi.socket.client.sdk.client.action.SocketActionAdapter;
import com.xuhao.didi.socket.client.sdk.client.connection.IConnectionManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one daemon thread, started by connect() and stopped by disconnect(), that connects with a
 * 3-second timeout, reads frames of a length and a body (a length below zero or above 5 MiB ends
 * the connection) and hands each body to every registered receiver. After a failed connect or read
 * it tells the receivers, a read failure also stopping the pulse timer, and tries again one second
 * later. send() and the pulse share the socket, one write at a time under this object's lock; a
 * failed write closes it, so the reading thread reconnects.
 */
public class ConnectionManager implements IConnectionManager {
    static final int CONNECT_TIMEOUT = 3000;
    static final long RECONNECT_DELAY = 1000;
    static final int MAX_BODY = 5 * 1024 * 1024;

    private final ConnectionInfo info;
    private final PulseManager pulseManager = new PulseManager(this);
    private final List<SocketActionAdapter> receivers = new CopyOnWriteArrayList<>();
    private volatile Socket socket;
    private volatile boolean connected;
    private volatile boolean closed;
    private Thread thread;

    public ConnectionManager(ConnectionInfo info) {
        this.info = info;
    }

    @Override
    public synchronized void connect() {
        if (thread != null) {
            return;
        }
        closed = false;
        thread = new Thread(this::run, "socket-" + info.getIp());
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        while (!closed) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(info.getIp(), info.getPort()), CONNECT_TIMEOUT);
            } catch (IOException e) {
                closeQuietly(s);
                for (SocketActionAdapter r : receivers) {
                    r.onSocketConnectionFailed(info, "action_connection_failed", e);
                }
                pause();
                continue;
            }
            socket = s;
            connected = true;
            for (SocketActionAdapter r : receivers) {
                r.onSocketConnectionSuccess(info, "action_connection_success");
            }
            Exception cause = read(s);
            connected = false;
            pulseManager.dead();
            closeQuietly(s);
            for (SocketActionAdapter r : receivers) {
                r.onSocketDisconnection(info, "action_disconnection", cause);
            }
            pause();
        }
    }

    private Exception read(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                int length = in.readInt();
                if (length < 0 || length > MAX_BODY) {
                    throw new IOException("Bad frame length " + length);
                }
                byte[] body = new byte[length];
                in.readFully(body);
                OriginalData data = new OriginalData(body);
                for (SocketActionAdapter r : receivers) {
                    r.onSocketReadResponse(info, "action_read_response", data);
                }
            }
        } catch (Exception e) {
            return e;
        }
    }

    private void pause() {
        try {
            Thread.sleep(RECONNECT_DELAY);
        } catch (InterruptedException e) {
            closed = true;
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    /** Closes the current connection; the loop reconnects unless disconnect() was called. */
    void drop() {
        Socket s = socket;
        if (s != null) {
            closeQuietly(s);
        }
    }

    @Override
    public void disconnect() {
        closed = true;
        pulseManager.dead();
        drop();
        Thread t;
        synchronized (this) {
            t = thread;
            thread = null;
        }
        if (t != null) {
            t.interrupt();
        }
    }

    @Override
    public boolean isConnect() {
        return connected;
    }

    @Override
    public void send(ISendable sendable) {
        if (write(sendable.parse())) {
            for (SocketActionAdapter r : receivers) {
                r.onSocketWriteResponse(info, "action_write_response", sendable);
            }
        }
    }

    void sendPulse(IPulseSendable pulse) {
        if (pulse != null && write(pulse.parse())) {
            for (SocketActionAdapter r : receivers) {
                r.onPulseSend(info, pulse);
            }
        }
    }

    private boolean write(byte[] bytes) {
        Socket s = socket;
        if (s == null || !connected) {
            return false;
        }
        try {
            OutputStream out = s.getOutputStream();
            synchronized (this) {
                out.write(bytes);
                out.flush();
            }
            return true;
        } catch (IOException e) {
            drop();
            return false;
        }
    }

    @Override
    public ConnectionInfo getRemoteConnectionInfo() {
        return info;
    }

    @Override
    public PulseManager getPulseManager() {
        return pulseManager;
    }

    @Override
    public void registerReceiver(SocketActionAdapter receiver) {
        receivers.add(receiver);
    }

    @Override
    public void unRegisterReceiver(SocketActionAdapter receiver) {
        receivers.remove(receiver);
    }
}
