/*
 * Stand-in for the OkSocket library (not served by any registry here): a small TCP client with only
 * the members that the app's sync client calls. Frames are a 4-byte big-endian length and a body.
 */
package com.xuhao.didi.socket.client.impl.client;

import com.xuhao.didi.core.iocore.interfaces.IPulseSendable;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends the pulse every few seconds while connected; each pulse that the server does not answer
 * with a feed() counts as missed, and too many missed pulses drop the connection.
 */
public class PulseManager {
    static final long INTERVAL = 5000;
    static final int MAX_MISSED = 5;

    private final ConnectionManager manager;
    private IPulseSendable sendable;
    private Timer timer;
    private int missed;

    PulseManager(ConnectionManager manager) {
        this.manager = manager;
    }

    public synchronized PulseManager setPulseSendable(IPulseSendable sendable) {
        this.sendable = sendable;
        return this;
    }

    public synchronized void pulse() {
        dead();
        missed = 0;
        timer = new Timer("pulse", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                beat();
            }
        }, 0, INTERVAL);
    }

    private void beat() {
        synchronized (this) {
            if (missed++ >= MAX_MISSED) {
                dead();
                manager.drop();
                return;
            }
        }
        manager.sendPulse(sendable);
    }

    public synchronized void feed() {
        missed = 0;
    }

    synchronized void dead() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
